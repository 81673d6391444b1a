/*
 * Base layout for the account wizard forms. The constructor builds a vertical back panel holding a
 * framed message box filled from the subclass's getMessage, and subclasses then add their own
 * controls to pnlBack once super returns. Factory methods produce styled rounded buttons, link
 * buttons, title labels and labelled auto-complete inputs. The button variants start from
 * getFormatedButton and then change border, padding or colours. getUsualPanelItemsWidth works out
 * a content width on its first call and caches it.
 */
package com.normetia.viewranger.android.accountwizard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRCorners;
import com.normetia.viewranger.android.controls.VROneStateDrawable;
import com.normetia.viewranger.android.controls.VRRoundedButton;
import com.normetia.viewranger.android.controls.wizard.VRWizardManagerView;
import com.normetia.viewranger.android.controls.wizard.VRWizardOneForm;
import com.normetia.viewranger.utils.MiscUtils;

public abstract class VRWizardAccountFormsBase extends VRWizardOneForm
{
	/**
	 * Root vertical container, filled to the parent; the message box is its first child and
	 * subclasses add their form content below it.
	 */
	protected LinearLayout pnlBack;
	/**
	 * Framed message box; its text size also drives overlapPixels.
	 */
	private DecoratedTextView dtxt;
	/**
	 * Cached result of getUsualPanelItemsWidth; -1 means it has not been computed yet.
	 */
	private int m_usual_items_width = -1;
	/**
	 * Button paddings in dp, converted with Draw.dp each time a button is built.
	 */
	private final int BTNS_TB_PADDING = 10;
	private final int BTNS_LR_PADDING = 8;
	/**
	 * Created on the thread that builds the form; bitmap callbacks post through it so images are
	 * set on that thread.
	 */
	private Handler mHandler = new Handler(); // UI thread
	
	public VRWizardAccountFormsBase(VRWizardManagerView wizardView)
	{
		super(wizardView);
		pnlBack = new LinearLayout(getContext());
		pnlBack.setOrientation(LinearLayout.VERTICAL);
		addView(pnlBack, android.widget.LinearLayout.LayoutParams.FILL_PARENT, 
							android.widget.LinearLayout.LayoutParams.FILL_PARENT);
		
		dtxt = new DecoratedTextView(getContext());
		// getMessage is called here during base construction, before any subclass field is
		// initialised, so implementations must not rely on subclass fields.
		dtxt.getText().setText(getMessage());
		
        Display display = wizardView.getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// Where Display.getSize is absent, the NoSuchMethodError falls back to the older
		// getWidth/getHeight.
		try {
            display.getSize(size);
        } 
		catch (NoSuchMethodError e) 
		{
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
		// The shorter screen side is used, so the box width is the same in either orientation; for
		// example, 1080x1920 gives 1080 px before margins.
		int dw = Math.min(size.x, size.y);
		pnlBack.addView(dtxt, dw, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)dtxt.getLayoutParams();
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		// The margin resource is read in dp and converted to pixels.
		lp.leftMargin = lp.rightMargin = 
				Draw.dp(getResources().getInteger(R.integer.wizard_body_padding));
		
		// empty message hack
		if (dtxt.getText()==null || dtxt.getText().length()==0)
			dtxt.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Twice the message text size in pixels; for example, 16 px text gives 32.
	 */
	@Override
	public int overlapPixels()
	{ return (int)(dtxt.getText().getTextSize() * 2.0f); }
	
	/**
	 * Text for the message box. An empty or null result makes the box INVISIBLE, so it still takes
	 * its layout space.
	 */
	public abstract String
	getMessage();
	
	
	protected int getUsualTopMargin_ForGroupOfButtons()
	{ return Draw.dp(30); }
	
	/**
	 * Computed once: 85% of the shorter screen side, capped at the measured width of a sample
	 * label in a next-option button's font. For example, a 720 px short side gives 612 unless the
	 * sample text measures narrower. Building the sample button loads its arrow bitmap on the
	 * calling thread.
	 */
	protected int getUsualPanelItemsWidth()
	{
		if (m_usual_items_width > 0)
			return m_usual_items_width;
		
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		int res = (int)(0.85 * Math.min(dm.heightPixels, dm.widthPixels));
		
		Paint p = new Paint();
		// The button is built only to copy its label font into the Paint; it is never added to a
		// layout.
		VRRoundedButton b = getFormatedButtonForNextOption();
		p.setTextSize(b.getLbl().getTextSize());
		p.setTypeface(b.getLbl().getTypeface());
		int min_w = (int)p.measureText("Wwwww wwww wwwwww  Create new account");
		res = Math.min(res, min_w);
		
		m_usual_items_width = res;
		return m_usual_items_width;
	}
	
	/**
	 * Corner radius used by getFormatedButton and therefore by every variant built on it.
	 */
	protected int getButtonsRadius()
	{
		return Draw.dp(4);
	}
	
	/**
	 * Base styled button. A positive imgResource loads the left icon through the bitmap cache in
	 * the background and sets it later, so the returned button may first appear without it; 0 or
	 * less skips the image.
	 */
	public 
	VRRoundedButton getFormatedButton(final int imgResource)
	{
		final VRRoundedButton res = new VRRoundedButton(getContext());
		res.setHapticFeedbackEnabled(true);
		res.bg().getCorners().setAll(getButtonsRadius());
		res.colorsAppGreen();
		res.bg().aqua = false; // remove aqua
		res.getLbl().setTextSize(getResources().getInteger(R.integer.wizard_button_text_size));
		res.getLbl().setSingleLine(false);
		
		if (imgResource > 0)
			getWizardMainView().getBitmapCache().getBitmap(getContext(), imgResource, new
									VRBitmapCache.BitmapPromise(){
										@Override
										public void gotBitmapInBackground(Bitmap bitmap)
										{
											// A failed load leaves the button with no left image.
											if (bitmap == null)
												return;
											// The callback runs off the UI thread, so the image is
											// applied through mHandler.
											MiscUtils.runOnUIThreadOrPost(mHandler, new Runnable(){
												@Override
												public void run() { res.setImgLeft(bitmap, Draw.dp(16)); } });
										}
                                }
							);
		
		int vPad = Draw.dp(BTNS_TB_PADDING),
			hPad = Draw.dp(BTNS_LR_PADDING);
		// Set last, so it replaces any padding from the button's own setup.
		res.setPadding(hPad, vPad, hPad, vPad);
		return res;
	}
	
	/**
	 * Standalone compact button that needs no form: green, with a 1 dp border at 85% of the bottom
	 * gradient colour, aqua effect on, 3 dp corners and a white bold label of size 11.
	 */
	static VRRoundedButton getSmallBtn(Context context)
	{
		VRRoundedButton btnConfirm = new VRRoundedButton(context);
		btnConfirm.colorsAppGreen();
		int btmClr = btnConfirm.bg().colorsNormal().btmColor;
		btnConfirm.bg().colorsNormal().borderColor = Draw.getDarkerColor(btmClr, 0.85f);
		btnConfirm.bg().borderWidth = Draw.dp(1);
		btnConfirm.bg().aqua = true;
		btnConfirm.bg().getCorners().setAll(Draw.dp(3));
		btnConfirm.getLbl().setTextColor(Color.WHITE);
		btnConfirm.getLbl().setTextSize(11);
		btnConfirm.getLbl().setTypeface(Typeface.DEFAULT_BOLD);
		return btnConfirm;
	}
	
	public
	VRRoundedButton getFormatedButton() { return getFormatedButton(0); }
	
	/**
	 * Same base button with a 2 dp border, a right arrow loaded synchronously from the cache, and
	 * 3 dp more vertical padding.
	 */
	public
	VRRoundedButton getFormatedButtonForNextOption()
	{
		VRRoundedButton res = getFormatedButton();
		res.bg().borderWidth = Draw.dp(2); 
		res.setImgRight(getWizardMainView().getBitmapCache().getBitmapOnSameThread(getContext(), 
				R.drawable.gwt_wizard_option_arrow_icon), Draw.dp(14));
		int vPad = Draw.dp(BTNS_TB_PADDING+3),
			hPad = Draw.dp(BTNS_LR_PADDING);
		res.setPadding(hPad, vPad, hPad, vPad);
		
		return res;
	}
	
	/**
	 * Grey counterpart of the next-option button, with no arrow image.
	 */
	public
	VRRoundedButton getFormatedButtonForSecondaryOption()
	{
		VRRoundedButton res = getFormatedButton();
		res.colorsAppGrey();
		res.bg().borderWidth = Draw.dp(2); 
		int vPad = Draw.dp(BTNS_TB_PADDING+3),
			hPad = Draw.dp(BTNS_LR_PADDING);
		res.setPadding(hPad, vPad, hPad, vPad);
		
		return res;
	}
	
	/**
	 * Base button recoloured as a white link; the label size is set again after the colour change.
	 */
	public
	VRRoundedButton getLinkButton()
	{
		VRRoundedButton res = getFormatedButton();
		res.colorsSetAsLinkButton(Color.WHITE);
		res.getLbl().setTextSize(getResources().getInteger(R.integer.wizard_button_text_size));
		return res;
	}
	
	/**
	 * Builds normal and focused backgrounds that share radius, border width and fill and differ
	 * only in border colour, then combines them with MiscUtils.getStateListDrawable.
	 */
	private static void
	formatEditText(TextView txt)
	{
		int radius = Draw.dp(5);
		int borderWidth = Draw.dp(2);
		int backColor = 0xFFF6F6F6;
		
		VROneStateDrawable normal = new VROneStateDrawable(txt);
		normal.getCorners().setAll(radius);
		normal.setBorderWidth(borderWidth);
		normal.getColors().set(backColor);
		normal.getColors().borderColor = 0xFF565656;
		
		VROneStateDrawable focused = new VROneStateDrawable(txt);
		focused.getCorners().setAll(radius);
		focused.setBorderWidth(borderWidth);
		focused.getColors().set(backColor);
		focused.getColors().borderColor = 0xFF009900;
		
		txt.setBackgroundDrawable(MiscUtils.getStateListDrawable(normal, focused));
		txt.setTextColor(0xFF202020);
	}
	
	/**
	 * Single-line white bold title, left aligned.
	 */
	public static TextView
	getNewTitleLabel(Context c, String txt)
	{
		TextView res = new TextView(c);
		res.setText(txt);
		res.setTypeface(Typeface.DEFAULT_BOLD);
		res.setTextColor(Color.WHITE);
		res.setTextSize(14);
		res.setGravity(Gravity.LEFT); // TODO: Arabic
		res.setSingleLine();
		return res;
	}
	
	/**
	 * HTML variant of getNewTitleLabel that uses the caller's typeface and a green link colour.
	 */
	public static TextView
	getNewTitleLabelHTML(Context c, String txt, Typeface tf)
	{
		TextView res = new TextView(c);
		res.setText(Html.fromHtml(txt));
		res.setTypeface(tf);
		res.setTextColor(Color.WHITE);
		res.setTextSize(14);
		res.setLinkTextColor(0xFF388C31);
		res.setGravity(Gravity.LEFT); // TODO: Arabic
		res.setSingleLine();
		return res;
	}
	// Title label above an auto-complete input field
	public class
	LabelAndEditText extends LinearLayout
	{
		TextView label;
		AutoCompleteTextView txt;
		
		/**
		 * lbl must not be null. An empty lbl hides the label with GONE, so the input sits at the
		 * top with no gap.
		 */
		public LabelAndEditText(Context context, String lbl)
		{
			super(context);
			setOrientation(VERTICAL);
			label = getNewTitleLabel(context, lbl);
			addView(label);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)label.getLayoutParams();
			lp.gravity = Gravity.LEFT;
			lp.bottomMargin = Draw.dp(1);
			lp.leftMargin = Draw.dp(4);
			
			if (lbl.length() == 0)
				label.setVisibility(View.GONE);
			
			// Inflates the layout with a clear button, which only works if the layout root is an
			// AutoCompleteTextView. Any exception falls back to a plain AutoCompleteTextView.
			try {
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(R.layout.wizards_generic_autocomplete_with_clear_btn, null);
					txt = (AutoCompleteTextView)view;
				} 
			catch (Exception e) { txt = new AutoCompleteTextView(context); }
			// Styling is applied after either branch, so both get the same text size and
			// background.
			txt.setTextSize(getResources().getInteger(R.integer.wizard_input_text_size));
			VRWizardAccountFormsBase.formatEditText(txt);
			txt.setSingleLine(true);
			
			addView(txt, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		
		public AutoCompleteTextView 
		getEditText() { return txt; }
		
		public String
		getText() { return txt.getText().toString(); }
		
		public void
		setText(String text) { txt.setText(text); }
		
		public TextView
		getLabel() { return label; }
	}
	
	/**
	 * Two layers: an outer translucent rounded frame whose padding forms the border, and an inner
	 * light rounded background behind the text.
	 */
	public static class
	DecoratedTextView extends LinearLayout
	{
		TextView txt;
		
		public DecoratedTextView(Context context)
		{
			super(context);
			
			VRCorners corners = new VRCorners(Draw.dp(2)); 
			
			// Outer translucent frame around the text region, inner framed background for the text
			int dpTranspBorderWidth = getResources().getInteger(R.integer.wizard_body_text_padding_dp);
			int dpBackgourndBorderWidth = getResources().getInteger(R.integer.wizard_body_text_border_width);
			int textSize = getResources().getInteger(R.integer.wizard_body_text_size_dp);
			
			VROneStateDrawable bgrnd = new VROneStateDrawable(this);
			setBackgroundDrawable(bgrnd);
			bgrnd.setBorderWidth(Draw.dp(1));
			bgrnd.getColors().set(Color.argb(55, 0, 0, 0));
			bgrnd.getCorners().copy(corners);
			
			int transpBorderW = Draw.dp(dpTranspBorderWidth);
			setPadding(transpBorderW, transpBorderW, transpBorderW, transpBorderW);
			
			TextView textView = new TextView(context);
			textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			textView.setTextSize(textSize);
			textView.setTextColor(0xFF151515);
			
			addView(textView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			// Padding is derived from the corner radius. For example, a 2 dp radius at density 2
			// gives 4 px, so padd is 12: justify mode 1 pads 12 all round, and any other mode pads
			// 24 on the sides, 12 on top and 18 at the bottom.
			int padd = corners.topL * 3;
			if (getResources().getInteger(R.integer.wizard_body_justify_mode_enum) == 1)
				textView.setPadding(padd, padd, padd, padd);
			else
				textView.setPadding(padd * 2, padd, padd * 2, (int)(padd * 1.5));
			
			textView.setMinimumHeight(Draw.dp(40));
			
			VROneStateDrawable textBgrnd = new VROneStateDrawable(textView);
			textView.setBackgroundDrawable(textBgrnd);
			textBgrnd.setBorderWidth(Draw.dp(dpBackgourndBorderWidth));
			textBgrnd.getColors().set(0xFFF0F0F0, 0xFFFFFFFF, 0xFFBBBBBB);
			textBgrnd.getCorners().copy(corners);
			
			// Adds a TextView minimum of three text heights in pixels alongside the 40 dp view
			// minimum.
			textView.setMinHeight((int)(3.0f * textView.getTextSize()));
			
			txt = textView;
		}
		
		public TextView
		getText() { return txt; }
	}
}
