/*
 * Builds a panel that fills its area with a dimmed background and centers a padded frame holding a
 * vertical items column, which callers fill through getItemsPanel and getSplitter. The frame fades
 * in when the panel is attached. The items column gets a tiled texture that loads in the
 * background and is applied on the handler's thread. The panel's bitmap cache is cleared when the
 * view detaches. Clicks on the panel itself go to an optional background callback. RepeatListener,
 * EditNumberField and EditNameField are inner classes, so they are created through a panel
 * instance, and EditNumberField drives its plus and minus buttons with RepeatListener.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

import java.text.DecimalFormat;

// This class is a centered dialog panel with rounded corners
public class VRDialogPanel extends VRScrollableBase {

	/**
	 * Outer frame placed by initWith with center gravity; its 8dp padding keeps the boxes off the
	 * panel edges, and it is the view that fades in.
	 */
	private VRFrameLayout mBack;
	private VRLinearLayout mItems;
	/**
	 * Owned by this panel and handed to subclasses through getBitmapCache; it is emptied through
	 * clearAndRecycle in onDetachedFromWindow.
	 */
	private VRBitmapCache mBitmapCache = new VRBitmapCache();
	/**
	 * Read each time the panel's own click listener fires; null makes that click do nothing.
	 */
	private Runnable mOnBackgroundClicked = null;
	/**
	 * Created on the thread that builds the panel, so runnables posted from the cache's background
	 * callback run there.
	 */
	private Handler mHandler = new Handler();

	public VRDialogPanel(Context context) {
		super(context, LinearLayout.LayoutParams.WRAP_CONTENT);

		backgroundDimmed();

		int spaceFromScreen = ScreenUtils.dp(8);

		mBack = new VRFrameLayout(context);
		mBack.setPadding(spaceFromScreen, spaceFromScreen, spaceFromScreen, spaceFromScreen);
		initWith(mBack, Gravity.CENTER);

		// The column width is the smaller of dp(400) and 90% of the screen's minimum width; e.g.
		// if dp(400) is 1200 and the minimum width is 1080, the column is 972 wide.
		int itemsLayoutWidth = (int)Math.min(ScreenUtils.dp(400), MiscUtils.getScreenMinWidth(context) * 0.9);

		mItems = new VRLinearLayout(context);
		int pad = ScreenUtils.dp(8);
		mItems.setPadding(pad, pad, pad, pad);
		mItems.setOrientation(LinearLayout.VERTICAL);

		// The width computed above stays fixed, while the height grows with whatever is added to
		// the column.
		mBack.addView(mItems, itemsLayoutWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

		//set style:
		int cornerRadius = ScreenUtils.dp(3);

		// Frame and column each get a 2dp border and 3dp corners with different colour sets, so
		// the column is drawn as a second bordered box inside the frame.
		mBack.bg().borderWidth = ScreenUtils.dp(2);
		mBack.bg().colorsNormal().set(0xFF101010, 0xFF272727, 0xFF222222);
		mBack.bg().getCorners().setAll(cornerRadius);

		mItems.bg().borderWidth = ScreenUtils.dp(2);
		mItems.bg().colorsNormal().set(0xFF656565, 0xFF656565, 0xFF333333);
		mItems.bg().getCorners().setAll(cornerRadius);

		// The cache calls back on a background thread, so the assignment and invalidate are posted
		// to mHandler; a null bitmap leaves the column without texture.
		mBitmapCache.getBitmap(context, R.raw.p_grey, new VRBitmapCache.BitmapPromise() {
			@Override
			public void gotBitmapInBackground(final Bitmap bitmap) {
				if(bitmap != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mItems.bg().backgroundTiledImage = new BitmapDrawable(getResources(),
									bitmap);
							invalidate();
						}
					});
				}
			}
		});

		// The callback field is read at click time, so setOnBackgroundClicked takes effect
		// whenever it is called.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if(mOnBackgroundClicked != null) {
					mOnBackgroundClicked.run();
				}
			}
		});
	}

	/**
	 * Returns a new separator on each call; the caller must add it to a layout, e.g. the items
	 * panel.
	 */
	public VRSeparatorView getSplitter() {
		VRSeparatorView sep = new VRSeparatorView(getContext());
		sep.firstClr = 0xdd111111;
		sep.secondClr = 0xdd888888;
		return sep;
	}

	public LinearLayout getItemsPanel() {
		return mItems;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The texture request is made only in the constructor, so attaching the panel again does
		// not request it again.
		mBitmapCache.clearAndRecycle();
	}

	protected VRBitmapCache getBitmapCache() {
		return mBitmapCache;
	}

	public void backgroundDimmed() {
		setBackgroundColor(0x99000000);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Only the frame animates; the dim background on the panel itself appears at once.
		Animation anim = AnimationUtils.loadAnimation(VRApplication.getAppContext(), android.R.anim.fade_in);
		mBack.startAnimation(anim);
	}

	/**
	 * Pass null to make background clicks do nothing.
	 */
	public void setOnBackgroundClicked(Runnable onBackgroundClicked) {
		mOnBackgroundClicked = onBackgroundClicked;
    }

	/**
	 * A class, that can be used as a TouchListener on any view (e.g. a Button).
	 * It cyclically runs a clickListener, emulating keyboard-like behaviour. First
	 * click is fired immediately, next one after the initialInterval, and subsequent
	 * ones after the normalInterval.
     *
     * The VR version also emits click on touch and not only on release
	 * 
	 */
	public class RepeatListener implements View.OnTouchListener {
		
		/**
		 * Bound to the looper of the thread that creates the listener; every repeat is posted
		 * here.
		 */
		private Handler handler = new Handler();

		private int initialInterval;
		private final int normalInterval;
		private final View.OnClickListener clickListener;

		/**
		 * View from the latest ACTION_DOWN, passed to every repeated click.
		 */
		private View downView;
		
		/**
		 * Reposts itself before clicking, so with the 1500 and 120 ms values used below, clicks
		 * land at 0, 1500, 1620, 1740 ms and so on while the finger stays down. If it runs after
		 * release, it only removes itself.
		 */
		private Runnable handlerRunnable = new Runnable() {
			@Override
			public void run() {
				if(!isDown) {
					handler.removeCallbacks(handlerRunnable);
					return;
				}
				handler.postDelayed(this, normalInterval);
				clickListener.onClick(downView);
			}
		};

        /**
         * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL; the runnable checks it as
         * a second guard besides removeCallbacks.
         */
        private boolean isDown = false;

        /**
		 * @param initialInterval The interval after first click event
		 * @param normalInterval The interval after second and subsequent click events
		 * @param clickListener The OnClickListener, that will be called
		 * periodically
		 */
		public RepeatListener(int initialInterval, int normalInterval, View.OnClickListener clickListener) {
			if (clickListener == null)
				throw new IllegalArgumentException("null runnable");
			// Zero intervals are allowed, in which case repeats are posted with no delay.
			if (initialInterval < 0 || normalInterval < 0)
				throw new IllegalArgumentException("negative interval");

			this.initialInterval = initialInterval;
			this.normalInterval = normalInterval;
			this.clickListener = clickListener;
		}

		/**
		 * Always returns true, so the view's own touch handling and any OnClickListener on it get
		 * no events; clicks come only through this listener.
		 */
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Other actions such as moves are ignored, so the repeat keeps running while the
			// finger slides off the view.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
                isDown = true;
				// Removing pending callbacks first keeps a second ACTION_DOWN from starting a
				// parallel repeat chain.
				handler.removeCallbacks(handlerRunnable);
				handler.postDelayed(handlerRunnable, initialInterval);
				downView = view;
				// The immediate click makes a short tap count once, even when it is released
				// before initialInterval.
				clickListener.onClick(view);
                break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
                isDown = false;
				handler.removeCallbacks(handlerRunnable);
				break;
			}
			return true;
		}
	}

	/**
	 * This control lets the user to edit a number
	 */
	public class EditNumberField extends LinearLayout {
		private EditText mEditTxt;
		private VRImageButton mBtnPlus;
		private VRImageButton mBtnMinus;
		private DecimalFormat mDecimalFormatter;

		/**
		 * This range is applied only by changeValue; text typed by the user or passed to setValue
		 * is not clamped.
		 */
		private float mMin = 0;
		private float mMax = 10;

		/**
		 * pattern is a DecimalFormat pattern, used both to show values and as the fallback parser
		 * in getValue.
		 */
		public EditNumberField(Context context, VRBitmapCache bitmapCache, String pattern) {
			super(context);
			mDecimalFormatter = new DecimalFormat(pattern);

			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);

			int btnSize = ScreenUtils.dp(28);
			int btnPad = ScreenUtils.dp(4);
			int pad = ScreenUtils.dp(12);

			// Both buttons take icons from the caller's cache; the 12dp padding replaces the 5dp
			// that VRImageButton sets itself.
			mBtnMinus = new VRImageButton(context, btnSize);
			mBtnMinus.bg().colorsDimmedForButton(btnPad);
			mBtnMinus.getImageView().setImage(R.drawable.ic_minus, bitmapCache);
			mBtnMinus.getImageView().setOverlayColorStandard(0xffeeeeee);
			mBtnMinus.setPadding(pad,pad,pad,pad);
			this.addView(mBtnMinus, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			mEditTxt = new EditText(context);
			mEditTxt.setText("");
			mEditTxt.setTextColor(0xFF333333);
			mEditTxt.setGravity(Gravity.CENTER);
			mEditTxt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			mEditTxt.setSingleLine();
			mEditTxt.setTextSize(20);
			// The editor action only closes the keyboard and consumes the action; the value is
			// read later through getValue.
			mEditTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
					MiscUtils.dismissKeyboard(getContext(), mEditTxt);
					return true;
				}
			});
			this.addView(mEditTxt, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Weight 1 lets the text box take the width left between the two buttons.
			LinearLayout.LayoutParams params = (LayoutParams)mEditTxt.getLayoutParams();
			params.leftMargin = params.rightMargin = ScreenUtils.dp(20);
			params.weight = 1;

			VRBackground bg=new VRBackground(mEditTxt, true);
			bg.colorsNormal().set(0xFFF7F7F7, 0xFFF7F7F7, 0xFF555555);
			bg.borderWidth = ScreenUtils.dp(1);
			bg.getCorners().setAll(ScreenUtils.dp(3));

			mBtnPlus = new VRImageButton(context, btnSize);
			mBtnPlus.bg().colorsDimmedForButton(btnPad);
			mBtnPlus.getImageView().setImage(R.drawable.ic_plus, bitmapCache);
			mBtnPlus.getImageView().setOverlayColorStandard(0xffeeeeee);
			mBtnPlus.setPadding(pad,pad,pad,pad);
			this.addView(mBtnPlus, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			// Each press steps once immediately, again after 1500 ms, then every 120 ms until
			// release.
			mBtnPlus.setOnTouchListener(new RepeatListener(1500, 120, new OnClickListener() {
				@Override
				public void onClick(View view) {
					changeValue(true);
				}
			}));

			mBtnMinus.setOnTouchListener(new RepeatListener(1500, 120, new OnClickListener() {
				@Override
				public void onClick(View view) {
					changeValue(false);
				}
			}));

		}

		/**
		 * Nothing checks that min is at most max; changeValue applies max after min, so if min
		 * exceeds max the result is max.
		 */
		public void setMinMax(float min, float max) {
			mMin = min;
			mMax = max;
		}
		/**
		 * Tries Float.parseFloat first, then the DecimalFormat parser for text it rejects; if both
		 * fail, e.g. on empty text, the value is 0.
		 */
		public float getValue() {
			float val = 0;
			String text = mEditTxt.getText().toString().trim();
			try {
				val = Float.parseFloat(text);

			} catch (Exception e) {
				try {
					val = mDecimalFormatter.parse(text).floatValue();
				} catch (Exception e2) {

				}
			}
			return val;
		}

		/**
		 * The text goes through the pattern, so it may show a rounded value; the cursor moves to
		 * the end so further typing appends.
		 */
		public void setValue(float value) {
			mEditTxt.setText(mDecimalFormatter.format(value));
			try {
				String text = mEditTxt.getText().toString();
				mEditTxt.setSelection(text.length());
			} catch (Exception e) {

			}
		}

		/**
		 * Steps by 0.5 below 15 and by 1 from 15 up, truncates results above 15 to whole numbers,
		 * then clamps to [mMin, mMax]. For example, 14.5 up gives 15, 15 up gives 16, 15.5 up
		 * gives 16.5 and then 16, 15 down gives 14, and 14 down gives 13.5.
		 */
		private void changeValue(boolean b) {
			float mul = b?1:-1;

			// The base is read back from the text, so a value the user typed is what gets stepped.
			float val = getValue();

			float addOnPressed = (val < 15) ? 0.5f : 1;

			val += mul * addOnPressed;

			if(val > 15) {
				val = (int)val;
			}
			val = Math.max(val, mMin);
			val = Math.min(val, mMax);

			setValue(val);
		}
	}

	/**
	 * This control lets the user to edit a string
	 */
	public class EditNameField extends LinearLayout implements View.OnClickListener {
		private EditText mEditTxt;
		private TextView mLabel;
		private VRImageButton mBtnEdit;
		/**
		 * Posts the edit icon from the cache's background callback to the thread that built the
		 * field.
		 */
		private Handler mDialogHandler = new Handler();

		public EditNameField(Context context, VRBitmapCache bitmapCache) {
			super(context);
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);

			mLabel = new TextView(context);
			mLabel.setGravity(Gravity.LEFT);
			mLabel.setShadowLayer(1,1,1,0xff000000);
			// Label and edit text share the row slot with width 0 and weight 1; only one is
			// visible at a time, starting with the label.
			addView(mLabel, 0, LayoutParams.WRAP_CONTENT);
			LayoutParams params = (LayoutParams)mLabel.getLayoutParams();
			params.weight = 1;


			mEditTxt = new EditText(context);
			mEditTxt.setText("");
			mEditTxt.setTextColor(0xFF333333);
			mEditTxt.setGravity(Gravity.LEFT);
			mEditTxt.setVisibility(GONE);
			mEditTxt.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
			mEditTxt.setSingleLine();
			mEditTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
					MiscUtils.dismissKeyboard(getContext(), mEditTxt);
					return true;
				}
			});
			addView(mEditTxt, 0, LayoutParams.WRAP_CONTENT);
			params = (LayoutParams)mEditTxt.getLayoutParams();
			params.weight = 1;

			mBtnEdit = new VRImageButton(context, ScreenUtils.dp(28));
			mBtnEdit.bg().colorsDimmedForButton(ScreenUtils.dp(4));
			mBtnEdit.setOnClickListener(this);
			this.addView(mBtnEdit, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			bitmapCache.getBitmap(context, R.drawable.ic_edit, new VRBitmapCache.BitmapPromise() {
				@Override
				public void gotBitmapInBackground(final Bitmap bitmap) {
					mDialogHandler.post(new Runnable() {
						@Override
						public void run() {
							mBtnEdit.setImage(bitmap);
						}
					});
				}
			});

			VRBackground bg=new VRBackground(mEditTxt, true);
			bg.colorsNormal().set(0xFFF7F7F7, 0xFFF7F7F7, 0xFF555555);
			bg.borderWidth = ScreenUtils.dp(1);
			bg.getCorners().setAll(ScreenUtils.dp(3));
		}

		/**
		 * Sets only the edit text, not the label, so the value shows once editClicked switches to
		 * editing.
		 */
		public void setTextToEdit(String value) {
			mEditTxt.setText(value);
		}

		/**
		 * Label and edit text get the same size, so switching between them keeps the row's text
		 * size.
		 */
		public void setTextSize(float coordinatesSpaceSize) {
			mLabel.setTextSize(coordinatesSpaceSize);
			mEditTxt.setTextSize(coordinatesSpaceSize);
		}

		public TextView getLabel() {
			return mLabel;
		}

		public void setLabel(String text) {
			mLabel.setText(text);
		}

		/**
		 * Swaps the label and edit button for the edit text, focuses it with the cursor at the
		 * end, and opens the keyboard.
		 */
		public void editClicked() {

			mEditTxt.setVisibility(VISIBLE);
			mLabel.setVisibility(GONE);
			mBtnEdit.setVisibility(GONE);

			mEditTxt.requestFocus();
			mEditTxt.setSelection(mEditTxt.getText().length());
			MiscUtils.openKeyboard(getContext(), mEditTxt);
		}

		@Override
		public void onClick(View view) {
			if (view == mBtnEdit){
				editClicked();
			}
		}

		/**
		 * Returns the edit text's content whether or not editing was opened, so until the user
		 * types it holds what setTextToEdit gave.
		 */
		public String getEditedText() {
			return mEditTxt.getText().toString();
		}
	}
}
