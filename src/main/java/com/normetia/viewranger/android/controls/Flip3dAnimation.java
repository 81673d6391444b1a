package com.normetia.viewranger.android.controls;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view in 3D about a vertical (axis 0) or horizontal (axis 1) line through the given
 * centre, from one angle to another (in degrees), with the given depth.
 */
public class Flip3dAnimation extends Animation
{
	private static final long DURATION = 400;

	private final float mFromDegrees;
	private final float mToDegrees;
	private final float mDepthZ;
	private final float mCenterX;
	private final float mCenterY;
	private int mAxis = 0;
	private Camera mCamera;

	public Flip3dAnimation(float fromDegrees, float toDegrees, float depthZ, float centerX, float centerY)
	{
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mDepthZ = depthZ;
		mCenterX = centerX;
		mCenterY = centerY;
		setDuration(DURATION);
	}

	/**
	 * 0 turns about the vertical line, 1 about the horizontal line.
	 */
	public void setAxis(int axis)
	{
		mAxis = axis;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight)
	{
		super.initialize(width, height, parentWidth, parentHeight);
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
		Matrix matrix = t.getMatrix();
		mCamera.save();
		mCamera.translate(0, 0, mDepthZ);
		if (mAxis == 0)
			mCamera.rotateY(degrees);
		else
			mCamera.rotateX(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
