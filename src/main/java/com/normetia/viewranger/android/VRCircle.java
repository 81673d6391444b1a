/*
 * Keeps a circle as its bounding square, so RectF-based drawing can use it, and maps angles to
 * points on its edge.
 */
package com.normetia.viewranger.android;

import android.graphics.PointF;
import android.graphics.RectF;

public class VRCircle {
  private RectF mRectF = new RectF();
  
  public VRCircle() {
    
  }
  
  public void set(float cx, float cy, float radius) {
    mRectF.set(cx-radius,
        cy-radius,
        cx+radius,
        cy + radius);
  }
  
  /**
   * The square is shrunk by shrink on every side, so the radius drops by shrink; a null source
   * insets the current circle.
   */
  public void setAndInset(VRCircle source, float shrink) {
    if (source!=null) {
      mRectF.set(source.mRectF);
    }
    mRectF.inset(shrink,shrink);
  }
  
  public RectF getRectF() {
    return mRectF;
  }
  
  public float radius() {
    return mRectF.width()/2;
  }
  
  /**
   * Angle 0 points along +x and angles grow toward +y; for centre (10,10), radius 5 and 90 degrees
   * the result is (10,15).
   */
  public void pointOnCircle(PointF iResult, float angleDeg) {
    if (iResult == null)
      return;
    
    double angleRad = Math.toRadians(angleDeg);
    
    float radius = radius();
    double radiusD = radius;
    iResult.x = (float)(radiusD*Math.cos(angleRad));
    iResult.y = (float)(radiusD*Math.sin(angleRad));
    iResult.x += mRectF.left+radius;
    iResult.y += mRectF.top+radius;
  }

  public float centerX() {
    return mRectF.centerX();
  }

  public float centerY() {
    return mRectF.centerY();
  }
  
  public int centerXint() {
    return (int)mRectF.centerX();
  }

  public int centerYint() {
    return (int)mRectF.centerY();
  }
  
}
