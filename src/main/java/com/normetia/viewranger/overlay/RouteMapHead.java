/*
 * Draws a route's author picture as a framed pin on the map at the route's start point. The
 * constructor converts the start point's latitude/longitude to easting/northing and sets the
 * object's hit rectangle around it. It then starts an asynchronous download of the author's
 * picture. Until that arrives, or when the author has no picture or the download fails, drawing
 * falls back to a default avatar. The frame settings and the default avatar are static: the first
 * instance builds them and later ones reuse them. Once a picture is framed, the provider's map
 * view is asked to redraw so the new icon appears.
 */
package com.normetia.viewranger.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;

import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.DrawPhotoWithFrame;
import com.normetia.viewranger.android.overlay.VRAndroidObjectDrawer;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.map.VRMapViewState;
import com.normetia.viewranger.network.api.ImageService;
import com.normetia.viewranger.network.api.models.LatitudeLongitudePoint;
import com.normetia.viewranger.network.api.models.route.RouteInfo;
import com.normetia.viewranger.overlay.overlayproviders.MapHeadMapOverlayProvider;
import com.normetia.viewranger.ui.utils.ImageUtils;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.squareup.pollexor.ThumborUrlBuilder;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class RouteMapHead extends VRBaseObject {
    private VRIntegerPoint mPosition;
    private Paint mPaint;
    private Bitmap icon;
    private Bitmap plainIcon;
    private RouteInfo mRouteInfo;
    private MapHeadMapOverlayProvider mProvider;
    /**
     * Half the side of the square hit rectangle, in the same units as mPosition, so the rectangle
     * is 40 units across.
     */
    private int size = 20;
    private static Bitmap defIcon;

    /**
     * Shared by every instance and by the download callback; set up by the first constructor call
     * only.
     */
    private static DrawPhotoWithFrame.ImageFrameArgs args;

    public RouteMapHead(RouteInfo route, MapHeadMapOverlayProvider provider) {
        mProvider = provider;
        mRouteInfo = route;
        LatitudeLongitudePoint startPoint = route.getStartPoint();
        VRDoublePoint ll = VRUnits.convertLatLongToEN(startPoint.latitude,
                startPoint.longitude);
        // Easting and northing are truncated to whole units to fit VRIntegerPoint.
        mPosition = new VRIntegerPoint((int)ll.x, (int)ll.y);
        my_name = route.getName();

        // With size 20 and a position of (1000, 5000), the rectangle runs from 980 to 1020 in x
        // and from 4980 to 5020 in y.
        m_positionOriginal = new VRRectangle(
                mPosition.x - size, mPosition.y - size,
                mPosition.x + size, mPosition.y + size);
        m_position.setRect(m_positionOriginal);
        // Frame geometry sized through ScreenUtils.dp: a 22dp picture, a 6dp-high tail as wide as
        // it is high, and a 2dp border.
        if (args == null) {
            args = new DrawPhotoWithFrame.ImageFrameArgs();
            args.picWidth = ScreenUtils.dp(22f);
            args.tailHeight = ScreenUtils.dp(6f);
            args.tailWidth = args.tailHeight;
            args.frameWidth = ScreenUtils.dp(2f);
            args.frameColor = 0xFF198EBE;
            args.expandPicToFillFrame = true;
        }
        if (defIcon == null) {
            defIcon = DrawPhotoWithFrame.imageWithPicureFrame(
                    BitmapFactory.decodeResource(VRApplication
                            .getAppContext().getResources(),
                            R.drawable.def_user),
                    VRApplication.getAppContext(),
                    args);
        }

        // Only a non-empty picture path starts a download; otherwise icon stays null and the
        // default avatar is drawn.
        if (route.getAuthor().picture != null
                && route.getAuthor().picture.length() > 0) {
            ThumborUrlBuilder builder = ImageUtils.getImageUrlBuilder(
                    route.getAuthor().picture);
            // Width is the picture size and height 0 with fitIn, leaving the image server to pick
            // the height that keeps the aspect ratio.
            builder.resize(ScreenUtils.dp(22f), 0);
            builder.fitIn();

            // WebP output is requested only from API level 17 upward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                builder.filter(ThumborUrlBuilder.format(
                        ThumborUrlBuilder.ImageFormat.WEBP));
            }

            ImageService
                    .getService().loadBitmap(builder.toUrl())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Bitmap>() {
                        @Override
                        public void call(Bitmap bitmap) {
                            plainIcon = bitmap;
                            icon = DrawPhotoWithFrame.imageWithPicureFrame(
                                    bitmap,
                                    VRApplication.getAppContext(),
                                    args);
                            mProvider.getMapView().requestDraw();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {

                        }
                    });
        }
    }

    @Override
    public void drawInto(
            VRObjectDrawer drawerarg, VRMapViewState view,
            VRRectangle bounds, VRBaseObject selectedObject) {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Draw.randColor());

        Canvas canvas = ((VRAndroidObjectDrawer)drawerarg).getCanvas();
        VRIntegerPoint pointOnScreen = new VRIntegerPoint(mPosition);
        // The copy is converted from map coordinates to screen pixels in place, leaving mPosition
        // unchanged.
        view.mapToDisplay(pointOnScreen);

        canvas.save();
        // Rotating by the negative map angle around the anchor keeps the pin upright on a rotated
        // map; save and restore undo the rotation for whatever is drawn next.
        if (view.getRotationAngle() != 0) {
            canvas.rotate(-view.getRotationAngle(),
                    pointOnScreen.x, pointOnScreen.y);
        }

        if (icon != null) {
            // The bitmap is centred horizontally on the anchor and raised picWidth + tailHeight
            // above it. With anchor (200, 300), picWidth 44 and tailHeight 12, the top-left corner
            // is (178, 244).
            canvas.drawBitmap(icon,
                    pointOnScreen.x - args.picWidth / 2,
                    pointOnScreen.y - (args.picWidth + args.tailHeight),
                    mPaint);
        } else if (defIcon != null) {
            canvas.drawBitmap(defIcon,
                    pointOnScreen.x - args.picWidth / 2,
                    pointOnScreen.y - (args.picWidth + args.tailHeight),
                    mPaint);
        }

        canvas.restore();
    }

    /**
     * The unframed downloaded picture; null until a download succeeds, and always null when the
     * author has no picture.
     */
    public Bitmap getPlainIcon() {
        return plainIcon;
    }

    public RouteInfo getRouteInfo() {
        return mRouteInfo;
    }
}
