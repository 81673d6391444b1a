/*
 * Builds the wizard's title bar: an invisible spacer on the left, a centred single-line bold title
 * that takes the remaining width, and a small rounded button on the right. The spacer and the
 * button share the same width and margins, so the title stays centred between them. A click on the
 * button runs the onBtnCancelClicked callback if one is set; VRWizardManagerView sets it to its
 * back handling. A gradient background with a bottom line is drawn behind all three.
 */
package com.normetia.viewranger.android.controls.wizard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRBackground;
import com.normetia.viewranger.android.controls.VRRoundedButton;

@SuppressLint("ViewConstructor")
public class VRWizardTopBar extends LinearLayout {

	/**
	 * Rounded button styled with a green fill, a darker border, 3dp corners and bold white 11sp
	 * text.
	 */
	class Button extends VRRoundedButton {
		public Button(Context context) {
			super(context);
			bg().colorsNormal().set(0xff57673C);
			bg().colorsNormal().borderColor = 0xff1F3611;
			bg().borderWidth = Draw.dp(1);
			bg().aqua = true;
			bg().getCorners().setAll(Draw.dp(3));
			getLbl().setTextColor(Color.WHITE);
			getLbl().setTextSize(11);
			getLbl().setTypeface(Typeface.DEFAULT_BOLD);
		}
	}

	private TextView lblTitle;
	/**
	 * Run on a button click; a null value makes the click do nothing.
	 */
	public Runnable onBtnCancelClicked;
	private Button btnX;
	private View spaceLeft;
	public VRWizardTopBar(Context context) {
		super(context);
		this.setMinimumHeight(Draw.dp(46));
		
		setOrientation(HORIZONTAL);
		
		int btnsW = Draw.dp(50);
		int btnsLR = Draw.dp(2);
		
		// Takes the same width as the button on the right, so the title is centred across the bar.
		spaceLeft = new View(context);
		spaceLeft.setVisibility(View.INVISIBLE);
		addView(spaceLeft, btnsW, 5);
		LayoutParams lp = (LayoutParams) spaceLeft.getLayoutParams();
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.rightMargin = btnsLR;
		lp.leftMargin = btnsLR;

		lblTitle = new TextView(context);
		lblTitle.setTypeface(Typeface.DEFAULT_BOLD);
		lblTitle.setTextSize(getResources().getInteger(R.integer.viewranger_window_title_size));
		lblTitle.setTextColor(0xffffffff);
		lblTitle.setGravity(Gravity.CENTER);
		lblTitle.setText("ViewRanger");
		lblTitle.setEllipsize(TextUtils.TruncateAt.END);
		lblTitle.setSingleLine();
		addView(lblTitle);
		lp = (LayoutParams) lblTitle.getLayoutParams();
		// Width 0 with weight 1 gives the title all width left between the spacer and the button.
		lp.width = 0;
		lp.weight = 1;
		lp.gravity = Gravity.CENTER_VERTICAL;

		btnX = new Button(context);
		btnX.setText("Later");
		// The button is invisible but keeps its space, which holds the title's position.
		btnX.setVisibility(View.INVISIBLE);
		addView(btnX, btnsW, LayoutParams.WRAP_CONTENT);
		lp = (LayoutParams) btnX.getLayoutParams();
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.rightMargin = btnsLR;
		lp.leftMargin = btnsLR;

		{
			// The background is a vertical gradient from black to dark grey with a white bottom
			// line.
			VRBackground bg = new VRBackground(this);
			setBackgroundDrawable(bg);
			
			bg.colorsNormal().topColor = 0xff000000;
			bg.colorsNormal().btmColor = 0xff404040;
			bg.bottomLineWidth = Draw.dp(getResources().getInteger(R.integer.viewranger_button_border_width));
			bg.bottomLineColor = 0xffffffff;
		}
		
		btnX.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onBtnCancelClicked != null) {
					onBtnCancelClicked.run();
				}
			}
		});
	}
	
	public void setTitle(String str) {
		lblTitle.setText(str);
	}

	public void setBtnBackVisible(boolean visible) {
	}
}
