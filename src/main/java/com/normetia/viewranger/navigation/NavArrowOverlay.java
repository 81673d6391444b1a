/*
 * Draws a marker as a two-line chevron at the marker's position, rotated by the public bearing
 * field. The tile position for each zoom is computed once and cached.
 */
package com.normetia.viewranger.navigation;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map.MapDrawInfo;
import com.normetia.viewranger.map.MapDrawer;
import com.normetia.viewranger.map.overlays.MarkerOverlay;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import rx.Observable;

public class NavArrowOverlay extends MarkerOverlay {
   
   /**
    * Set directly by callers before a redraw; Canvas.rotate reads it as degrees clockwise about
    * the marker.
    */
   public double bearing = 0;
   
   public NavArrowOverlay(VRCoordinate position) {
      super(position);
   }
   
   @Override
   public Observable<Object> drawTo(MapDrawer mapDrawer, ITileProvider tileProvider, Canvas canvas, int scrollX, int scrollY, int zoom, float density, @Deprecated float tileSize, float unscaledBorderX, float unscaledBorderY, MapDrawInfo mapDrawInfo) {
      if (!isVisible()) return null;
      paint.setColor(mColor);
      paint.setStyle(Paint.Style.FILL);
      paint.setStrokeWidth(ScreenUtils.dp(2.0F));
      //get screen pos
      VRDoublePoint tilePoint = cache.get(zoom);
      if (tilePoint == null) {
         tilePoint = tileProvider.toTileCoordinates(position, zoom);
         cache.put(zoom, tilePoint);
      }
      
      
      float px = (float) (tilePoint.x * density - (double) scrollX * density);
      // The y result is negated, so screen y runs opposite to the tile y axis here.
      float py = (float) -(tilePoint.y * density - (double) scrollY * density);
      
      // Selection overrides the colour set above.
      if (isSelected()) {
         paint.setColor(0xFF5555EE);
      } else {
         paint.setColor(mColor);
      }
      
      // Saving and restoring keeps the rotation from affecting later overlays drawn on the same
      // canvas.
      canvas.save();
      // rotate the canvas before drawing.
      canvas.rotate((float) bearing, px, py);
      // Both lines start at the point and run 10dp down and to either side, so at bearing 0 the
      // tip points up.
      canvas.drawLine(px, py, px + ScreenUtils.dp(10.0F), py + ScreenUtils.dp(10.0F), paint);
      canvas.drawLine(px, py, px - ScreenUtils.dp(10.0F), py + ScreenUtils.dp(10.0F), paint);
      canvas.restore();
      return null;
   }
}
