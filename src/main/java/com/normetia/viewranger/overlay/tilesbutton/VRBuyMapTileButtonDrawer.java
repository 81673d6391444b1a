/*
 * Draws the circular "buy map tile" button over the map: it sizes it from the button's on-screen
 * extent and nudges it away from the screen edges. It then records the final map-space rectangle
 * back on the button and blits a cached bitmap. The draw method converts map coordinates to
 * display pixels, picks a size and position, and reuses or renders the tile bitmap. The drawTile
 * helpers paint the bitmap; which helper runs depends on the button state and on whether the size
 * counts as small. All helpers share one Paint, so each sets colour, style, size and typeface
 * before drawing.
 */
package com.normetia.viewranger.overlay.tilesbutton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import androidx.collection.LruCache;

import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.overlay.VRAndroidObjectDrawer;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.VRMapViewState;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRObjectDrawer;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import java.text.DecimalFormat;

public class VRBuyMapTileButtonDrawer {

    /**
     * Shared by every drawer instance and limited to five entries; bitmaps are keyed by
     * getBitmapCacheId, so drawers whose buttons have identical state, size, price and layer reuse
     * one bitmap.
     */
    private static LruCache<String, Bitmap> sCachedBitmap = new LruCache<>(5);

    private VRBuyMapTileButton mButton;
    /**
     * The top half uses the app's primary dark green resource; the other colours are fixed ARGB
     * literals.
     */
    private int mTopBgColor = VRApplication.getAppContext().getResources().getColor(R.color.colorPrimaryDarkGreen);
    private int mBottomBgColor = 0xFFDEDEDD;
    private int mTopTextColor = 0xFFFAF9F8;
    private int mBottomTextColor = 0xFF616161;

    /**
     * Rotation in degrees applied by the tile painters around the bitmap's bottom-right corner; at
     * 0 it has no effect.
     */
    private int mRotation = 0;

    private Bitmap mDownloadIcon;
    /**
     * One Paint is reused for every shape and text run, so colour, style, size and typeface carry
     * over between calls unless reset.
     */
    private Paint mPaint = new Paint();


    public VRBuyMapTileButtonDrawer(VRBuyMapTileButton buyMapTileButton) {
        mButton = buyMapTileButton;
        // The download icon is decoded once per drawer and later scaled into small BUY_ME and
        // OWNED tiles.
        mDownloadIcon = BitmapFactory.decodeResource(VRApplication.getAppContext().getResources(), R.drawable.ic_get_app_white);

        // Anti-aliasing is on only when one dp is under 1.8 pixels, i.e. on lower-density screens.
        if (ScreenUtils.dp(1) < 1.8) {
            mPaint.setAntiAlias(true);
        } else {
            mPaint.setAntiAlias(false);
        }
    }



    public void draw(VRObjectDrawer drawer, VRMapViewState mapViewState, VRRectangle displayRect, VRBaseObject object) {
        if (mButton.getState() == VRBuyMapTileButton.STATE.INVISIBLE) {
            return;
        }

        VRMapView mapView = VRMapView.getVRMapView();
        if (mapView == null) {
            return;
        }

        // A press is detected by comparing this drawer with the object passed in; the result feeds
        // the cache key and the big tile painter.
        boolean isPressed = this.equals(object);
        VRRectangle mapRect = mButton.getPositionOriginal();

        android.graphics.Canvas canvas = ((VRAndroidObjectDrawer)drawer).getCanvas();


        // The button's map rectangle is projected to display pixels via its centre and two
        // opposite corners; abs() keeps the sizes positive whatever the axis directions.
        VRIntegerPoint centerPoint = new VRIntegerPoint(mapRect.getCenterPoint());
        mapViewState.mapToDisplay(centerPoint);

        VRIntegerPoint leftPoint = new VRIntegerPoint(mapRect.left, mapRect.top);
        mapViewState.mapToDisplay(leftPoint);
        VRIntegerPoint rightPoint = new VRIntegerPoint(mapRect.right, mapRect.bottom);
        mapViewState.mapToDisplay(rightPoint);

        int displayedRectWidth = Math.abs(rightPoint.x - leftPoint.x);
        int displayedRectHeight = Math.abs(rightPoint.y - leftPoint.y);

        int maxWidth = ScreenUtils.dp(160);
        int minWidth = ScreenUtils.dp(50);
        // The size is 60% of the shorter displayed side minus 5 px, capped at 160 dp, then made
        // even so halving for the centre is exact. Example: 400x300 px at 2x density gives
        // 300*0.6-5 = 175, under the 320 cap, then 174.
        int size = Math.min((int)(Math.min(displayedRectWidth, displayedRectHeight) * 0.6) - 5, maxWidth);
        if ((size % 2) != 0) {
            size -= 1;
        }

        int bitmapWidth = size;
        int bitmapHeight = size;

        // A zero or negative size (tile too small on screen) draws nothing and leaves the
        // corrected rectangle unchanged.
        if (bitmapWidth <= 0 || bitmapHeight <= 0) {
            return;
        }


        VRIntegerPoint drawCenter = new VRIntegerPoint(centerPoint);

        boolean hasMapAbove = false;

        // The layer counts as "above" when the current scale times 1000 exceeds the layer's scale;
        // this allows edge nudging even with no neighbour in a given direction.
        if (mButton.getMapLayer() != null && mapView.getMapController().getCurrentScale() * 1000 > mButton.getMapLayer().getScale()) {
            hasMapAbove = true;
        }

        // Edge nudging runs only with map autorotate off and a large tile. Margins are 25 dp, plus
        // 48 dp at the top and 45 dp at the bottom.
        if (UserSettings.getInstance().getMapAutorotate() == 0 && ! isTileSmall(bitmapWidth)) {

            int dist = ScreenUtils.dp(25);
            // Each shift moves the bitmap inside the margin but no further than the displayed rect
            // minus the margin allows. Example at 2x density: centre x 50, width 174, dist 50
            // gives left -37; the shift is min(87, (400-174)/2-50 = 63) = 63, so the centre
            // becomes 113.
            if (drawCenter.x - (bitmapWidth / 2) < dist && (mButton.hasMapTo(VRBuyMapTileButton.Direction.RIGHT) || hasMapAbove)) {
                drawCenter.x += Math.min(-(drawCenter.x - (bitmapWidth / 2) - dist), (displayedRectWidth - bitmapWidth) / 2 - dist);
            }

            if (drawCenter.y - (bitmapHeight / 2) < dist + ScreenUtils.dp(48) && (mButton.hasMapTo(VRBuyMapTileButton.Direction.BOTTOM) || hasMapAbove)) {
                drawCenter.y += Math.min(-(drawCenter.y - (bitmapHeight / 2) - (dist + ScreenUtils.dp(48))), (displayedRectHeight- bitmapHeight) / 2 - dist );
            }

            if (drawCenter.x + (bitmapWidth / 2) > canvas.getWidth() - dist && (mButton.hasMapTo(VRBuyMapTileButton.Direction.LEFT) || hasMapAbove)) {
                drawCenter.x -= Math.min(drawCenter.x + (bitmapWidth / 2) - canvas.getWidth() + dist, (displayedRectWidth - bitmapWidth) / 2 - dist);
            }

            if (drawCenter.y + (bitmapHeight / 2) > (canvas.getHeight() - (dist + ScreenUtils.dp(45))) && (mButton.hasMapTo(VRBuyMapTileButton.Direction.TOP) || hasMapAbove)) {
                drawCenter.y -= Math.min(drawCenter.y + (bitmapHeight / 2) - canvas.getHeight() + (dist + ScreenUtils.dp(45)), (displayedRectHeight - bitmapHeight) / 2 - dist);
            }
        }


        // The final bitmap corners, bottom-left and top-right in display space, are converted back
        // to map coordinates. The button keeps this rectangle, which can differ from its original
        // position after nudging.
        VRIntegerPoint correctedLeft = new VRIntegerPoint(  drawCenter.x - (bitmapWidth / 2), drawCenter.y + (bitmapHeight / 2));
        mapViewState.displayToMap(correctedLeft, false);

        VRIntegerPoint correctedRight = new VRIntegerPoint( drawCenter.x + (bitmapWidth / 2), drawCenter.y - (bitmapHeight / 2));
        mapViewState.displayToMap(correctedRight, false);

        VRRectangle correctedRect = new VRRectangle(correctedLeft, correctedRight);
        // The rectangle is set only when its string form changes, so a redraw with the same result
        // does not update the button.
        if (!mButton.getCorrectedRect().toString().equals(correctedRect.toString())) {
            mButton.setCorrectedRect(correctedRect);
        }

        // Every value that affects the painted pixels is in the key, so any change of state,
        // progress, price or credit renders a fresh bitmap.
        String id = getBitmapCacheId(isPressed, bitmapWidth, bitmapHeight);
        Bitmap bitmap = sCachedBitmap.get(id);

        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(bitmap);
            drawTile(bitmapCanvas, bitmapWidth, bitmapHeight, isPressed);
            sCachedBitmap.put(id, bitmap);
        }

        // Rotating the canvas by the negative map angle around the tile centre keeps the button
        // upright over a rotated map. save and restore confine this rotation to this blit.
        canvas.save();
        if (mapViewState.getRotationAngle() != 0f) {
            canvas.rotate(-mapViewState.getRotationAngle(), drawCenter.x, drawCenter.y);
        }

        canvas.drawBitmap(bitmap, drawCenter.x - (bitmapWidth / 2), drawCenter.y - (bitmapHeight / 2), null);

        canvas.restore();
    }

    /**
     * Downloading takes priority over the small/large split; other states choose by size alone
     * (100 dp or less is small).
     */
    private void drawTile(Canvas canvas, int width, int height, boolean isPressed) {
        boolean isSmall = isTileSmall(width);

        if (mButton.getState() == VRBuyMapTileButton.STATE.DOWNLOADING) {
            if (!isSmall) {
                drawBigDownloading(canvas, width, height);
            } else {
                drawSmallDownloading(canvas, width, height);
            }

            return;
        }

        if (!isSmall) {
            drawBigTile(canvas, width, height, isPressed);
        } else {
            drawSmallTile(canvas, width, height);
        }
    }

    /**
     * Draws a full disc in the top colour, then the percentage and a cancel label centred at 45%
     * and 70% of the height.
     */
    private void drawSmallDownloading(Canvas canvas, int width, int height) {
        canvas.rotate(mRotation, width, height);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mTopBgColor);
        canvas.drawCircle(width / 2, height / 2, width / 2, mPaint);
        mPaint.setColor(mTopTextColor);

        String progress = mButton.getProgress() + "%";

        drawTextAt(canvas, width, height, progress, height * 0.3f, -12332f, 0.45f, width*0.95f, Typeface.BOLD);
        drawTextAt(canvas, width, height, getString(R.string.dialog_button_cancel), height*0.2f, -12332f, 0.7f, width*0.95f, Typeface.NORMAL);
        // Leaves the paint in the bottom text colour for the next user of the shared Paint.
        mPaint.setColor(mBottomTextColor);
    }

    private void drawBigDownloading(Canvas canvas, int width, int height) {
        canvas.rotate(mRotation, width, height);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mTopBgColor);
        canvas.drawCircle(width / 2, height / 2, width / 2, mPaint);
        mPaint.setColor(mTopTextColor);

        drawTextAt(canvas, width, height, getString(R.string.downloadDialog_downloading_title), height * 0.12f, -12332f, 0.36f, width*0.9f, Typeface.BOLD);

        float paddingSides = width * 0.08f;
        float rectRight = width * 0.92f;
        // Progress is a 0–100 percentage scaled to the bar's inner width, which spans 8% to 92% of
        // the tile. Example: width 200 and 25% gives 168*0.25 = 42 px of filled bar.
        float progressWidth = (rectRight - paddingSides) * mButton.getProgress() / 100f;

        RectF lineSmall = new RectF(paddingSides, height * 0.47f, rectRight, height * 0.53f);
        RectF lineBig = new RectF(lineSmall.left, lineSmall.top, progressWidth + lineSmall.left, lineSmall.bottom);

        drawTextAt(canvas, width, height, getString(R.string.dialog_button_cancel), height*0.12f, -12332f, 0.75f, width*0.95f, Typeface.NORMAL);
        mPaint.setColor(0xFF9DB577);
        // The darker full-length track is drawn first, then the lighter progress part on top.
        canvas.drawRect(lineSmall, mPaint);
        mPaint.setColor(0xFFF1FFEA);
        canvas.drawRect(lineBig, mPaint);

        mPaint.setColor(mBottomTextColor);
    }

    private void drawBigTile(Canvas canvas, int width, int height, boolean isPressed) {
        canvas.rotate(mRotation, width, height);

        mPaint.setStyle(Paint.Style.FILL);
        Path path = new Path();
        Path pathArc = new Path();
        // The first arc sweeps a full 360°, filling the whole disc in the top colour. The second,
        // 0–180°, is closed by its chord into the lower half-disc painted over it in the bottom
        // colour.
        path.addArc(new RectF(0, 0, width, height), 180, 360);
        pathArc.addArc(new RectF(0, 0, width, height), 0, 180);

        mPaint.setColor(mTopBgColor);
        canvas.drawPath(path, mPaint);

        mPaint.setColor(mBottomBgColor);
        canvas.drawPath(pathArc, mPaint);
        mPaint.setColor(mTopTextColor);

        // A trial label replaces the price. Otherwise the price is formatted with at most one
        // decimal, e.g. 2.50 gives "2.5" and 3.0 gives "3".
        String price = (mButton.getTrial() != null) ? mButton.getTrial() : new DecimalFormat("#.#").format(mButton.getPrice());
        String credits = new DecimalFormat("#.#").format(VRBuyMapTileButton.getCredit());
        String main = "";
        String small = "";
        String quotation = "";
        // The price line is narrower with a trial label (50% instead of 65% of the width), which
        // shrinks longer text more.
        float ratioRight = (mButton.getTrial() != null) ? 0.5f : 0.65f;

        switch (mButton.getState()) {
            case BUY_ME:
            case OWNED:
                main = getString(R.string.tile_purchase_overviewDownload_button);
                small = mButton.getMapLayer().getDesc();

                if (mButton.getState() == VRBuyMapTileButton.STATE.OWNED) {
                    quotation = getString(R.string.tile_purchase_owned);
                    price = "-";
                } else {
                    // The "%1$@" placeholder in the resource string is replaced with the formatted
                    // credit balance.
                    quotation = getString(R.string.tile_purchase_creditInfo).replace("%1$@", credits);
                }

                break;
            case NEED_CREDIT:
                // A non-positive balance is shown as "0" rather than formatted.
                String availableCredits = (VRBuyMapTileButton.getCredit() > 0) ? credits : "0";
                main = getString(R.string.tile_purchase_credits_button);
                small = getString(R.string.tile_purchase_credits_subtitle);
                quotation = getString(R.string.tile_purchase_creditInfo).replace("%1$@", "" +availableCredits);
                price = "";
                break;
            case ERROR_CHECKING:
                String error_msg = getString(R.string.error_networkUnreachable);
                // The error message is split at its first space into a bold headline and a
                // subtitle. For example "Network is unreachable" gives "Network" and "is
                // unreachable"; a single word leaves the subtitle empty.
                if (error_msg.contains(" ")) {
                    main = error_msg.substring(0, error_msg.indexOf(" "));
                    small = error_msg.substring(error_msg.indexOf(" ") + 1);
                } else {
                    main = error_msg;
                }
                price = "";
                break;
            case CHECKING_API:
            case WAITING_FOR_CHECK:
            case CHECKING_CREDITS:
                main = getString(R.string.tile_purchase_checking);
                price = "";
                break;
            case DOWNLOADING:
                main = getString(R.string.notification_downloading);
                small = String.valueOf(mButton.getProgress());
                price = "";
                break;
            default:
                price = "";
                break;
        }

        // The text rows sit at 26%, 42%, 65% and 88% of the height. The first two are in the top
        // text colour over the top half; the last two are in the bottom text colour over the lower
        // half.
        drawTextAt(canvas, width, height, main, height * 0.12f, -12332f, 0.26f, width*0.7f, Typeface.BOLD);
        drawTextAt(canvas, width, height, small, height * 0.1f, -12332f, 0.42f, width*0.85f, Typeface.NORMAL);

        mPaint.setColor(mBottomTextColor);
        drawTextAt(canvas, width, height, quotation, height * 0.12f, -12332f, 0.65f, width*0.9f, Typeface.NORMAL);
        drawTextAt(canvas, width, height, price, height * 0.2f, -12332f, 0.88f, width*ratioRight, Typeface.NORMAL);
    }

    private void drawSmallTile(Canvas canvas, int width, int height) {
        mPaint.setStyle(Paint.Style.FILL);
        Path path = new Path();
        Path pathArc = new Path();
        path.addArc(new RectF(0, 0, width, height), 180, 360);
        pathArc.addArc(new RectF(0, 0, width, height), 0, 180);

        mPaint.setColor(mTopBgColor);
        canvas.drawPath(path, mPaint);
        mPaint.setColor(mBottomBgColor);
        canvas.drawPath(pathArc, mPaint);
        mPaint.setColor(mTopTextColor);

        String price = (mButton.getTrial() != null) ? mButton.getTrial() : new DecimalFormat("#.#").format(mButton.getPrice());

        // With a trial label the price sits higher, at 75% instead of 85% of the height.
        float priceYRatio = (mButton.getTrial() != null) ? 0.75f : 0.85f;

        switch (mButton.getState()) {
            case BUY_ME:
            case OWNED:
                Rect downloadIconRect = new Rect(0, 0, mDownloadIcon.getWidth(), mDownloadIcon.getHeight());
                // The icon is scaled into the middle 60% of the width and the top half of the
                // height.
                RectF iconSizeRect = new RectF(width * 0.2f, 0, width * 0.8f, height * 0.5f);
                canvas.drawBitmap(mDownloadIcon, downloadIconRect, iconSizeRect, mPaint);
                price = (mButton.getState() == VRBuyMapTileButton.STATE.OWNED) ? "-" : price;
                mPaint.setColor(mBottomTextColor);
                drawTextAt(canvas, width, height, price, height*0.4f, -12332f, priceYRatio, width * 0.7f, Typeface.NORMAL);
                break;
            case NEED_CREDIT:
                // This is the only call with a fixed x: the "+" starts at 30% of the width instead
                // of being centred.
                drawTextAt(canvas, width, height, "+", height * 0.7f, 0.3f, 0.48f, width*0.9f, Typeface.NORMAL);
                mPaint.setColor(mBottomTextColor);
                drawTextAt(canvas, width, height, getString(R.string.DI_Credits), height*0.4f, -12332f, 0.75f, width*0.7f, Typeface.NORMAL);
                break;
            case ERROR_CHECKING:
                drawTextAt(canvas, width, height, getString(R.string.error_message), height*0.65f, -12332f, 0.4f, width*0.6f, Typeface.NORMAL);
                break;
            case CHECKING_API:
            case WAITING_FOR_CHECK:
            case CHECKING_CREDITS:
                mPaint.setColor(mBottomTextColor);
                drawTextAt(canvas, width, height, getString(R.string.tile_purchase_checking), height*0.4f, -12332f, 0.7f, width*0.75f, Typeface.NORMAL);
                break;
        }

    }

    /**
     * An x of -12332f centres the text using its measured bounds; any other x is a fraction of the
     * box width. y is always a fraction of the height and is used as the text baseline.
     */
    private void drawTextAt(Canvas canvas, int boxWidth, int boxHeight, String text, float fontSize, float x, float y, float boxPaddingWidth, int textStyle) {
        mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, textStyle));
        mPaint.setTextSize(getFittingFontSize(text, fontSize, boxPaddingWidth));

        Rect boundsRect = new Rect();
        mPaint.getTextBounds(text, 0 ,text.length(), boundsRect);

        canvas.drawText(text, (x == -12332f)? (boxWidth -  boundsRect.width()) / 2 : boxWidth * x, boxHeight * y, mPaint);
    }

    /**
     * Starting from the requested size, the size drops one unit at a time until the measured text
     * width is at most boxPaddingWidth. The paint is left at the returned size.
     */
    private float getFittingFontSize(String text, float initialTextSize, float boxPaddingWidth) {
        Rect bounds = new Rect();
        mPaint.setTextSize(initialTextSize);
        mPaint.getTextBounds(text, 0, text.length(), bounds);

        while (bounds.width() > boxPaddingWidth) {
            initialTextSize--;
            mPaint.setTextSize(initialTextSize);
            mPaint.getTextBounds(text, 0 ,text.length(), bounds);
        }

        return initialTextSize;
    }

    private boolean isTileSmall(int width) {
        return width <= ScreenUtils.dp(100);
    }

    private String getString(int resId) {
        Context context = VRApplication.getAppContext();
        return context.getString(resId);
    }

    /**
     * Builds a dash-separated key in a fixed order; a missing map layer is written as "null" so
     * the key stays well formed.
     */
    public String getBitmapCacheId(boolean isPressed, int bitmapWidth, int bitmapHeight) {
        String id = "";
        id += "static";
        id += isPressed;
        id += "-";
        id += bitmapWidth;
        id += "-";
        id += bitmapHeight;
        id += "-";
        id += mButton.getState();
        id += "-";
        id += mButton.getPrice();
        id += "-";
        id += VRBuyMapTileButton.getCredit();
        id += "-";
        id += mButton.getProgress();
        id += "-";
        id += mButton.getTrial();
        id += "-";
        id += (mButton.getMapLayer() == null) ? "null" : mButton.getMapLayer().getIntId();

        return id;
    }
}
