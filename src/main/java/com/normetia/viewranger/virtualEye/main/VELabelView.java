/*
 * Draws a marker label onto a Canvas: a rounded bubble holding a title, a smaller secondary string
 * and an optional icon on the left. The public draw copies the view model's title and subtitle
 * into fields and picks an icon name from the marked object's class. It then routes by object
 * class to a private draw with a shape flag and a colour style. The name, distance, icon name,
 * bold flag and text paints are shared fields that each draw overwrites, and the icon name is
 * cleared at the end of every private draw.
 */
package com.normetia.viewranger.virtualEye.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRIcons;
import com.normetia.viewranger.overlay.VRMapAnnotation;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.virtualEye.main.opengl.labels.Label3D;
import com.normetia.viewranger.virtualEye.main.viewmodels.VEBaseMarkerViewModel;

public class VELabelView {

    Paint poiOutlinePaint;
    Paint fillPaint;
    Paint whitePaint;
    Paint whitePrimText;
    Paint whitePrimTextBold;
    Paint whiteSecondText;
    Paint greyCircle;
    /**
     * Label height in pixels. It is also the diameter of the left circle and right end cap before
     * padding, so widths and icon placement derive from it.
     */
    int mHeight = 0;
    int mPadding;
    /**
     * Scratch rectangle reused for every text measurement, so its contents are only valid right
     * after a getTextBounds call.
     */
    Rect textBoundsRect = new Rect();
    String mName = null;
    String mDistance = null;
    String mIconName = null;
    /**
     * Rotation applied around the icon centre, only for annotation-style labels. Nothing in this
     * class changes it from 0.
     */
    Double mRotationAngle = 0.0;
    /**
     * Reset to false at the start of each public draw, so bold never carries over from a previous
     * label.
     */
    boolean boldText = false;

    public VELabelView() {
        init();
    }

    private void init() {
        mHeight = ScreenUtils.dp(32);
        mPadding = ScreenUtils.dp(4);
        poiOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        poiOutlinePaint.setColor(0xfff7cc3d);
        poiOutlinePaint.setStyle(Paint.Style.STROKE);
        poiOutlinePaint.setStrokeWidth(2);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(0xcc000000);
        fillPaint.setStyle(Paint.Style.FILL);
        whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePaint.setColor(0xffffffff);
        whitePaint.setStyle(Paint.Style.STROKE);
        whitePaint.setStrokeWidth(2);
        whitePrimText = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePrimText.setColor(0xffffffff);
        int primTextSize;
        // The dp size is converted with the display metrics and truncated to whole pixels before
        // being set as the text size.
        primTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                VRApplication.getAppContext().getResources().getDisplayMetrics());
        whitePrimText.setTextSize(primTextSize);
        whitePrimText.setTypeface(Typeface.SANS_SERIF);
        whitePrimTextBold = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePrimTextBold.setColor(0xffffffff);
        int primBoldTextSize;
        primBoldTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                VRApplication.getAppContext().getResources().getDisplayMetrics());
        whitePrimTextBold.setTextSize(primBoldTextSize);
        whitePrimTextBold.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        whiteSecondText = new Paint(Paint.ANTI_ALIAS_FLAG);
        whiteSecondText.setColor(0xffffffff);
        int secondTextSize;
        secondTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                VRApplication.getAppContext().getResources().getDisplayMetrics());
        whiteSecondText.setTextSize(secondTextSize);
        whiteSecondText.setTypeface(Typeface.SANS_SERIF);
        greyCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
        greyCircle.setColor(0xcc404040);
        greyCircle.setStyle(Paint.Style.FILL);
    }

    public void setName(String name, String distance) {
        mName = name;
        mDistance = distance;
    }

    public int getLabelWidth() {
        // Width is the name width, plus the distance width and a 10dp gap, plus mHeight for the
        // two rounded ends, plus room for the icon circle when an icon is set. Example at density
        // 1: name 60, distance 30, icon set gives 60 + 30 + 10 + 32 + (16 + 4) = 152.
        if (!(mName.concat(mDistance)).isEmpty()) {
            int nameWidthDistance = 0;
            if (mName != null && !mName.isEmpty()) {
                whitePrimText.getTextBounds(mName, 0, mName.length(), textBoundsRect);
                nameWidthDistance = textBoundsRect.width();
            }
            if (mDistance != null && !mDistance.isEmpty()) {
                whiteSecondText.getTextBounds(mDistance, 0, mDistance.length(), textBoundsRect);
                nameWidthDistance += textBoundsRect.width() + ScreenUtils.dpF(10);
            }
            int iconRadius = 0;
            if (mIconName != null) {
                // Only counts when an icon name is already set, so this must be called after
                // setIconFromObject and before the private draw clears it.
                iconRadius = (int) (mHeight / 2f + ScreenUtils.dp(4));
            }
            return nameWidthDistance + mHeight + iconRadius;
        } else {
            return 0;
        }
    }

    public int getLabelHeight() {
        return mHeight;
    }

    /**
     * Annotations of type 1 get the "Hill" icon and every other annotation gets none. Objects of
     * any other class leave the icon null.
     */
    public void setIconFromObject(VRBaseObject object) {
        String iconname = null;
        if (object instanceof VRUserMarkerPoint)
            iconname = ((VRUserMarkerPoint) object).getIconToDisplay();
        if (object instanceof VRBuddy)
            iconname = ((VRBuddy) object).getIconName();
        if (object instanceof VRMapAnnotation) {
            VRMapAnnotation annotation = ((VRMapAnnotation) object);
            if (annotation.getType() == 1)
                iconname = "Hill";
            else
                iconname = null;
        }
        setIcon(iconname);
    }

    private void setIcon(String iconName) {
        mIconName = iconName;
    }

    /**
     * Which branch runs depends only on the object's class, and route membership splits user
     * marker points into POI and route waypoint. Objects of any other class set the fields but
     * draw nothing.
     */
    public void draw(Canvas canvas, VEBaseMarkerViewModel baseMarkerViewModel, Label3D label) {
        this.boldText = false;
        this.setName(baseMarkerViewModel.titleString, baseMarkerViewModel.subTitleString);
        this.setIconFromObject(baseMarkerViewModel.object);
        if (baseMarkerViewModel.object instanceof VRMapAnnotation) {
            // Bold title only for type 2 annotations whose prominence field 1 equals 50.
            if (((VRMapAnnotation) baseMarkerViewModel.object).getType() == 2 &&
                    ((VRMapAnnotation) baseMarkerViewModel.object).getProminenceField(1) == 50)
                this.boldText = true;
            drawLabel(canvas, baseMarkerViewModel);
        }
        if (baseMarkerViewModel.object instanceof VRUserMarkerPoint && baseMarkerViewModel.object.getRoute() == null) {
            drawPOI(canvas, baseMarkerViewModel);
        }
        if (baseMarkerViewModel.object instanceof VRUserMarkerPoint && baseMarkerViewModel.object.getRoute() != null) {
            drawRouteWp(canvas, baseMarkerViewModel);
        }
        if (baseMarkerViewModel.object instanceof VRBuddy) {
            drawBuddy(canvas, baseMarkerViewModel);
        }
    }

    /**
     * Always uses style -1 and passes the annotation type as index, so type 3 gets its own fill
     * colour. The tailed outline is used for every type except 0, 2 and 3.
     */
    private void drawLabel(Canvas canvas, VEBaseMarkerViewModel baseMarkerViewModel) {
        draw(canvas, false,
                ((VRMapAnnotation) baseMarkerViewModel.object).getType() != 3 &&
                        ((VRMapAnnotation) baseMarkerViewModel.object).getType() != 2 &&
                        ((VRMapAnnotation) baseMarkerViewModel.object).getType() != 0,
                ((VRMapAnnotation) baseMarkerViewModel.object).getType(),
                -1);
    }

    /**
     * POIs use the outlined bubble with a filled pointer wedge.
     */
    private void drawPOI(Canvas canvas, VEBaseMarkerViewModel baseMarkerViewModel) {
        setIconFromObject(baseMarkerViewModel.object);
        draw(canvas, true, true, 0, -1);
    }

    private void drawRouteWp(Canvas canvas, VEBaseMarkerViewModel baseMarkerViewModel) {
        setIconFromObject(baseMarkerViewModel.object);
        // Example: in a 5-point route, base index 0 gives 1 (start, style 1), index 4 gives 5,
        // which equals the count (finish, style 2), and index 2 gives 3 (middle, style 3). A
        // lookup below zero gives wpIndex below 1, so nothing is drawn.
        int wpIndex =
                VRUserMarkerPoint.getWaypointIndexFromBaseObjectForRouteWp(baseMarkerViewModel.object.getBaseObjectId()) + 1; //base object index is zero-based
        if (wpIndex == 1) {//Start Point
            draw(canvas, false, false, wpIndex, 1);
        } else if (wpIndex > 1) {//Middle Point
            if (wpIndex != baseMarkerViewModel.object.getRoute().count()) {
                draw(canvas, false, false, wpIndex, 3);
            } else {
                draw(canvas, false, false, wpIndex, 2);//Finish Point
            }
        }
    }

    private void drawBuddy(Canvas canvas, VEBaseMarkerViewModel baseMarkerViewModel) {
        setIconFromObject(baseMarkerViewModel.object);
        draw(canvas, true, true, 0, -1);
    }

    /**
     * textColorBlack only selects the bubble outline: with it, the left arc leaves a gap that is
     * closed through a pointer tip at the lower left. Text colour is chosen by style further down.
     */
    private void draw(Canvas canvas, boolean statPoi, boolean textColorBlack, int index, int style) {
        Canvas c = canvas;
        RectF rect = new RectF();
        RectF rectTwo = new RectF();
        Path path = new Path();
        whitePrimText.getTextBounds(mName, 0, mName.length(), textBoundsRect);
        int textWidth = textBoundsRect.width();
        // Baseline offset that centres the text's ascent-to-descent box on mHeight / 2.
        float textBaseY = ((whitePrimText.descent() - whitePrimText.ascent()) / 2f) - whitePrimText.descent();
        int labelWidth = getLabelWidth();
        // Left circle inset by the padding on all sides. With mHeight 32 and padding 4 it spans 4
        // to 28 on both axes.
        rect.set(mPadding, mPadding, mHeight - mPadding, mHeight - mPadding);
        if (textColorBlack) {
            // Android arc angles start at 3 o'clock and grow clockwise. Starting at 158° and
            // sweeping 115° leaves the lower-left part of the circle open for the tail, while 90°
            // with a 180° sweep traces the full left half from bottom to top.
            path.addArc(rect, 158, 115);
        } else {
            path.addArc(rect, 90, 180);
        }
        path.lineTo(labelWidth - (mHeight - mPadding), mPadding);
        // Right end cap, the same size as the left circle, placed against the label width. For
        // width 152 it spans x 124 to 148.
        rectTwo.set(labelWidth - (mHeight - mPadding), mPadding, labelWidth - mPadding, mHeight - mPadding);
        path.arcTo(rectTwo, 270, 180);
        path.lineTo(mHeight / 2, mHeight - mPadding);
        if (textColorBlack) {
            // Resumes the circle at the bottom, sweeps 15° toward the left, then runs to the tip
            // near the corner. Closing the path returns to the arc start at 158°, forming the
            // tail.
            path.arcTo(rect, 90, 15, false);
            path.lineTo(mPadding / 2, mHeight - mPadding / 2);
            path.close();
        }

        if (statPoi) {
            //poi path
            Path poiPath = new Path();
            fillPaint.setColor(0xcc000000);
            c.drawPath(path, fillPaint);
            poiOutlinePaint.setStyle(Paint.Style.STROKE);
            c.drawPath(path, poiOutlinePaint);
            // A separate wedge between the 105° and 155° points of the circle and the tail tip is
            // filled and stroked to highlight the pointer.
            poiPath.addArc(rect, 105, 50);
            poiPath.lineTo(mPadding / 2, mHeight - mPadding / 2);
            poiPath.close();
            // The outline paint's style is switched here and set back to STROKE before the next
            // outline, because the paint is shared across draws.
            poiOutlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            c.drawPath(poiPath, poiOutlinePaint);
        } else if (style == -1) {
            if (index == 3) {
                fillPaint.setColor(0xcc2a466d);
            } else {
                fillPaint.setColor(0xcc000000);
            }
            c.drawPath(path, fillPaint);
            whitePaint.setColor(0xffffffff);
            c.drawPath(path, whitePaint);
        } else if (style == 3) {
            //RouteWp
            fillPaint.setColor(0xffffffff);
            c.drawPath(path, fillPaint);
        } else if (style == 1) {
            //Start Point
            fillPaint.setColor(0xffffffff);
            c.drawPath(path, fillPaint);
            whitePaint.setColor(0xff6daa43);
            c.drawPath(path, whitePaint);
        } else if (style == 2) {
            //Finish Point
            fillPaint.setColor(0xffffffff);
            c.drawPath(path, fillPaint);
            whitePaint.setColor(0xffaa0000);
            c.drawPath(path, whitePaint);
        }


        // Text starts after the left circle, or one more half height to the right when an icon is
        // shown. At mHeight 32 that is 16 or 32.
        int labelShift = mHeight / 2;
        if (mIconName != null) {
            labelShift += mHeight / 2;
        }

        // Used as the icon's side length: 32 - 3 × 4 = 20 at density 1, placed in a square from 6
        // to 26 centred on the left circle.
        float iconRadius = mHeight - mPadding * 3;

        if (mIconName != null && (style == -1)) {
            //drawicon
            c.save();
            VRBitmapCache cache = new VRBitmapCache();
            Bitmap image = cache.getVRIconWithoutCaching(VRApplication.getAppContext(), mIconName, (int) iconRadius, false,
                    false, false);
            if (image != null) {
                //Draw grey background circle
                greyCircle.setColor(0xaa888888);
                c.drawCircle(mHeight / 2, mHeight / 2, (mHeight - mPadding * 3) / 2, greyCircle);
                Rect src = new Rect(0, 0, image.getWidth(), image.getHeight());
                float left = mHeight / 2 - iconRadius / 2f;
                float top = mHeight / 2 - iconRadius / 2f;
                float right = left + iconRadius;
                float bottom = top + iconRadius;
                RectF dst = new RectF(left, top, right, bottom);
                if (this.mRotationAngle != null) {
                    c.rotate(mRotationAngle.floatValue(), mHeight / 2, mHeight / 2);
                }
                c.drawBitmap(image, src, dst, null);
            }
            c.restore();
        } else if (style == 3) {
            //Draw icon for route wp
            c.save();
            // Falls back to the default waypoint icon. The numbered circle appears only when no
            // bitmap can be loaded for the chosen name.
            if (mIconName == null) {
                mIconName = VRIcons.getDefaultWptIcon();
            }
            VRBitmapCache cache = new VRBitmapCache();
            Bitmap image = cache.getVRIconWithoutCaching(VRApplication.getAppContext(), mIconName, (int) iconRadius, true,
                    false, false);
            if (image != null) {
                //Draw white background circle
                greyCircle.setColor(0xffffffff);
                c.drawCircle(mHeight / 2, mHeight / 2, (mHeight - mPadding * 3) / 2, greyCircle);
                Rect src = new Rect(0, 0, image.getWidth(), image.getHeight());
                float left = mHeight / 2 - iconRadius / 2f;
                float top = mHeight / 2 - iconRadius / 2f;
                float right = left + iconRadius;
                float bottom = top + iconRadius;
                RectF dst = new RectF(left, top, right, bottom);
                c.drawBitmap(image, src, dst, null);
            } else {
                //No icon: draw the waypoint number on a blue circle
                greyCircle.setColor(0xff0070c0);
                c.drawCircle(mHeight / 2, mHeight / 2, (mHeight - mPadding * 3) / 2, greyCircle);
                float left = mHeight / 2 - iconRadius / 2f;
                float top = mHeight / 2 - iconRadius / 2f;
                // The number is drawn with its left edge and baseline at the corners of the icon
                // square, using the shared primary text paint.
                c.drawText(Integer.toString(index), left, top + iconRadius, whitePrimText);
            }
            c.restore();
        } else if (style == 1 || style == 2) {
            //Draw icon for route wp
            c.save();
            if (mIconName == null) {
                // Start and finish points without their own icon get the start or finish waypoint
                // icon.
                mIconName = (style == 1) ? VRIcons.getStartWaypointIcon() : VRIcons.getFinishWaypointIcon();
            }
            VRBitmapCache cache = new VRBitmapCache();
            Bitmap image = cache.getVRIconWithoutCaching(VRApplication.getAppContext(), mIconName, (int) iconRadius, true,
                    false, false);
            if (image != null) {
                Rect src = new Rect(0, 0, image.getWidth(), image.getHeight());
                float left = mHeight / 2 - iconRadius / 2f;
                float top = mHeight / 2 - iconRadius / 2f;
                float right = left + iconRadius;
                float bottom = top + iconRadius;
                RectF dst = new RectF(left, top, right, bottom);
                c.drawBitmap(image, src, dst, null);
            }
            c.restore();

        }

        if (style == -1) {
            // Text colours are set on every call because the same paints are turned black for the
            // white route bubbles. The distance x position uses the same name width plus 10dp gap
            // that getLabelWidth adds.
            whitePrimText.setColor(0xffffffff);
            whiteSecondText.setColor(0xffffffff);
            c.drawText(this.mName, labelShift, mHeight / 2 + textBaseY, boldText ? whitePrimTextBold : whitePrimText);
            c.drawText(this.mDistance, labelShift + textWidth + ScreenUtils.dpF(10), mHeight / 2 + textBaseY, whiteSecondText);
        } else {
            whitePrimText.setColor(0xff000000);
            whiteSecondText.setColor(0xff000000);
            c.drawText(this.mName, labelShift, mHeight / 2 + textBaseY, whitePrimText);
            c.drawText(this.mDistance, labelShift + textWidth + ScreenUtils.dpF(10), mHeight / 2 + textBaseY, whiteSecondText);
        }

        // Clearing the icon name forces the next label to set its own icon, so it does not inherit
        // this label's icon or a waypoint fallback assigned above.
        mIconName = null;
    }
}
