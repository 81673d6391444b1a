/*
 * Static drawing helpers for an Android Canvas. They fill rounded rectangles with a gradient or a
 * drawable, add stacked borders and a translucent white aqua highlight, draw ringed circles,
 * convert colours, intersect a line with a circle and convert dp sizes. Each heavy drawer is a
 * per-thread object held in a ThreadLocal, and it keeps lazily created RectF, Path and Paint
 * instances to reuse on later calls. A rectangle fill goes from the public fillRectWith overloads
 * into FillRectDrawer, which calls its own drawBorders and, when asked, drawAquaInRect, which
 * hands off to DrawAqua.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.TextView;

import com.normetia.util.VRBoolean;
import com.normetia.util.VRDebug;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import java.util.Random;

/**
 * The static helper class to make various graphics related tasks
 */
public class Draw {

    /**
     * Names the side where colors[0] sits. FromBtmL_to_TopR runs diagonally from the bottom-left
     * corner to the top-right corner.
     */
    public enum GradientDirection {
        FromTop, FromLeft, FromRight, FromBtmL_to_TopR
    }

    /**
     * Each thread gets its own FillRectDrawer, so two threads drawing at once never share its
     * scratch rect, path, paint or arrays.
     */
    private static ThreadLocal<FillRectDrawer> fillRectDrawer = new ThreadLocal<FillRectDrawer>() {
        @Override
        protected FillRectDrawer initialValue() {
            return new FillRectDrawer();
        }
    };
    /**
     * Per-thread DrawAqua, used both by rectangle fills and by circle fills.
     */
    private static ThreadLocal<DrawAqua> aquaEffectDrawer = new ThreadLocal<DrawAqua>() {
        @Override
        protected DrawAqua initialValue() {
            return new DrawAqua();
        }
    };
    /**
     * Cached default text size in pixels. A value of -1 means it has not been measured yet.
     */
    private static int sDefault_Text_Size = -1;

    /**
     * Maps a direction to the start and end points across drawRect. Any value other than the three
     * tested ones, FromTop included, gives a vertical top-to-bottom gradient, and its x coordinate
     * does not matter. MIRROR tiling reflects the colours beyond the ends of the span.
     */
    public static LinearGradient getLinearGradient(GradientDirection direction, RectF drawRect, int[] colors, float[] positions) {
        return (direction == GradientDirection.FromRight)
                ? new LinearGradient(drawRect.right, drawRect.top, drawRect.left, drawRect.top, colors, positions, Shader.TileMode.MIRROR)
                : (direction == GradientDirection.FromLeft)
                ? new LinearGradient(drawRect.left, drawRect.top, drawRect.right, drawRect.top, colors, positions, Shader.TileMode.MIRROR)
                : (direction == GradientDirection.FromBtmL_to_TopR)
                ? new LinearGradient(drawRect.left, drawRect.bottom, drawRect.right, drawRect.top, colors, positions, Shader.TileMode.MIRROR)
                : new LinearGradient(drawRect.left, drawRect.top, drawRect.left, drawRect.bottom, colors, positions, Shader.TileMode.MIRROR);
    }

    /**
     * Compares all four integer edges exactly. A null argument throws NullPointerException.
     */
    public static boolean rectsAreTheSame(Rect one, Rect two) {
        return (one.left == two.left
                && one.top == two.top
                && one.right == two.right
                && one.bottom == two.bottom);
    }
    /**
     * Uses exact float equality, so two rects worked out by different arithmetic can differ by a
     * rounding step and compare unequal.
     */
    public static boolean rectsAreTheSame(RectF one, RectF two) {
        return (one.left == two.left
                && one.top == two.top
                && one.right == two.right
                && one.bottom == two.bottom);
    }

    /**
     * Shortcut for a top-to-bottom two-colour gradient with no border, no aqua highlight, no
     * drawable and full opacity.
     */
    public static void fillRectWith(Canvas canvas, Rect rect, VRCorners corners, int fromColor, int toColor) {
        fillRectWith(canvas, rect, corners, fromColor, toColor,
                GradientDirection.FromTop, Color.BLACK, 0, false, false, null, null);
    }

    /**
     * Two-colour form at full opacity (alpha 255).
     */
    public static void fillRectWith(Canvas canvas, Rect rect, VRCorners corners, int fromColor, int toColor,
                                    GradientDirection direction, int borderColor, int borderWidth, boolean bordersFirst,
                                    boolean drawAqua, Drawable drawableInsteadOfColor,
                                    BitmapDrawable bitmapDrawableInsteadOfColor) {
        fillRectDrawer.get().fillRectWith(canvas, rect, corners, fromColor, toColor, direction, borderColor, borderWidth, bordersFirst, drawAqua, drawableInsteadOfColor, bitmapDrawableInsteadOfColor, 255);
    }

    public static void fillRectWith(Canvas canvas, Rect rect, VRCorners corners, int fromColor, int toColor,
                                    GradientDirection direction, int borderColor, int borderWidth, boolean bordersFirst,
                                    boolean drawAqua, Drawable drawableInsteadOfColor,
                                    BitmapDrawable bitmapDrawableInsteadOfColor, int alpha) {
        fillRectDrawer.get().fillRectWith(canvas, rect, corners, fromColor, toColor, direction, borderColor, borderWidth, bordersFirst, drawAqua, drawableInsteadOfColor, bitmapDrawableInsteadOfColor, alpha);
    }

    /**
     * Multi-stop form. colors and positions go straight to LinearGradient, so they must have the
     * same length. borderColors[i] pairs with borderWidths[i].
     */
    public static void fillRectWith(Canvas canvas, Rect rect, VRCorners corners, int[] colors, float[] positions,
                                    GradientDirection direction, int[] borderColors, int[] borderWidths, boolean bordersFirst,
                                    boolean drawAqua, Drawable drawableInsteadOfColor,
                                    BitmapDrawable bitmapDrawableInsteadOfColor) {
        fillRectDrawer.get().fillRectWith(canvas, rect, corners, colors, positions, direction, borderColors, borderWidths, bordersFirst, drawAqua, drawableInsteadOfColor, bitmapDrawableInsteadOfColor, 255);
    }

    public static void fillRectWith(Canvas canvas, Rect rect, VRCorners corners, int[] colors, float[] positions,
                                    GradientDirection direction, int[] borderColors, int[] borderWidths, boolean bordersFirst,
                                    boolean drawAqua, Drawable drawableInsteadOfColor,
                                    BitmapDrawable bitmapDrawableInsteadOfColor, int alpha) {
        fillRectDrawer.get().fillRectWith(canvas, rect, corners, colors, positions, direction, borderColors, borderWidths, bordersFirst, drawAqua, drawableInsteadOfColor, bitmapDrawableInsteadOfColor, alpha);
    }

    /**
     * Holds the scratch objects for one thread. Its fields are overwritten on every call, so a
     * result must not be read after the next call on the same thread.
     */
    private static class FillRectDrawer {
        private RectF drawRect = null;
        private Path drawPath = null;
        private Paint linrGrPaint = null;

        /**
         * Reused single-stop and two-stop arrays that let the two-colour form call the array form
         * without allocating.
         */
        private int[] standardColors = new int[]{0, 0};
        private float[] standardPositions = new float[]{0f, 1f};
        private int[] standardBorderColors = new int[]{0};
        private int[] standardBorderWidths = new int[]{0};
        /**
         * Eight radii in the x/y pairs that Path.addRoundRect expects: top-left, top-right,
         * bottom-right, bottom-left.
         */
        private float[] cornersArr = new float[]{0, 0, 0, 0, 0, 0, 0, 0};

        /**
         * Writes the scalar arguments into the shared arrays, then calls the array form. A
         * borderWidth of 0 makes drawBorders skip drawing.
         */
        public void fillRectWith(Canvas canvas, Rect rect, VRCorners corners, int fromColor, int toColor,
                                 GradientDirection direction, int borderColor, int borderWidth, boolean bordersFirst,
                                 boolean drawAqua, Drawable drawableInsteadOfColor,
                                 BitmapDrawable bitmapDrawableInsteadOfColor, int alpha) {
            standardColors[0] = fromColor;
            standardColors[1] = toColor;
            standardBorderColors[0] = borderColor;
            standardBorderWidths[0] = borderWidth;
            fillRectWith(canvas, rect, corners, standardColors, standardPositions, direction, standardBorderColors, standardBorderWidths, bordersFirst, drawAqua, drawableInsteadOfColor, bitmapDrawableInsteadOfColor, alpha);
        }

        public void fillRectWith(Canvas canvas, Rect rect, VRCorners corners, int[] colors, float[] positions,
                                 GradientDirection direction, int[] borderColors, int[] borderWidths, boolean bordersFirst,
                                 boolean drawAqua, Drawable drawableInsteadOfColor,
                                 BitmapDrawable bitmapDrawableInsteadOfColor, int alpha) {
            final int sdkVer = Build.VERSION.SDK_INT;

            if (drawRect == null) {
                drawRect = new RectF();
            }
            // Pulls the path in by half the first border width so that stroke, which is centred on
            // the path, stays inside rect. For example, rect 0..100 with width 4 gives a path at
            // 2..98, and its stroke covers 0..4 and 96..100.
            float toReduceByAllSides = (borderWidths.length > 0) ? (borderWidths[0] / 2f) : 0;
            drawRect.set(rect.left + toReduceByAllSides, rect.top + toReduceByAllSides, rect.right - toReduceByAllSides, rect.bottom - toReduceByAllSides);
            // Each corner uses the same radius on x and y, so every corner is a circular arc.
            cornersArr[0] = cornersArr[1] = corners.topL;
            cornersArr[2] = cornersArr[3] = corners.topR;
            cornersArr[4] = cornersArr[5] = corners.btmR;
            cornersArr[6] = cornersArr[7] = corners.btmL;

            if (drawPath == null) {
                drawPath = new Path();
            }
            // reset keeps the outline from the previous call on this thread out of the new path.
            drawPath.reset();
            drawPath.addRoundRect(drawRect, cornersArr, Path.Direction.CCW);

            // With bordersFirst the fill and aqua are painted over the borders. Otherwise the
            // borders are painted last, on top.
            if (bordersFirst) {
                drawBorders(canvas, drawRect, cornersArr, borderColors, borderWidths, alpha);
            }

            // Uses the gradient only when no drawable is given. If a drawable is given but cannot
            // be drawn, the fill is skipped completely, not replaced by the gradient.
            if ( (drawableInsteadOfColor == null) && (bitmapDrawableInsteadOfColor == null) ) {
                LinearGradient lGradient = Draw.getLinearGradient(direction, drawRect, colors, positions);

                if (linrGrPaint == null) {
                    linrGrPaint = new Paint();
                    linrGrPaint.setStyle(Paint.Style.FILL);
                    linrGrPaint.setAntiAlias(true);
                    linrGrPaint.setDither(true);
                }
                linrGrPaint.setAlpha(alpha);
                linrGrPaint.setShader(lGradient);
                canvas.drawPath(drawPath, linrGrPaint);

            } else {
                // A plain Drawable wins over the BitmapDrawable when both are given.
                if ( (drawableInsteadOfColor != null) && Draw.canDrawDrawable(drawableInsteadOfColor) ) {
                    canvas.save();

                    // The path clip is applied only below Honeycomb or on a software canvas. On a
                    // hardware-accelerated canvas the drawable paints its whole square-cornered
                    // rect.
                    if (sdkVer < Build.VERSION_CODES.HONEYCOMB || !canvas.isHardwareAccelerated()) {
                        canvas.clipPath(drawPath);
                    }

                    // Bounds are the full rect, not the reduced drawRect, so the drawable also
                    // fills the area under the first border.
                    drawableInsteadOfColor.setBounds(rect);
                    drawableInsteadOfColor.setAlpha(alpha);
                    drawableInsteadOfColor.draw(canvas);

                    canvas.restore();
                } else if ( (bitmapDrawableInsteadOfColor != null) && Draw.canDrawDrawable(bitmapDrawableInsteadOfColor) ) {
                    canvas.save();

                    if (sdkVer < Build.VERSION_CODES.HONEYCOMB || !canvas.isHardwareAccelerated()) {
                        canvas.clipPath(drawPath);
                    }

                    bitmapDrawableInsteadOfColor.setBounds(rect);
                    // The bitmap is repeated across the rect at its own size instead of being
                    // stretched.
                    bitmapDrawableInsteadOfColor.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    bitmapDrawableInsteadOfColor.setAlpha(alpha);
                    bitmapDrawableInsteadOfColor.draw(canvas);

                    canvas.restore();
                }
            }

            // The highlight uses the reduced rect and an inset of 1 pixel, at the default alpha of
            // 30.
            if (drawAqua) {
                Draw.drawAquaInRect(canvas, drawRect, corners, 1f);
            }

            if (!bordersFirst) {
                drawBorders(canvas, drawRect, cornersArr, borderColors, borderWidths, alpha);
            }
        }

        private RectF bRect = null;
        private Path bPath = null;
        private Paint bPaint = null;

        /**
         * Draws each border as a rounded stroke along rect, and pulls later borders further
         * inward.
         */
        private void drawBorders(Canvas canvas, RectF rect, float cornersArr[], int[] borderColors, int borderWidths[], int alpha) {
            // A single zero width, which is what the two-colour form passes for borderWidth 0,
            // means there is no border.
            if ( (borderWidths.length == 1) && (borderWidths[0] == 0) ) {
                return;
            }


            if (bRect == null) {
                bRect = new RectF();
            }
            if (bPath == null) {
                bPath = new Path();
            }
            if (bPaint == null) {
                bPaint = new Paint();
                bPaint.setStyle(Paint.Style.STROKE);
                bPaint.setAntiAlias(true);
            }

            // Borders are drawn from innermost to outermost, so outer ones are painted over inner ones
            int borderCnt = Math.min(borderColors.length, borderWidths.length);
            // When either array is empty there is nothing to pair, so nothing is drawn.
            if (borderCnt == 0) {
                return;
            }

            bPaint.setAlpha(alpha);

            // Entries with width 0 are skipped, but their position in the arrays still counts.
            for (int i = borderCnt - 1; i >= 0; --i) {
                if (borderWidths[i] == 0) {
                    continue;
                }

                bRect.set(rect);
                // Border i is pulled in by half of each width from 1 to i, using integer division.
                // For widths {4,2,6}, border 2 moves in by 1+3=4, border 1 by 1 and border 0 not
                // at all. Odd widths lose their half pixel.
                for (int j = 1; j <= i; ++j) {
                    bRect.inset(borderWidths[j] / 2, borderWidths[j] / 2);
                }

                bPaint.setStrokeWidth(borderWidths[i]);
                bPaint.setColor(borderColors[i]);
                bPath.reset();
                bPath.addRoundRect(bRect, cornersArr, Path.Direction.CCW);
                canvas.drawPath(bPath, bPaint);
            }
        }
    }

    /**
     * Non-bitmap drawables always pass. A BitmapDrawable passes only if it has a bitmap that is
     * not recycled, because drawing a recycled bitmap makes Canvas throw.
     */
    private static boolean canDrawDrawable(Drawable drawable) {
        if (drawable == null) {
            return false;
        }
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable)drawable;
            if (bd.getBitmap() == null) {
                return false;
            }
            if (bd.getBitmap().isRecycled()) {
                return false;
            }
        }
        return true;
    }


    /**
     * Default highlight: the top half, at alpha 30.
     */
    public static void drawAquaInRect(Canvas canvas, RectF rect, VRCorners corners, float insetByWidth) {
        drawAquaInRect(canvas, rect, corners, insetByWidth, GradientDirection.FromTop, 30);
    }

    public static void drawAquaInRect(Canvas canvas, RectF rect, VRCorners corners, float insetByWidth, GradientDirection direction, int alpha) {
        aquaEffectDrawer.get().drawAquaInRect(canvas, rect, corners, insetByWidth, direction, alpha);
    }

    /**
     * Per-thread scratch for the highlight. this.rect is a copy, so the caller's rect is never
     * changed.
     */
    private static class DrawAqua {
        private RectF aquaRect = null;
        private Path drawPath = null;
        private Path aquaPath = null;
        private RectF rect = null;
        private Paint linrGrPaint = null;

        public void drawAquaInRect(Canvas canvas, RectF rect, VRCorners corners, float insetByWidth, GradientDirection direction, int alpha) {

            if (this.rect == null) {
                this.rect = new RectF();
            }
            this.rect.set(rect);

            canvas.save();
            if (aquaRect == null) {
                aquaRect = new RectF();
            }

            // Covers half the rect on the side of direction, minus insetByWidth. For a FromTop
            // rect of 100×40 with inset 1, aquaRect is (1,1,99,19), because 40 − 20 − 1 = 19.
            if (direction == GradientDirection.FromLeft) {
                // Make the rect compressed on right
                aquaRect.set(this.rect.left+insetByWidth, this.rect.top+insetByWidth,
                        this.rect.right-insetByWidth - this.rect.width()*0.5f, this.rect.bottom-insetByWidth);
            } else if (direction == GradientDirection.FromRight) {
                // Make the rect compressed on left
                aquaRect.set(this.rect.left+insetByWidth + this.rect.width()*0.5f, this.rect.top+insetByWidth,
                        this.rect.right-insetByWidth, this.rect.bottom-insetByWidth);
            } else {
                // Make the rect compressed on bottom
                aquaRect.set(this.rect.left+insetByWidth, this.rect.top+insetByWidth,
                        this.rect.right-insetByWidth, this.rect.bottom-this.rect.height()*0.5f-insetByWidth);
            }

            // Allocated fresh on each call, unlike the other scratch fields.
            float[] radii = new float[8];
            radii[0] = radii[1] = corners.topL;
            radii[2] = radii[3] = corners.topR;
            // The bottom radii are tripled, so the lower edge of the highlight curves more than
            // the outer shape.
            radii[4] = radii[5] = 3*corners.btmR;
            radii[6] = radii[7] = 3*corners.btmL;

            if (drawPath == null) {
                drawPath = new Path();
            }
            drawPath.reset();
            // The clip path is the full rect using the same radii, and it limits the highlight to
            // the outline being decorated.
            drawPath.addRoundRect(this.rect, radii, Path.Direction.CCW);

            if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? (!canvas.isHardwareAccelerated()) : true ) {
                // Clip only when the canvas is not hardware accelerated
                canvas.clipPath(drawPath);
            }

            if (aquaPath == null) {
                aquaPath = new Path();
            }
            aquaPath.reset();
            aquaPath.addRoundRect(aquaRect, radii, Path.Direction.CCW);

            if (linrGrPaint == null) {
                linrGrPaint = new Paint();
                linrGrPaint.setStyle(Paint.Style.FILL);
                linrGrPaint.setAntiAlias(true);
            }
            // Plain white at the given alpha, with no shader, so the highlight lightens whatever
            // is beneath it.
            linrGrPaint.setColor(Color.argb(alpha, 0xFF, 0xFF, 0xFF));

            canvas.drawPath(aquaPath, linrGrPaint);
            // restore undoes the clip, so later drawing is not cut down to this shape.
            canvas.restore();
        }
    }

    /**
     * A null spec gives opaque black. Invalid text throws NumberFormatException.
     */
    public static int colorFromARGB(String argbColorSpec) throws NumberFormatException {
        if (argbColorSpec == null) {
            return Color.BLACK;
        }
        // Long.decode takes the "0x", "#" and decimal forms, and parsing as long accepts values
        // above Integer.MAX_VALUE. For example, "#80FF0000" becomes 0x80FF0000, and the int cast
        // keeps those 32 bits as a colour with alpha 0x80.
        long value = Long.decode(argbColorSpec);
        return (int)value;
    }

    /**
     * Alpha is clamped to 0..255, so 300 becomes 255 and −5 becomes 0. The RGB channels are kept.
     */
    public static int colorChageAlpha(int color, int alpha) {
        return Color.argb(Math.min(255, Math.max(alpha, 0)), Color.red(color), Color.green(color), Color.blue(color));
    }


    /**
     * Scales only the HSV value channel, capped at 1. A factor of 0.5 turns value 0.8 into 0.4,
     * and factors above 1 brighten it. HSVToColor without an alpha argument returns an opaque
     * colour.
     */
    public static int getDarkerColor(int color, float firstToSecond) {
        try {
            float[] hsvValues = new float[3];
            Color.colorToHSV(color, hsvValues);
            hsvValues[2] = Math.min(hsvValues[2] * firstToSecond, 1);
            return Color.HSVToColor(hsvValues);
        }
        catch(Exception e) {
            VRDebug.logException(e);
            // If the conversion fails, the exception is logged and the input colour is returned
            // unchanged.
            return color;
        }
    }

    /**
     * Opaque colour with each channel from nextInt(255), which is 0..254.
     */
    public static int randColor() {
        Random rnd = new Random();
        return Color.argb(255, rnd.nextInt(255), rnd.nextInt(255), rnd.nextInt(255));
    }



    /**
     * Builds a throwaway TextView once and caches its text size in pixels, truncated to int.
     */
    public static int getDefaultTextSize(Context context) {
        try {
            // If creating the TextView throws, the exception is ignored and the cache stays −1, so
            // the method returns −1 and tries again on the next call.
            if (sDefault_Text_Size == -1) {
                TextView tv = new TextView(context);
                sDefault_Text_Size = (int)tv.getTextSize();
            }
        } catch (Exception e) {

        }
        return sDefault_Text_Size;
    }

    private static ThreadLocal<FillCircleDrawer> fillCircleDrawer = new ThreadLocal<FillCircleDrawer>() {
        @Override
        protected FillCircleDrawer initialValue() {
            return new FillCircleDrawer();
        }
    };

    /**
     * Per-thread scratch for circles. It draws the outer ring and inner ring as stacked filled
     * discs, then the gradient disc on top.
     */
    private static class FillCircleDrawer {
        private Rect back = null;
        private Path drawPath = null;
        private Paint brdrPnt = null;
        private Paint linrGrPaint = null;
        private int[] standardColors = new int[] {0, 0};
        private float[] standardPositions = new float[] {0f, 1f};
        private RectF aquaRect = null;
        private VRCorners corners = null;

        public void fillCircleWith(Canvas canvas, Point center, float radius, int fromColor, int toColor,
                GradientDirection direction, int borderColor, int borderWidth, int alpha, int innerBorderWidth, int innerBorderColor,
                boolean drawAqua) {
            standardColors[0] = fromColor;
            standardColors[1] = toColor;
            // The float radius is truncated to int, so 10.7 draws as 10.
            fillCircleWith(canvas, center, (int) radius, standardColors, standardPositions, direction, borderColor, borderWidth, alpha, innerBorderWidth, innerBorderColor, drawAqua);
        }

        /**
         * For radius 20, borderWidth 3 and innerBorderWidth 2, the outer ring spans 17..20, the
         * inner ring 15..17 and the gradient disc has radius 15.
         */
        public void fillCircleWith(Canvas canvas, Point center, int radius, int[] colors, float[] positions,
                GradientDirection direction, int borderColor, int borderWidth, int alpha, int innerBorderWidth, int innerBorderColor,
                boolean drawAqua) {
            if (corners == null) {
                corners = new VRCorners();
            }

            if (back == null) {
                back = new Rect();
            }
            if (brdrPnt == null) {
                brdrPnt = new Paint();
            }
            if (drawPath == null) {
                drawPath = new Path();
            }
            drawPath.reset();

            // Bounding rectangle:
            back.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius);

            // The border colour's own alpha is replaced by alpha, because setAlpha comes after
            // setColor.
            if (borderWidth > 0) {
                drawPath.reset();
                drawPath.addCircle(center.x, center.y, radius, Path.Direction.CW);
                brdrPnt.setColor(borderColor);
                brdrPnt.setStyle(Paint.Style.FILL);
                brdrPnt.setAntiAlias(true);
                brdrPnt.setAlpha(alpha);

                canvas.drawPath(drawPath, brdrPnt);
            }

            if(innerBorderWidth > 0){
                drawPath.reset();
                // This disc's radius subtracts borderWidth even when the outer border was skipped.
                drawPath.addCircle(center.x, center.y, radius-borderWidth, Path.Direction.CW);
                brdrPnt.setColor(innerBorderColor);
                brdrPnt.setStyle(Paint.Style.FILL);
                brdrPnt.setAntiAlias(true);
                brdrPnt.setAlpha(alpha);

                canvas.drawPath(drawPath, brdrPnt);
            }

            // The gradient spans the full bounding box back, not just the smaller fill disc, so
            // the fill shows only the middle part of the colour range.
            LinearGradient lGradient = (direction == GradientDirection.FromRight)
                    ? new LinearGradient(back.right, back.top, back.left, back.top, colors, positions, Shader.TileMode.MIRROR)
                    : (direction == GradientDirection.FromLeft)
                    ? new LinearGradient(back.left, back.top, back.right, back.top, colors, positions, Shader.TileMode.MIRROR)
                    : (direction == GradientDirection.FromBtmL_to_TopR)
                    ? new LinearGradient(back.left, back.bottom, back.right, back.top, colors, positions, Shader.TileMode.MIRROR)
                    : (direction == GradientDirection.FromTop)
                    ? new LinearGradient(back.left, back.top, back.left, back.bottom, colors, positions, Shader.TileMode.MIRROR)
                    : null;

            if (linrGrPaint == null) {
                linrGrPaint = new Paint();
                linrGrPaint.setStyle(Paint.Style.FILL);
                linrGrPaint.setAntiAlias(true);
            }

            linrGrPaint.setAlpha(alpha);
            linrGrPaint.setShader(lGradient);

            drawPath.reset();
            // The gradient disc is drawn last and covers the centres of the two ring discs.
            drawPath.addCircle(center.x, center.y, radius - borderWidth - innerBorderWidth, Path.Direction.CW);
            canvas.drawPath(drawPath, linrGrPaint);

            if(drawAqua) {
                if (aquaRect == null) {
                    aquaRect = new RectF();
                }
                if (corners == null) {
                    corners = new VRCorners();
                }
                // The highlight box is the circle's bounds pulled in by both ring widths. This
                // matches the gradient disc.
                aquaRect.set(back.left, back.top, back.right, back.bottom);
                aquaRect.inset(borderWidth + innerBorderWidth, borderWidth + innerBorderWidth);

                // A corner radius of half the width minus 1 makes the rounded rect close to a
                // circle. With a 30-pixel box, every corner is 14.
                float rds = (aquaRect.width() / 2) - 1;
                corners.setAll((int)rds);

                drawAquaInRect(canvas, aquaRect, corners, 1f, GradientDirection.FromTop, 35);
            }
        }
    }

    /**
     * Delegates to this thread's FillCircleDrawer. When drawAqua is set, the highlight has alpha
     * 35.
     */
    public static void fillCircleWith(Canvas canvas, Point center, float radius, int fromColor, int toColor,
                                      GradientDirection direction, int borderColor, int borderWidth, int alpha, int innerBorderWidth, int innerBorderColor, boolean drawAqua){
        fillCircleDrawer.get().fillCircleWith(canvas, center, radius, fromColor, toColor, direction, borderColor, borderWidth, alpha, innerBorderWidth, innerBorderColor, drawAqua);
    }

    /**
     * Draws a filled circle with two borders. The circles are drawn over each other,
     * so with alpha-colors the overlapping parts blend. A negative alpha draws nothing.
     */
    public static void fillTwoBordersCircleWith(Canvas canvas, Point center, float radius, int gradTopColor, int gradBtmColor,
                                                GradientDirection gradDirection, int outerBorderColor, int outerBorderWidth,
                                                int innerBorderColor, int innerBorderWidth, int alpha) {
        if (alpha < 0) {
            return;
        }
        // Allocates a new Paint on every call instead of using a pooled drawer.
        Paint pnt = new Paint();
        pnt.setAntiAlias(true);
        pnt.setStyle(Paint.Style.FILL);
        // setAlpha after setColor replaces the colour's own alpha
        pnt.setColor(outerBorderColor);
        pnt.setAlpha(alpha);
        canvas.drawCircle(center.x, center.y, radius, pnt);
        pnt.setColor(innerBorderColor);
        pnt.setAlpha(alpha);
        canvas.drawCircle(center.x, center.y, radius - outerBorderWidth, pnt);

        float innerRadius = radius - outerBorderWidth - innerBorderWidth;
        // Unlike FillCircleDrawer, this gradient box spans only the innermost disc, so the whole
        // colour range shows inside it.
        pnt.setShader(getLinearGradient(gradDirection, new RectF(center.x - innerRadius, center.y - innerRadius, center.x + innerRadius, center.y + innerRadius), new int[] {gradTopColor, gradBtmColor}, new float[] {0, 1}));
        pnt.setAlpha(alpha);
        canvas.drawCircle(center.x, center.y, radius - outerBorderWidth - innerBorderWidth, pnt);
    }

    /**
     * Of the points where the line through a and b crosses the circle, stores in out the one
     * nearest to choosingPoint. found is false when the line misses the circle.
     */
    public static void getCircleLineIntersectionPoint(Point a, Point b, Point center, int radius, Point choosingPoint,
                                                      Point out, VRBoolean found) {
        // Putting a + t(b − a) into |p − c|² = r² gives a quadratic in t. Here pBy2 is half the
        // linear coefficient over lenSq, and disc is the scaled discriminant.
        double baX = b.x - a.x;
        double baY = b.y - a.y;
        double caX = center.x - a.x;
        double caY = center.y - a.y;
        double lenSq = baX * baX + baY * baY;
        double disc = -1;
        double pBy2 = 0;
        // When a equals b the length is zero and no line is defined. disc stays −1, so found is
        // set to false.
        if (lenSq > 0) {
            pBy2 = (baX * caX + baY * caY) / lenSq;
            disc = pBy2 * pBy2 - (caX * caX + caY * caY - (double) radius * radius) / lenSq;
        }
        // A negative discriminant means the line passes the circle without touching it.
        if (disc < 0) {
            found.setValue(false);
            return;
        }
        // the crossings lie at a + (b - a) * t
        double t1 = pBy2 + Math.sqrt(disc);
        double t2 = pBy2 - Math.sqrt(disc);
        // t is not limited to 0..1, so a point may lie beyond a or b. For a=(0,0), b=(10,0),
        // centre (5,0) and r=5: pBy2=0.5, disc=0.25, t1=1 and t2=0, which gives (10,0) and (0,0).
        double x1 = a.x + baX * t1, y1 = a.y + baY * t1;
        double x2 = a.x + baX * t2, y2 = a.y + baY * t2;
        double d1 = (x1 - choosingPoint.x) * (x1 - choosingPoint.x) + (y1 - choosingPoint.y) * (y1 - choosingPoint.y);
        double d2 = (x2 - choosingPoint.x) * (x2 - choosingPoint.x) + (y2 - choosingPoint.y) * (y2 - choosingPoint.y);
        // Compares squared distances, which avoids a sqrt. A tie, as with a tangent where disc is
        // 0, takes the t1 point.
        if (d1 <= d2) {
            out.set((int) Math.round(x1), (int) Math.round(y1));
        } else {
            out.set((int) Math.round(x2), (int) Math.round(y2));
        }
        found.setValue(true);
    }

    /**
     * Density-independent sizes, as ScreenUtils measures them.
     */
    public static int dp(float value) {
        return ScreenUtils.dp(value);
    }

    /**
     * Float version with no rounding to int, also taken from ScreenUtils.
     */
    public static float dpToPixelF(float value) {
        return ScreenUtils.dpF(value);
    }

    // The helpers below are the wear copy's (wearable.controls.Draw), which holds them in full.
    public static int dpToPixel(Resources res, float dp) {
        // Unlike dp, this needs a Resources to convert.
        return com.normetia.viewranger.wearable.controls.Draw.dpToPixel(res, dp);
    }

    public static String getHexRGB(int color) {
        return com.normetia.viewranger.wearable.controls.Draw.getHexRGB(color);
    }

    public static String getHexARGB(int color) {
        return com.normetia.viewranger.wearable.controls.Draw.getHexARGB(color);
    }

    public static int rgbColor(int r, int g, int b) {
        return com.normetia.viewranger.wearable.controls.Draw.rgbColor(r, g, b);
    }
}
