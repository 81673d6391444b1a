/*
 * Builds an empty-list placeholder: a card centred in this layout, holding a rounded bubble whose
 * content depends on the type passed in. Type 4 shows a "no POI" heading plus a bullet row with an
 * icon, a create title and a description, and type 12 shows the same structure with buddy texts
 * and a black-tinted icon; any other type hides the whole view. For types 4 and 12, onDraw paints
 * an arrow bitmap near the card's top right and a green curved connector from the card's top
 * centre up to it. setPadding adjusts the bubble's side margins and is also used during
 * construction.
 */
package com.normetia.viewranger.android.organizer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normetia.viewranger.VROrganizerUtils;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.controls.VROneStateDrawable;
import com.normetia.viewranger.android.settings.Style;
import com.normetia.viewranger.ui.utils.ScreenUtils;

public class EmptyView extends RelativeLayout {

	/**
	 * Shared by every onDraw call; its antialias, filter, style and width are set again on each
	 * draw.
	 */
	Paint paint = new Paint();

	/**
	 * Outer vertical card; its bounds give the connector and arrow positions in onDraw.
	 */
	LinearLayout mainView;

	/**
	 * Supplies the icon bitmaps and the arrow bitmap drawn in onDraw.
	 */
	VRBitmapCache bitmapCache;

	Context context;

	private LinearLayout bubbleView;

	/**
	 * The type argument selects the content; only 4 and 12 build anything.
	 */
	@SuppressWarnings("deprecation")
	public EmptyView(Context context, VRBitmapCache bckgDrawerProvider, int type) {
		super(context);
		this.context = context;
		bitmapCache = bckgDrawerProvider;
		mainView = new LinearLayout(context);
		mainView.setOrientation(LinearLayout.VERTICAL);
		mainView.setPadding(ScreenUtils.dp(10), ScreenUtils.dp(10), ScreenUtils.dp(10), ScreenUtils.dp(10));
		addView(mainView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// addView(view, w, h) creates params of this RelativeLayout's type, so the cast holds and
		// CENTER_IN_PARENT can be added to centre the card.
		LayoutParams params1 = (LayoutParams) mainView.getLayoutParams();
		params1.setMargins(ScreenUtils.dp(10), ScreenUtils.dp(10), ScreenUtils.dp(10), ScreenUtils.dp(10));
		params1.addRule(CENTER_IN_PARENT);
		mainView.setLayoutParams(params1);
		bubbleView = new LinearLayout(context);
		mainView.addView(bubbleView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		bubbleView.setPadding(10, 10, 10, 10);
		bubbleView.setBackgroundColor(Color.GREEN);
		bubbleView.setOrientation(LinearLayout.VERTICAL);
		// Calls the one-argument setPadding below, which casts bubbleView's params to
		// LinearLayout.LayoutParams, so it must run after bubbleView is added to the LinearLayout
		// mainView.
		setPadding(VROrganizerUtils.getPadding(context));
		// Rounded background for the bubble: 10dp top and bottom corners, a 1dp border and a
		// zero-width bottom line.
		VROneStateDrawable normal = new VROneStateDrawable();
		normal.getColors().set(Style.itemBackColor());
		normal.setBorderWidth(ScreenUtils.dp(1));
		normal.setView(bubbleView);
		normal.setBottomLinePaddingLR(ScreenUtils.dp(12));
		normal.setBottomLineColor(Style.itemSplitterColor());
		normal.getCorners().setTopBtm(ScreenUtils.dp(10), ScreenUtils.dp(10));
		normal.setBottomLineWidth(0);
		bubbleView.setBackgroundDrawable(normal);


		if (type == 4) {
			// ViewGroups skip onDraw by default; clearing this flag lets the connector and arrow
			// be painted.
			setWillNotDraw(false);
			TextView textView = new TextView(context);
			textView.setTextSize(15);
			textView.setTextColor(getResources().getColor(R.color.colorPrimaryGreen));
			textView.setGravity(Gravity.CENTER);
			textView.setSingleLine(true);
			textView.setText(getResources().getString(R.string.POI_none));
			textView.setEllipsize(TextUtils.TruncateAt.END);
			textView.setTypeface(Typeface.DEFAULT_BOLD);
			bubbleView.addView(textView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Horizontal row: an 8dp dot, a 32dp icon and a bold title, indented 10dp and pushed
			// 20dp below the heading.
			LinearLayout imageTextView = new LinearLayout(context);
			imageTextView.setOrientation(LinearLayout.HORIZONTAL);
			imageTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			imageTextView.setPadding(ScreenUtils.dp(10), ScreenUtils.dp(20), 0, 0);
			bubbleView.addView(imageTextView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			VRImageView imageView = new VRImageView(context);
			imageTextView.addView(imageView, ScreenUtils.dp(8), ScreenUtils.dp(8));
			imageView.setImage(R.drawable.circle_black, bckgDrawerProvider);
			imageView = new VRImageView(context);
			imageTextView.addView(imageView, ScreenUtils.dp(32), ScreenUtils.dp(32));
			((LinearLayout.LayoutParams) imageView.getLayoutParams()).setMargins(ScreenUtils.dp(3), 0, 0, 0);
			imageView.setImage(R.drawable.ic_new_poi, bckgDrawerProvider);
			textView = new TextView(context);
			textView.setTextSize(15);
			textView.setTextColor(Style.itemNameColor());
			textView.setGravity(Gravity.CENTER);
			textView.setSingleLine(true);
			textView.setText(getResources().getString(R.string.POI_create_title));
			textView.setEllipsize(TextUtils.TruncateAt.END);
			textView.setTypeface(Typeface.DEFAULT_BOLD);
			imageTextView.addView(textView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			((LinearLayout.LayoutParams) imageTextView.getLayoutParams()).setMargins(ScreenUtils.dp(3),0, 0, 0);
			// The description is not single-line, so it wraps under the row, indented 10dp to line
			// up with it.
			textView = new TextView(context);
			textView.setTextSize(15);
			textView.setTextColor(Style.itemNameColor());
			textView.setGravity(Gravity.LEFT);
			textView.setText(getResources().getString(R.string.POI_create_desc));
			textView.setTypeface(Typeface.DEFAULT);
			textView.setPadding(ScreenUtils.dp(10),0,0,0);
			bubbleView.addView(textView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		} else if (type == 12) {
			// Same layout as type 4 so onDraw has a card to connect to; only the texts, icon and
			// tint differ.
			setWillNotDraw(false);
			TextView textView = new TextView(context);
			textView.setTextSize(15);
			textView.setTextColor(getResources().getColor(R.color.colorPrimaryGreen));
			textView.setGravity(Gravity.CENTER);
			textView.setSingleLine(true);
			textView.setText(getResources().getString(R.string.BuddyBeacon_noBuddiesFound));
			textView.setEllipsize(TextUtils.TruncateAt.END);
			textView.setTypeface(Typeface.DEFAULT_BOLD);
			bubbleView.addView(textView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			LinearLayout imageTextView = new LinearLayout(context);
			imageTextView.setOrientation(LinearLayout.HORIZONTAL);
			imageTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			imageTextView.setPadding(ScreenUtils.dp(10), ScreenUtils.dp(20), 0, 0);
			bubbleView.addView(imageTextView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			VRImageView imageView = new VRImageView(context);
			imageTextView.addView(imageView, ScreenUtils.dp(8), ScreenUtils.dp(8));
			imageView.setImage(R.drawable.circle_black, bckgDrawerProvider);
			imageView = new VRImageView(context);
			imageTextView.addView(imageView, ScreenUtils.dp(32), ScreenUtils.dp(32));
			((LinearLayout.LayoutParams) imageView.getLayoutParams()).setMargins(ScreenUtils.dp(3), 0, 0, 0);
			imageView.setImage(R.drawable.ic_action_add_person, bckgDrawerProvider);
			// Tints the add-person icon black.
			imageView.setOverlayColorStandard(Color.BLACK);
			textView = new TextView(context);
			textView.setTextSize(15);
			textView.setTextColor(Style.itemNameColor());
			textView.setGravity(Gravity.CENTER);
			textView.setSingleLine(true);
			textView.setText(getResources().getString(R.string.BuddyBeacon_addBuddy));
			textView.setEllipsize(TextUtils.TruncateAt.END);
			textView.setTypeface(Typeface.DEFAULT_BOLD);
			imageTextView.addView(textView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			((LinearLayout.LayoutParams) textView.getLayoutParams()).setMargins(ScreenUtils.dp(3), 0, 0, 0);
			textView = new TextView(context);
			textView.setTextSize(15);
			textView.setTextColor(Style.itemNameColor());
			textView.setGravity(Gravity.LEFT);
			textView.setText(getResources().getString(R.string.BuddyBeacon_trackFriends));
			textView.setTypeface(Typeface.DEFAULT);
			textView.setPadding(ScreenUtils.dp(10),0,0,0);
			bubbleView.addView(textView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		} else {
			// Hidden, so neither the card nor the connector appears for other types.
			setVisibility(View.GONE);
		}
	}

	// Draws a curved connector from the bubble up to the arrow icon near the top right
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Point firstPoint = new Point();
		Point secondPoint = new Point();

		// Start point: half of mainView's width, 10px above its top; end point: 64dp left of
		// mainView's right edge and 37dp down, the bottom centre of the arrow rectangle set below.
		firstPoint.set((mainView.getRight() - mainView.getLeft()) / 2, mainView.getTop() - 10);
		secondPoint.set(mainView.getRight() - ScreenUtils.dp(64), ScreenUtils.dp(37));

		// If the horizontal gap is at least the vertical gap, the radius is half the vertical gap;
		// otherwise it is half the horizontal gap and the leftover height goes into remain.
		// Example: start (200,300), end (500,100) gives dx 300 ≥ dy 200, radius 100, remain 0.
		boolean strightLine = secondPoint.x - firstPoint.x >= firstPoint.y - secondPoint.y;
		int radius;
		int remain = 0;
		if (strightLine) {
			radius = (firstPoint.y - secondPoint.y) / 2;
		} else {
			radius = (secondPoint.x - firstPoint.x) / 2;
		}

		if (!strightLine) {
			// Example: dx 200, dy 300 gives radius 100 and remain 300 - 200 = 100, split as 50px
			// of straight vertical line at each end.
			remain = (firstPoint.y - secondPoint.y) - radius * 2;
		}

		paint.setAntiAlias(true);
		// The SRC_ATOP filter recolours everything drawn with this paint, so both the arrow bitmap
		// and the strokes come out in the primary green.
		paint.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_ATOP));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(ScreenUtils.dp(3));

		RectF rectF = new RectF();
		RectF firstRect = new RectF();
		RectF secondRect = new RectF();
		// Arrow box 32dp square, 80dp to 48dp left of mainView's right edge and 5dp to 37dp from
		// the top.
		rectF.set(mainView.getRight() - ScreenUtils.dp(80), ScreenUtils.dp(5), mainView.getRight() - ScreenUtils.dp(48), ScreenUtils.dp(37));
		firstRect.set(firstPoint.x , firstPoint.y - radius - remain/2, firstPoint.x + radius * 2, firstPoint.y + radius - remain/2);
		secondRect.set(secondPoint.x - radius * 2, secondPoint.y - radius + remain/2, secondPoint.x, secondPoint.y + radius + remain/2);
		// May return null; the arrow is then skipped while the connector is still drawn.
		Bitmap bitmap = bitmapCache.getBitmapOnSameThread(context, R.drawable.arrow);

		if (bitmap != null) {
			canvas.drawBitmap(bitmap, null, rectF, paint);
		}
		// Sweeping 90 degrees from 180 traces the first box from its left point to its top; from 0
		// it traces the second box from its right point to its bottom.
		canvas.drawArc(firstRect, 180, 90, false, paint);
		canvas.drawArc(secondRect, 0, 90, false, paint);

		if (remain > 0) {
			canvas.drawLine(firstPoint.x, firstPoint.y, firstPoint.x, firstPoint.y - remain/2, paint);
			canvas.drawLine(secondPoint.x, secondPoint.y, secondPoint.x, secondPoint.y + remain/2, paint);
		} else {
			// With remain 0 this joins the first arc's top to the second arc's bottom. In the
			// example, firstRect (200,200,400,400) ends at (300,200) and secondRect
			// (300,0,500,200) ends at (400,200), giving a 100px horizontal segment.
			canvas.drawLine(firstPoint.x + radius, firstPoint.y - radius - remain/2, secondPoint.x - radius, secondPoint.y + radius + remain/2, paint);
		}
		
	}

	/**
	 * Takes a dp value, converts it, and applies it as bubbleView's left and right margins; the
	 * vertical margins are reset to 0.
	 */
	@SuppressLint("InlinedApi")
	public void setPadding(int padding) {
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) bubbleView.getLayoutParams();
		p.setMargins(ScreenUtils.dp(padding), 0, ScreenUtils.dp(padding), 0);
		bubbleView.setLayoutParams(p);
	}
}
