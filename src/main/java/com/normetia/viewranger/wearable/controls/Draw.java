/*
 * Static Android drawing helpers. They fill rounded rectangles and circles with a linear gradient,
 * a stretched image or a tiled bitmap, stroke stacked borders, and overlay a translucent white
 * "aqua" highlight. They also format and parse colors, convert between dp and pixels, and compute
 * angles around a centre point. The public fillRectWith, fillCircleWith and drawAquaInRect
 * overloads forward to per-thread drawer objects that keep their Paint, Path, Rect and array
 * scratch objects across calls. The rectangle filler builds one rounded path, then draws the
 * optional early borders, the background, the aqua highlight and the late borders, in that order.
 * Those reused arrays and objects hold data only for the duration of a single call.
 */
package com.normetia.viewranger.wearable.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.TextView;

import com.normetia.viewranger.wearable.utils.VRUtils;

/**
 * Holds only static members. Every piece of mutable drawing state lives in thread-local drawer
 * instances, so each thread works with its own scratch objects.
 */
public class Draw
{
    /**
     * Alpha, on the 0..255 scale, of the white highlight used by the shorter drawAquaInRect
     * overloads. 30 gives about 12% opacity. The circle filler passes 35 instead.
     */
    public static final int AQUA_EFFECT_WHITE_ALPHA = 30;

    /**
     * getLinearGradient and the circle fillers handle FromRight, FromLeft and FromBtmL_to_TopR
     * specially. Any other value, including FromTop and GradientDirection, gives a vertical
     * gradient from the top edge to the bottom edge. DrawAqua looks only at FromLeft and FromRight
     * and otherwise highlights the top half.
     */
    public static enum GradientDirection {FromTop, FromLeft, FromRight, GradientDirection, FromBtmL_to_TopR};

    /**
     * Each thread gets its own drawer instance, so the drawers can reuse their Paint, Path and Rect
     * objects between calls instead of allocating new ones every time.
     */

    private static ThreadLocal<FillRectDrawer> fillRectDrawer = new ThreadLocal<FillRectDrawer>() {
        // Runs once per thread, on that thread's first get(), so each thread lazily gets its own
        // drawer.
        @Override protected FillRectDrawer initialValue() {
            return new FillRectDrawer();
        }
    };
    /**
     * The start and end points lie on the rect edges. When both points share a y value, the
     * gradient changes only horizontally. MIRROR tiling matters only for pixels outside the rect.
     * colors and positions go straight to LinearGradient, which throws IllegalArgumentException
     * for fewer than two colors or for a non-null positions array of a different length.
     */
    public static LinearGradient getLinearGradient(GradientDirection dir, RectF drawRect, int[] colors, float[] positions) {
            LinearGradient lnrGrad;
        if (dir == GradientDirection.FromRight) {
            lnrGrad = new LinearGradient(
                            drawRect.right, drawRect.top,// start point
                            drawRect.left, drawRect.top,// end point
                            colors,
                            positions,
                            TileMode.MIRROR);
        } else if (dir == GradientDirection.FromLeft) {
            lnrGrad = new LinearGradient(
                            drawRect.left, drawRect.top,
                            drawRect.right, drawRect.top,
                            colors,
                            positions,
                            TileMode.MIRROR);
        } else if (dir == GradientDirection.FromBtmL_to_TopR) {
            lnrGrad = new LinearGradient(
                            drawRect.left, drawRect.bottom,
                            drawRect.right, drawRect.top,
                            colors,
                            positions,
                            TileMode.MIRROR);
        } else {
                lnrGrad = new LinearGradient(
                            drawRect.left, drawRect.top,
                            drawRect.left, drawRect.bottom,
                            colors,
                            positions,
                            TileMode.MIRROR);
        }
        return lnrGrad;
    }
    /**
     * Compares the four edges field by field. A null argument throws NullPointerException.
     */
    public static boolean rectsAreTheSame(Rect a, Rect b) {
        return  a.left == b.left &&
                a.top == b.top &&
                a.right == b.right &&
                a.bottom == b.bottom;
    }
    public static boolean rectsAreTheSame(RectF a, RectF b) {
        return  a.left == b.left &&
                a.top == b.top &&
                a.right == b.right &&
                a.bottom == b.bottom;
    }
    /**
     * Each int edge is widened to float before comparing. Rect(0,0,10,10) therefore matches
     * RectF(0f,0f,10f,10f) but not a RectF whose right edge is 10.5f.
     */
    public static boolean rectsAreTheSame(Rect a, RectF b) {
        return  a.left == b.left &&
                a.top == b.top &&
                a.right == b.right &&
                a.bottom == b.bottom;
    }
    /**
     * Draws a plain top-to-bottom gradient at full alpha with no images and no aqua. A single zero
     * border width is passed, and drawBorders treats that as "no border".
     */
    public static void fillRectWith(Canvas canvas, Rect bounds, VRCorners corners, int gradTopColor, int gradBtmColor) {
        fillRectWith(canvas, bounds, corners, gradTopColor, gradBtmColor, GradientDirection.FromTop,
                Color.BLACK, 0, false, false, null, null);
    }
    public static void fillRectWith(
            Canvas canvas,
            Rect bounds, VRCorners corners,
            int gradTopColor, int gradBtmColor, GradientDirection gradDirection,
            int borderColor, int borderWidth,
            boolean borderDrawBefore,
            boolean aquaEffect,
            Drawable backgrndImg, BitmapDrawable tileImg) {
        //default-alpha-value version of the function below:
        fillRectWith(canvas, bounds, corners, gradTopColor, gradBtmColor,
                gradDirection, borderColor, borderWidth, borderDrawBefore,
                aquaEffect, backgrndImg, tileImg, 255);
    }
    public static void fillRectWith(
            Canvas canvas,
            Rect bounds, VRCorners corners,
            int gradTopColor, int gradBtmColor, GradientDirection gradDirection,
            int borderColor, int borderWidth,
            boolean borderDrawBefore,
            boolean aquaEffect,
            Drawable backgrndImg, BitmapDrawable tileImg,
            int alpha) {
        fillRectDrawer.get().fillRectWith(
                canvas, bounds, corners,
                gradTopColor, gradBtmColor, gradDirection,
                borderColor, borderWidth, borderDrawBefore,
                aquaEffect, backgrndImg, tileImg, alpha);
    }
    /**
     * colors and colorPositions feed the gradient directly. borderColors and borderWidths pair up
     * by index, with entry 0 as the outermost border.
     */
    public static void fillRectWith(
            Canvas canvas,
            Rect bounds, VRCorners corners,
            int[] colors, float[] colorPositions, GradientDirection gradDirection,
            int[] borderColors, int[] borderWidths,
            boolean borderDrawBefore,
            boolean aquaEffect,
            Drawable backgrndImg, BitmapDrawable tileImg,
            int alpha) {
        fillRectDrawer.get().fillRectWith(
                canvas, bounds, corners,
                colors, colorPositions, gradDirection,
                borderColors, borderWidths, borderDrawBefore,
                aquaEffect, backgrndImg, tileImg, alpha);
    }
    /**
     * Returns true for any non-null Drawable that is not a BitmapDrawable. A BitmapDrawable also
     * needs a bitmap that exists and has not been recycled, because drawing a recycled bitmap
     * throws.
     */
    private static boolean canDrawDrawable(Drawable d) {
        boolean result = d != null;
        if (result) {
            if (result && d instanceof BitmapDrawable) {
                result = ((BitmapDrawable)d).getBitmap() != null;
                if (result) {
                    result = ! ((BitmapDrawable)d).getBitmap().isRecycled();
                }
            }
        }
        return result;
    }
    /**
     * The arrays and lazily created objects are overwritten on every call. Arrays handed on from
     * the scalar overload are therefore only meaningful until that call returns.
     */
    private static class FillRectDrawer {
        private RectF drawRect = null;
        private Path drawPath = null;
        private Paint linrGrPaint = null;
        private int[] standardColors = new int[] {0,0};
        private float[] standardPositions = new float[] {0, 1};
        private int[] standardBorderColors = new int[] {0};
        private int[] standardBorderWidths = new int[] {0};
        /**
         * Eight radii, an x/y pair per corner, in the order top-left, top-right, bottom-right,
         * bottom-left, as Path.addRoundRect expects.
         */
        private float[] cornersArr = new float[] {0,0,0,0, 0,0, 0,0};
        private RectF bRect = null;
        private Path bPath = null;
        private Paint bPaint = null;
        public void fillRectWith(
                Canvas canvas,
                Rect bounds, VRCorners corners,
                int gradTopColor, int gradBtmColor, GradientDirection gradDirection,
                int borderColor, int borderWidth,
                boolean borderDrawBefore,
                boolean aquaEffect,
                Drawable backgrndImg, BitmapDrawable tileImg,
                int alpha) {
            // Copies the scalar arguments into the reused one- and two-element arrays so the array
            // overload can run without allocating.
            standardColors[0] = gradTopColor;
            standardColors[1] = gradBtmColor;
            standardBorderColors[0] = borderColor;
            standardBorderWidths[0] = borderWidth;
            fillRectWith(
                    canvas, bounds, corners,
                    standardColors, standardPositions, gradDirection,
                    standardBorderColors, standardBorderWidths, borderDrawBefore,
                    aquaEffect, backgrndImg, tileImg, alpha);
        }
        public void fillRectWith(
                Canvas canvas,
                Rect bounds, VRCorners corners,
                int[] colors, float[] positions, GradientDirection gradDirection,
                int[] borderColors, int[] borderWidths,
                boolean borderDrawBefore,
                boolean aquaEffect,
                Drawable backgrndImg, BitmapDrawable tileImg,
                int alpha) {

            /* prepare to draw background */
            {
                if (drawRect == null) drawRect = new RectF();
                // Insets the shape by half of the first, outermost border width so that stroke,
                // centred on the path, stays inside bounds. For example, bounds 0..100 with width
                // 4 give 2..98, and the stroke covers 0..4. An empty widths array means no inset.
                float inset = 0;
                if (borderWidths.length > 0) {
                    inset = borderWidths[0] / 2f;
                }
                drawRect.set(
                        bounds.left + inset,
                        bounds.top + inset,
                        bounds.right - inset,
                        bounds.bottom - inset);

                // Each corner is circular, with the same x and y radius.
                cornersArr[0] = corners.topL;
                cornersArr[1] = corners.topL;
                cornersArr[2] = corners.topR;
                cornersArr[3] = corners.topR;
                cornersArr[4] = corners.btmR;
                cornersArr[5] = corners.btmR;
                cornersArr[6] = corners.btmL;
                cornersArr[7] = corners.btmL;

                if (drawPath == null) drawPath = new Path();
                // Clears the previous call's shape before the new rounded rect is added.
                drawPath.reset();
                drawPath.addRoundRect(drawRect, cornersArr, Path.Direction.CCW);
            }

            // When borders are drawn first, the background fill covers the inner half of the outer
            // stroke. When they are drawn last, the full stroke lies on top.
            if (borderDrawBefore) {
                drawBorders(canvas, drawRect, cornersArr, borderColors, borderWidths, alpha);
            }

            /* Draw background */
            if (backgrndImg == null && tileImg == null)//draw gradient BG
            {
                // The gradient is used only when both images are null. If backgrndImg is given but
                // has a missing or recycled bitmap, the tile is tried next. If nothing usable
                // remains, no background is drawn at all. A new shader is built on every call
                // because it depends on drawRect and the colors.
                LinearGradient lnrGrad = Draw.getLinearGradient(gradDirection, drawRect, colors, positions);
                if (linrGrPaint == null) {
                    linrGrPaint = new Paint();
                    linrGrPaint.setStyle(Style.FILL);
                    linrGrPaint.setAntiAlias(true);
                    linrGrPaint.setDither(true);
                }
                // Paint alpha scales the shader output. Alpha 128 draws every gradient color at
                // half of its own opacity.
                linrGrPaint.setAlpha(alpha);
                linrGrPaint.setShader(lnrGrad);
                canvas.drawPath(drawPath, linrGrPaint);
            }
            else if (backgrndImg != null && canDrawDrawable(backgrndImg))//if Background image is given - use it
            {
                // save and restore bracket the clip so it does not leak into later drawing on the
                // caller's canvas.
                canvas.save();

                boolean canClipPath = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {//API level 11 or higher
                    if (canvas.isHardwareAccelerated()) {
                        canClipPath = false;//clipping path is not supported for hardware accelerated
                    }
                }
                // clip drawing to bounds of the rectangle
                if (canClipPath) {
                    canvas.clipPath(drawPath);
                }
                // The image is sized to the outer bounds, not the inset drawRect, so it also lies
                // under the border. Where clipping was skipped, it keeps square corners. The
                // bounds and alpha set here stay on the caller's Drawable after the call.
                backgrndImg.setBounds(bounds);
                backgrndImg.setAlpha(alpha);
                backgrndImg.draw(canvas);

                canvas.restore();
            }
            else if (tileImg != null && canDrawDrawable(tileImg))//if Tile image is given - use it
            {
                canvas.save();

                boolean canClipPath = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {//API level 11 or higher
                    if (canvas.isHardwareAccelerated()) {
                        canClipPath = false;//clipping path is not supported for hardware accelerated
                    }
                }
                // clip drawing to bounds of the rectangle
                if (canClipPath) {
                    canvas.clipPath(drawPath);
                }
                tileImg.setBounds(bounds);
                // REPEAT tiles the bitmap at its own size across bounds instead of stretching it.
                // The tile mode also stays set on the caller's drawable.
                tileImg.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
                tileImg.setAlpha(alpha);
                tileImg.draw(canvas);

                canvas.restore();
            }

            if (aquaEffect) {
                // The highlight uses the inset rect, a 1 px margin, the top half and the default
                // alpha. It is drawn before the late borders so those borders sit over it.
                Draw.drawAquaInRect(canvas, drawRect, corners, 1f);
            }

            // draw borders
            if (!borderDrawBefore) {
                drawBorders(canvas, drawRect, cornersArr, borderColors, borderWidths, alpha);
            }
        }
        /**
         * Strokes borders from the last entry inward to entry 0, so outer borders paint over inner
         * ones where strokes overlap. Border i is inset by the sum of widths[1..i]/2 using integer
         * halves. For widths {4,2,2}, border 2 is inset 2 per side, border 1 by 1, and border 0
         * uses rect itself. An odd width such as 3 contributes only 1.
         */
        private void drawBorders(
                Canvas canvas, RectF rect, float[] cornersArr,
                int[] colors, int[] widths, int alpha) {
            // An empty widths array passes this test but then finds len 0 and draws nothing.
            if (widths.length != 1 || widths[0] != 0) {//1 border without width is not to be drawn - no border
                if (bRect == null) bRect = new RectF();
                if (bPath == null) bPath = new Path();
                if (bPaint == null) {
                    bPaint = new Paint();
                    bPaint.setStyle(Style.STROKE);
                    bPaint.setAntiAlias(true);
                }
                // Pairs colors with widths up to the shorter array. Extra entries in the longer
                // one are ignored.
                int len = Math.min(colors.length, widths.length);//widths.length == colors.length, just to be safe
                if (len != 0) {
                    bPaint.setAlpha(alpha);
                    for (int i = len-1; i>=0; i--) {
                        // Zero-width entries are skipped because Android draws stroke width 0 as a
                        // one-pixel hairline.
                        if (widths[i] != 0) {
                            bRect.set(rect);
                            for (int j = 1; j<=i; j++) {
                                bRect.inset(widths[j] / 2, widths[j] / 2);
                            }

                            bPaint.setStrokeWidth(widths[i]);
                            bPaint.setColor(colors[i]);//contour/border

                            bPath.reset();
                            bPath.addRoundRect(bRect, cornersArr, Path.Direction.CCW);
                            canvas.drawPath(bPath, bPaint);
                        }
                    }
                }
            }
        }
    }
// ********************** Aqua effect *****************************
    private static ThreadLocal<DrawAqua> aquaEffectDrawer = new ThreadLocal<DrawAqua>() {
        @Override protected DrawAqua initialValue() {
            return new DrawAqua();
        }
    };
    private static class DrawAqua {
        private RectF aquaRect = null;
        private Path drawPath = null;
        private Path aquaPath = null;
        private RectF r = null;
        private Paint linrGrPaint = null;
        /**
         * Highlight examples for r 0..100 x 0..40 with hsp 1. The default direction gives
         * (1,1,99,19), since 40 − 20 − 1 = 19. FromLeft gives a right edge of 100 − 1 − 50 = 49.
         * FromRight starts at 1 + 50 = 51.
         */
        public void drawAquaInRect(Canvas canvas, RectF inRect, VRCorners crn, float highlightSpace, GradientDirection gradientDir, int aqua_alpha) {
            if (r == null) r = new RectF();
            // Works on a scratch copy, so the caller's rect is only read.
            r.set(inRect);
            // Paired with the restore at the end so the clip below is removed before returning.
            canvas.save();

            float hsp = highlightSpace;
            if (aquaRect == null) aquaRect = new RectF();
            if (gradientDir == GradientDirection.FromLeft) {
                aquaRect.set(r.left+hsp, r.top+hsp, r.right-hsp-r.width()*0.5f, r.bottom-hsp);
            } else if (gradientDir == GradientDirection.FromRight) {
                aquaRect.set(r.left+hsp + r.width() * 0.5f, r.top+hsp, r.right-hsp, r.bottom-hsp);
            } else {
                aquaRect.set(r.left+hsp, r.top+hsp, r.right-hsp, r.bottom- r.height() * 0.5f-hsp);
            }
            // The bottom radii are three times the given ones. Both the clip shape and the
            // highlight shape use these radii.
            float[] cr = {
                    crn.topL,crn.topL, crn.topR,crn.topR,
                    crn.btmR*3,crn.btmR*3, crn.btmL*3,crn.btmL*3};
            if (drawPath == null) drawPath = new Path();
            drawPath.reset();
            drawPath.addRoundRect(r, cr, Path.Direction.CCW);
            {
                boolean canClipPath = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {//API level 11 or higher
                    if (canvas.isHardwareAccelerated()) {
                        canClipPath = false;//clipping path is not supported for hardware accelerated
                    }
                }
                // Without the clip, on hardware-accelerated canvases, only the highlight's own
                // rounded shape limits where it is drawn.
                if (canClipPath) {
                    canvas.clipPath(drawPath);
                }
            }

            if (aquaPath == null) aquaPath = new Path();
            aquaPath.reset();
            aquaPath.addRoundRect(aquaRect, cr, Path.Direction.CCW);

            if (linrGrPaint == null) {
                linrGrPaint = new Paint();
                linrGrPaint.setStyle(Style.FILL);
                linrGrPaint.setAntiAlias(true);
            }
            // Opaque-white RGB with the requested alpha. The default of 30 is roughly 12% white
            // over whatever lies below.
            linrGrPaint.setColor(Color.argb(aqua_alpha, 255, 255, 255));//"highlight"

            canvas.drawPath(aquaPath, linrGrPaint);

            canvas.restore();

        }
    }
    public static void drawAquaInRect(Canvas canvas, RectF r, VRCorners crn) {
        drawAquaInRect(canvas, r, crn, 1f, GradientDirection.FromTop, AQUA_EFFECT_WHITE_ALPHA);
    }
    public static void drawAquaInRect(Canvas canvas, RectF r, VRCorners crn, float highlightSpace) {
        drawAquaInRect(canvas, r, crn, highlightSpace, GradientDirection.FromTop, AQUA_EFFECT_WHITE_ALPHA);
    }
    /**
     * Draws a translucent white "highlight" over one half of the rect (the top half, or the left / right
     * half for FromLeft / FromRight), inset by highlightSpace and clipped to the rounded rect
     * where the canvas supports path clipping.
     * @param canvas
     * @param r
     * @param crn
     */
    public static void drawAquaInRect(Canvas canvas, RectF r, VRCorners crn, float highlightSpace, GradientDirection gradientDir, int aqua_alpha) {
        // Forwards to this thread's DrawAqua so its Path, RectF and Paint objects are reused.
        aquaEffectDrawer.get().drawAquaInRect(canvas, r, crn, highlightSpace, gradientDir, aqua_alpha);
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size, which the caller owns, drawn through a
     * zero-saturation color matrix. It returns null for a null img. If anything throws, including
     * OutOfMemoryError while allocating, it returns the original bitmap instead.
     */
    public static Bitmap grayImg(Resources res, BitmapDrawable img) {
        Bitmap bitmap = null;
        if (img == null) {
            bitmap = null;
        } else {
            try {
                bitmap = Bitmap.createBitmap(
                        img.getBitmap().getWidth(), img.getBitmap().getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bitmap);
                Paint p = new Paint();
                ColorMatrix cm = new ColorMatrix();
                // Zero saturation maps each pixel's RGB to a luminance-weighted gray and keeps the
                // pixel's alpha.
                cm.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
                p.setColorFilter(filter);

                c.drawBitmap(img.getBitmap(), 0, 0, p);
                return bitmap;
            } catch (Exception e) {
            } catch (Throwable e) {//also catches OutOfMemoryError
            }
            // on failure fall back to the original bitmap
            bitmap = img.getBitmap();
        }
        return bitmap;
    }
    /**
     * Drops the alpha byte and prints six uppercase hex digits with no prefix. For example,
     * 0x80FF8800 gives "FF8800".
     */
    public static String getHexRGB(int color) {
        String hex = String.format("%06X", 0xFFFFFF & color);
        return hex;
    }
    public static String getHexARGB(int color) {
        // The unsigned shift keeps alpha in 0..255. A signed shift would make it negative whenever
        // the top bit is set. For example, 0x80FF8800 yields "0x80FF8800".
        final int alpha = color >>> 24,
                red = color >> 16 & 0xff,
                green = color >> 8 & 0xff,
                blue = color & 0xff;
        return "0x" +
                String.format("%02X", alpha) +
                String.format("%02X", red) +
                String.format("%02X", green) +
                String.format("%02X", blue);
    }
    /**
     * Returns the color parsed with Long.decode, or opaque black for null.
     * @param cString like 0xFFC12345
     * @return  colorInt
     * @throws NumberFormatException
     */
    public static int colorFromARGB(String cString) throws NumberFormatException {
        int result = 0xFF000000;
        if(cString != null) {
            // Long.decode accepts "0x", "#" or leading-zero octal forms with an optional sign.
            // Narrowing to int keeps the low 32 bits, so "0xFFC12345", which is above
            // Integer.MAX_VALUE, becomes the negative int with those exact ARGB bits. Malformed
            // text throws NumberFormatException.
            result = (int)(long)Long.decode(cString);//this automatically should recognize the right format & the type
        }
        return result;
    }
    /**
     * An opaque gray with the same value in all three channels.
     */
    public static int rgbColor(int rgb) {
        return Color.rgb(rgb,rgb,rgb);
    }
    public static int rgbColor(int r, int g, int b) {
        return Color.rgb(r,g,b);
    }
    /**
     * Accepts exactly six hex digits with no prefix. For example, "00FF7F" gives r 0, g 255 and b
     * 127. Any other length, including "#RRGGBB", returns opaque black. So do null, which throws
     * inside the try, and non-hex text.
     */
    public static int rgbColorFromHex(String webColor) {
        int color = 0xFF000000;
        try {
            if (webColor.length() == 6)  {
                webColor = webColor.toUpperCase();
                final String redC = webColor.substring(0, 2);
                final String greenC = webColor.substring(2, 4);
                final String blueC = webColor.substring(4);
                int r = Integer.parseInt(redC, 16);
                int g = Integer.parseInt(greenC, 16);
                int b = Integer.parseInt(blueC, 16);
                color = rgbColor(r, g, b);
            }
        } catch (Exception e) {}
        return color;
    }
    /**
     * Same parsing with a caller-given alpha. On any rejected input the result is still opaque
     * black, whatever alpha was passed.
     */
    public static int rgbColorFromHex(String webColor, int alpha) {
        int color = 0xFF000000;
        try {
            if (webColor.length() == 6)  {
                webColor = webColor.toUpperCase();
                final String redC = webColor.substring(0, 2);
                final String greenC = webColor.substring(2, 4);
                final String blueC = webColor.substring(4);
                int r = Integer.parseInt(redC, 16);
                int g = Integer.parseInt(greenC, 16);
                int b = Integer.parseInt(blueC, 16);
                color = Color.argb(alpha, r, g, b);
            }
        } catch (Exception e) {}
        return color;
    }

    /**
     * Returns clr with its alpha replaced by alpha, clamped to the range 0..255.
     * @param clr
     * @param alpha
     * @return
     */
    public static int colorChageAlpha(int clr, int alpha) {
        // Out-of-range alpha is clamped first: 300 becomes 255 and −5 becomes 0.
        return Color.argb(
                Math.min(255, Math.max(alpha,0)),
                   Color.red(clr),
                 Color.green(clr),
                  Color.blue(clr)
                );
    }

    /**
     * Multiplies the HSV value by the factor and caps it at 1. A factor of 0.5 on value 0.8 gives
     * 0.4. A factor above 1 brightens up to full value. HSVToColor(float[]) returns an opaque
     * color, so the input's alpha is not kept. If anything throws, the original color is returned.
     */
    public static int getDarkerColor(int initial_color, float factor_01_0Darker) {
        try {
            float[] hsv = new float[3];
            int color = initial_color;//leaving the initial value of color
            Color.colorToHSV(color, hsv);
            hsv[2] *= factor_01_0Darker;
            hsv[2] = Math.min(hsv[2], 1f);
            initial_color = Color.HSVToColor(hsv);
        } catch (Exception e) {
        }
        return initial_color;
    }
    /**
     * Convert Dp to Pixel
     */
    public static int dpToPixel(Resources res, float dp){
        float density = res.getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds non-negative results to the nearest pixel. For
        // example, 3 dp at density 1.5 gives 4.5 and then 5.
        return (int) (dp*density + 0.5f);
    }
    public static float dpToPixelF(Resources res, float dp){
        float density = res.getDisplayMetrics().density;
        // The 0.5 is added but nothing is truncated, so the result is 0.5 above the exact product.
        // For example, 10 dp at density 2 gives 20.5.
        return dp*density + 0.5f;
    }
    public static int pixelToDp (Resources res, int pixels) {
        float density = res.getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest dp for non-negative input, e.g.
        // 21 px at density 2 gives 10.5 and so 11.
        return (int) (pixels/density + 0.5f);
    }
    /**
     * −1 marks "not yet measured".
     */
    private static int sDefault_Text_Size = -1;
    /**
     * Measures a fresh TextView's default text size in pixels once per process. Later calls return
     * that cached value whatever context they pass. If creating the TextView throws, the result
     * stays −1 and the next call tries again.
     */
    public static int getDefaultTextSize(Context c) {
        try {
            if (sDefault_Text_Size == -1) {
                TextView txtV = new TextView(c);
                sDefault_Text_Size = (int) txtV.getTextSize();
            }
        }catch (Exception e){}
        return sDefault_Text_Size;
    }

    // ==================    fillCircleWith  =========================================================
    private static ThreadLocal<FillCircleDrawer> fillCircleDrawer = new ThreadLocal<FillCircleDrawer>() {
        @Override protected FillCircleDrawer initialValue() {
            return new FillCircleDrawer();
        }
    };
    /**
     * Scratch objects for circle drawing, reused across calls on one thread. standardColors is
     * overwritten on every scalar-color call.
     */
    private static class FillCircleDrawer {
        private Rect back = null;
        private Path drawPath = null;
        private Paint brdrPnt = null;
        private Paint linrGrPaint = null;
        private int[] standardColors = new int[] {0,0};
        private float[] standardPositions = new float[] {0, 1};
        private RectF aquaRect = null;
        private VRCorners corners = null;
        public void fillCircleWith(
                Canvas canvas,
                Point center,
                float radius,
                int gradTopColor,
                int gradBtmColor,
                GradientDirection gradDirection,
                int borderColor,
                int borderWidth,
                int alpha) {
            // Draws no inner border and no aqua highlight.
            fillCircleWith(canvas, center, radius,
                    gradTopColor, gradBtmColor, gradDirection,
                    borderColor, borderWidth,
                    alpha, 0, 0, false);
        }
        public void fillCircleWith(
                Canvas canvas,
                Point center,
                float radius,
                int gradTopColor,
                int gradBtmColor,
                GradientDirection gradDirection,
                int borderColor,
                int borderWidth,
                int alpha,
                int innerBorderWidth,
                int innerBorderColor,
                boolean aquaEffect) {
            standardColors[0] = gradTopColor;
            standardColors[1] = gradBtmColor;
            // The float radius is truncated here, so 10.7 becomes 10.
            fillCircleWith(
                    canvas, center, (int)radius,
                    standardColors, standardPositions, gradDirection,
                    borderColor, borderWidth,
                    alpha, innerBorderWidth, innerBorderColor, aquaEffect);
        }
        /**
         * Draws up to three nested filled disks, each over the last: the outer border color at
         * radius, the inner border color at radius − borderWidth, and the gradient at radius −
         * borderWidth − innerBorderWidth. The visible rings are the parts the smaller disks leave
         * uncovered. For example, radius 20, border 2 and inner 3 give disks of 20, 18 and 15.
         */
        public void fillCircleWith(
                Canvas canvas,
                Point center,
                int radius,
                int[] colors,
                float[] positions,
                GradientDirection gradDirection,
                int borderColor,
                int borderWidth,
                int alpha,
                int innerBorderWidth,
                int innerBorderColor,
                boolean aquaEffect) {
            if (corners == null) corners = new VRCorners();
            if (back == null) {
                back = new Rect();//use 1 Rect instance for all long time activity of the Class
            }
            if (brdrPnt == null) {
                brdrPnt = new Paint();//use 1 Paint instance for all circles
            }
            if (drawPath == null) {
                drawPath = new Path();//use 1 Path instance for all circles
            }
            drawPath.reset();
            // This is the outer bounding square. The gradient spans it rather than the smaller
            // gradient disk, so with borders only the middle part of the color range shows.
            back.set(
                    center.x - radius,
                    center.y - radius,
                    center.x + radius,
                    center.y + radius);
            // Color is set before alpha, so the alpha parameter replaces the border color's own
            // alpha.
            if (borderWidth > 0) {
                //using Path
                drawPath.reset();
                drawPath.addCircle(center.x, center.y, radius, Path.Direction.CW);
                brdrPnt.setColor(borderColor);
                brdrPnt.setStyle(Style.FILL);
                brdrPnt.setAntiAlias(true);
                brdrPnt.setAlpha(alpha);
                canvas.drawPath(drawPath, brdrPnt);
            }
            if (innerBorderWidth > 0) {
                //using Path
                drawPath.reset();
                drawPath.addCircle(center.x, center.y, radius - borderWidth, Path.Direction.CW);
                brdrPnt.setColor(innerBorderColor);
                brdrPnt.setStyle(Style.FILL);
                brdrPnt.setAntiAlias(true);
                brdrPnt.setAlpha(alpha);
                canvas.drawPath(drawPath, brdrPnt);
            }
            //Using Path - permits to make any Path-borders
            {
                LinearGradient lnrGrad;
                if (gradDirection == GradientDirection.FromRight) {
                    lnrGrad = new LinearGradient(
                            back.right, back.top,// start point
                            back.left, back.top,// end point
                            colors,
                            positions,
                            TileMode.MIRROR);
                } else if (gradDirection == GradientDirection.FromLeft) {
                    lnrGrad = new LinearGradient(
                            back.left, back.top,
                            back.right, back.top,
                            colors,
                            positions,
                            TileMode.MIRROR);
                } else if (gradDirection == GradientDirection.FromBtmL_to_TopR) {
                    lnrGrad = new LinearGradient(
                            back.left, back.bottom,
                            back.right, back.top,
                            colors,
                            positions,
                            TileMode.MIRROR);
                } else {
                    lnrGrad = new LinearGradient(
                            back.left, back.top,
                            back.left, back.bottom,
                            colors,
                            positions,
                            TileMode.MIRROR);
                }
                if (linrGrPaint == null) {
                    linrGrPaint = new Paint();
                    linrGrPaint.setStyle(Style.FILL);
                    linrGrPaint.setAntiAlias(true);
                }
                // Paint alpha scales the shader output in the same way as in the rectangle filler.
                linrGrPaint.setAlpha(alpha);
                linrGrPaint.setShader(lnrGrad);
                drawPath.reset();
                drawPath.addCircle(center.x, center.y, radius - borderWidth - innerBorderWidth, Path.Direction.CW);
                canvas.drawPath(drawPath, linrGrPaint);
            }

            if (aquaEffect) {
                if (aquaRect  == null) {
                    aquaRect = new RectF();
                }
                if (corners  == null) {
                    corners = new VRCorners();
                }
                aquaRect.set(back.left, back.top, back.right, back.bottom);
                // Shrinks the square to the gradient disk's bounds. All corner radii are set to
                // half its side minus 1 so the rounded rect approximates that disk. For example,
                // radius 20 with insets 5 gives a 30 px square with corners of 14. The highlight
                // then covers the top half at alpha 35.
                int inset = borderWidth + innerBorderWidth;
                aquaRect.inset(inset,inset);
                corners.setAll((int)(aquaRect.width()/2f-1));
                Draw.drawAquaInRect(canvas, aquaRect, corners,
                        1f, Draw.GradientDirection.FromTop, 35);
            }
        }

    }
    public static void fillCircleWith(
            Canvas canvas,
            Point center,
            float radius,
            int gradTopColor,
            int gradBtmColor,
            GradientDirection gradDirection,
            int borderColor,
            int borderWidth,
            int alpha) {
        // Forwards to this thread's FillCircleDrawer.
        fillCircleDrawer.get().fillCircleWith(canvas, center, radius, gradTopColor, gradBtmColor, gradDirection, borderColor, borderWidth, alpha);
    }
    public static void fillCircleWith(
            Canvas canvas,
            Point center,
            float radius,
            int gradTopColor,
            int gradBtmColor,
            GradientDirection gradDirection,
            int borderColor,
            int borderWidth,
            int alpha,
            int innerBorderWidth,
            int innerBorderColor,
            boolean aquaEffect) {
        fillCircleDrawer.get().fillCircleWith(canvas, center, radius, gradTopColor, gradBtmColor, gradDirection, borderColor, borderWidth, alpha, innerBorderWidth, innerBorderColor, aquaEffect);
    }

    /**
     * Insets in by w on every side and stores the result in out; a negative w enlarges the rect.
     * @param in
     * @param out
     * @param w    - if positive - decreases the Rect, if negative - increases it
     */
    public static void getSmallerRect(Rect in, Rect out, int w) {
        // Each output edge reads only the matching input edge, so in and out may be the same Rect.
        // For example, (0,0,10,10) with w 2 becomes (2,2,8,8).
        out.left = in.left + w;
        out.right = in.right - w;
        out.top = in.top + w;
        out.bottom = in.bottom - w;
    }
    /**
     * Draws a filled circle with two borders. The circles are drawn over each other,
     * so with alpha-colors the overlapping parts blend.
     */
    public static void fillTwoBordersCircleWith(
            Canvas canvas,
            Point center,
            float radius,
            int gradTopColor,
            int gradBtmColor,
            GradientDirection gradDirection,
            int outerBorderColor,
            int outerBorderWidth,
            int innerBorderColor,
            int innerBorderWidth,
            int alpha) {
        // A negative alpha draws nothing. This method allocates its Paints and shader on every
        // call instead of using a thread-local drawer.
        if (alpha >= 0) {
            Paint pnt = new Paint();
            pnt.setAntiAlias(true);
            //outer border:
            pnt.setColor(outerBorderColor);
            pnt.setAlpha(alpha);
            pnt.setStyle(Paint.Style.FILL);
            canvas.drawCircle(center.x, center.y, radius, pnt);
            //inner border:
            pnt.setColor(innerBorderColor);
            pnt.setAlpha(alpha);
            canvas.drawCircle(center.x, center.y, radius - outerBorderWidth, pnt);
            //gradient:
            Rect back = canvas.getClipBounds();
            LinearGradient lnrGrad;
            if (gradDirection == GradientDirection.FromRight) {
                lnrGrad = new LinearGradient(
                        back.right, back.top,// start point
                        back.left, back.top,// end point
                        new int[] {gradTopColor, gradBtmColor},
                        new float[] {0,1},
                        TileMode.MIRROR);
            } else if (gradDirection == GradientDirection.FromLeft) {
                lnrGrad = new LinearGradient(
                        back.left, back.top,
                        back.right, back.top,
                        new int[] {gradTopColor, gradBtmColor},
                        new float[] {0,1},
                        TileMode.MIRROR);
            } else if (gradDirection == GradientDirection.FromBtmL_to_TopR) {
                lnrGrad = new LinearGradient(
                        back.left, back.bottom,
                        back.right, back.top,
                        new int[] {gradTopColor, gradBtmColor},
                        new float[] {0,1},
                        TileMode.MIRROR);
            } else {
                lnrGrad = new LinearGradient(
                        back.left, back.top,
                        back.left, back.bottom,
                        new int[] {gradTopColor, gradBtmColor},
                        new float[] {0,1},
                        TileMode.MIRROR);
            }
            Paint linrGrPaint = new Paint();
            linrGrPaint.setStyle(Style.FILL);
            linrGrPaint.setShader(lnrGrad);
            linrGrPaint.setAntiAlias(true);
            linrGrPaint.setAlpha(alpha);
            canvas.drawCircle(center.x, center.y, radius - outerBorderWidth - innerBorderWidth, linrGrPaint);
        }
    }

    /**
     * Measures the clockwise-on-screen angle from the circle's top point to p1. The chord from the
     * top point makes half the central angle with the horizontal tangent there, hence the
     * doubling. With radius R: p1 at the right gives atan2(R,R) = π/4, doubled to π/2. At the
     * bottom it gives π, and at the left 3π/2.
     */
    public static double angleRadiansFromCircleTop(Point center, Point p1) {
        double radius = VRUtils.getDistanceOfPoints(center, p1);
        // top point of the circle around center that passes through p1
        double p0x = center.x;
        double p0y = center.y - radius;
        double alphaRadians = 2d * Math.atan2(
                p1.y - p0y, p1.x - p0x);
        return alphaRadians;
    }

    /**
     * Positive Zero is - vertical, and counting counter-clockwise
     */
    public static double angleBetweenPoints(Point center, Point a, Point b) {
        // Returns the absolute difference in degrees, 0..360, without taking the shorter way
        // round. For example, 350 and 10 give 340.
        double angle1 = angleFromOriginCounterClockwise(center, a);
        double angle2 = angleFromOriginCounterClockwise(center, b);

        return Math.abs(angle1-angle2);
    }

    /**
     * atan2(x, y) measures from straight down on screen (+y) toward +x. Below the centre gives 0,
     * right gives 90, above gives 180, and left gives −90, which is raised to 270. Negative xDiff
     * shifts the (−180, 0) results into (180, 360). A point equal to the centre gives 0.
     */
    public static double angleFromOriginCounterClockwise(Point center, Point a) {
        //Counter clockwise angle:
        float xDiff = a.x-center.x;
        float yDiff = a.y-center.y;
        double degrees = Math.toDegrees(Math.atan2( xDiff  , yDiff ));

        if( xDiff  <0) {
            degrees = degrees + 360;
        }
        return degrees;
    }
}
