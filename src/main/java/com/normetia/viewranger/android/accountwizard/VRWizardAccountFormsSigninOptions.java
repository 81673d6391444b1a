/*
 * Builds a wizard form that lists account validation options as tappable cards and returns the
 * chosen option to the sign-in form that opened it. The constructor stacks one
 * ValidationOptionView per option in a vertical panel below a fixed spacer. Each card needs two
 * taps: the first reveals its confirm button and hides the confirm button on any sibling card that
 * was armed, and the second tap (or a tap on the confirm button) fires the shared OnOptionSelected
 * callback. That callback closes this form and then queues validateOptionWasSelected on the
 * sign-in form through its post method. Each card keeps its own armed flag, and cards reach one
 * another only through their shared parent panel.
 */
package com.normetia.viewranger.android.accountwizard;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.R;
import com.normetia.viewranger.android.controls.Animations;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRBackground;
import com.normetia.viewranger.android.controls.VRRoundedButton;
import com.normetia.viewranger.android.controls.wizard.VRWizardManagerView;
import com.normetia.viewranger.net.VRWebServiceResponse.VRAccountValidateOption;

import java.util.List;

public class VRWizardAccountFormsSigninOptions extends VRWizardAccountFormsBase {

	public VRWizardAccountFormsSigninOptions(VRWizardManagerView _wizardView, List<VRAccountValidateOption> options, final VRWizardAccountFormsSignin1 signInForm) {
		super(_wizardView);
		try{
			
			// One callback instance is shared by every card, so whichever card confirms, the same
			// close-then-notify sequence runs.
			OnOptionSelected action =  new OnOptionSelected() {
				@Override
				public void onOptionSelected(final VRAccountValidateOption option) {
					// The form is closed first, and the sign-in form is only told about the choice
					// through a posted Runnable, so the option is handled on a later pass of the
					// UI message queue rather than inside this click.
					getWizardMainView().closeCurrentForm();
					signInForm.post(new Runnable() {
						@Override
						public void run() {
							signInForm.validateOptionWasSelected(option);
						}
					});
				}
			};
			
			LinearLayout pnlItems = new LinearLayout(getContext());
			pnlItems.setOrientation(LinearLayout.VERTICAL);
			// The panel is 15% wider than the usual item width, truncated by the int cast; for
			// example, a usual width of 400 px gives 460 px.
			pnlBack.addView(pnlItems, (int) (getUsualPanelItemsWidth()*1.15), ViewGroup.LayoutParams.WRAP_CONTENT);
			((LinearLayout.LayoutParams)(pnlItems.getLayoutParams())).gravity = Gravity.CENTER_HORIZONTAL;	
			
			//space above items
			View space = new View(getContext());
			pnlItems.addView(space, ViewGroup.LayoutParams.MATCH_PARENT, Draw.dp(45));
			
			
			// An empty list leaves only the 45 dp spacer, so no card can ever fire the callback.
			for(VRAccountValidateOption one:options)
			{
				ValidationOptionView ctrl = new ValidationOptionView(_wizardView, one, action);
				pnlItems.addView(ctrl, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				
				LinearLayout.LayoutParams ctrlLp = (LinearLayout.LayoutParams) ctrl.getLayoutParams(); 
				// Every card gets a 20 dp gap below it, the last one included.
				ctrlLp.bottomMargin = Draw.dp(20);
			}
		}
		catch (Exception e) {
			// A failure while building is only logged, so the form can show with only some of its
			// cards.
			VRDebug.logException(e);
		}	
	}

	@Override
	public String getTitle() {
		return getResources().getString(R.string.vr_wiz_options_title);
	}
	
	@Override
	public String getMessage() {
		return getResources().getString(R.string.vr_wiz_options_msg);
	}
	
	
	/**
	 * Implemented here by the constructor's action and called by a card once the choice is
	 * confirmed.
	 */
	public static interface OnOptionSelected
	{
		public void onOptionSelected(VRAccountValidateOption option);
	}
	
	
	
	/**
	 * A card showing the option's primary text in a white top row with a hidden confirm button,
	 * plus an optional grey second row for the secondary text.
	 */
	private static class ValidationOptionView extends FrameLayout
	{
		private VRRoundedButton btnConfirm;
		private VRAccountValidateOption option;
		private OnOptionSelected onSelected;
		private VRWizardManagerView mainView;
		/**
		 * Whether this card has had its first tap and is showing its confirm button; only one card
		 * in the parent stays armed at a time.
		 */
		private boolean mHasBeenClickedOnce  = false;
		
		public ValidationOptionView(VRWizardManagerView _mainView, VRAccountValidateOption _option, OnOptionSelected _onSelected)
		{
			super(_mainView.getContext());
			try{
				
				option = _option;
				onSelected = _onSelected;
				mainView = _mainView;
				
				// Null texts and code are replaced with empty strings on the option object itself,
				// so later code here and the receiver of the callback see non-null fields.
				if(option.mPrimaryText==null)option.mPrimaryText="";
				if(option.mSecondaryText==null)option.mSecondaryText="";
				if(option.mCode==null)option.mCode="";
				
				// The same 4 dp radius rounds the outer background and the inner rows, so their
				// corners line up.
				final int radius = Draw.dp(4);
				
				VRBackground background = new VRBackground(this);
				background.borderWidth = 1;
				setBackgroundDrawable(background);
				background.colorsNormal().set(Color.argb(70, 0, 0, 0));
				background.setDefaultFocusColors();
				background.getCorners().setAll(radius);
				int borderWidth = Draw.dp(4);
				setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
				
				
				LinearLayout back = new LinearLayout(getContext());
				back.setOrientation(LinearLayout.VERTICAL);
				addView(back, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				
				
				LinearLayout row = new LinearLayout(getContext());
				row.setOrientation(LinearLayout.HORIZONTAL);
				back.addView(row);
				
				final int space = Draw.dp(10);
				TextView lblTitle = new TextView(getContext());
				lblTitle.setText(option.mPrimaryText);
				lblTitle.setTextColor(0xff222222);
				lblTitle.setGravity(Gravity.LEFT);
				lblTitle.setPadding(space, space/2, space, space/2);
				lblTitle.setTypeface(Typeface.DEFAULT_BOLD);
				row.addView(lblTitle);
				LinearLayout.LayoutParams titleLp = (LinearLayout.LayoutParams) lblTitle.getLayoutParams();
				titleLp.gravity = Gravity.CENTER_VERTICAL;
				// Zero width with weight 1 lets the title take all the row width left beside the
				// confirm button.
				titleLp.width = 0;
				titleLp.weight = 1;
				
				

				btnConfirm = getSmallBtn(getContext());
				// INVISIBLE rather than GONE keeps the button's space reserved, so the title does
				// not change width when the button appears.
				btnConfirm.setVisibility(INVISIBLE);
				btnConfirm.setText(getResources().getString(R.string.vr_wix_login_confirm_short));
				int imgWH = Draw.dp(10); 
				btnConfirm.setImgLeft( mainView.getBitmapCache().getBitmapOnSameThread(getContext(), R.drawable.premium100), imgWH);
				row.addView(btnConfirm);
				LinearLayout.LayoutParams btnConfirmLp = (LinearLayout.LayoutParams) btnConfirm.getLayoutParams();
				btnConfirmLp.gravity = Gravity.CENTER_VERTICAL;
				btnConfirmLp.rightMargin = Draw.dp(5);
				btnConfirmLp.topMargin = btnConfirmLp.bottomMargin = Draw.dp(5);
				// Tapping the confirm button selects the option directly, without going through
				// the two-tap state.
				btnConfirm.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(onSelected!=null) onSelected.onOptionSelected(option);
					}
				});
				
				VRBackground topRowBackground = new VRBackground(row);
				row.setBackgroundDrawable(topRowBackground);
				topRowBackground.colorsNormal().set(0xffffffff);
				topRowBackground.colorsNormal().btmColor = 0xffBBBBBB;
				topRowBackground.borderWidth = Draw.dp(1);
				// Only the top corners are rounded here; the bottom corners depend on whether a
				// second row follows.
				topRowBackground.getCorners().setTopLR(radius);
				
				
				// Empty or whitespace-only secondary text counts as absent, so the card is a
				// single row and that row also takes the rounded bottom corners.
				if(option.mSecondaryText==null || option.mSecondaryText.trim().length()==0)
				{
					topRowBackground.getCorners().setBtmLR(radius);
				}
				else
				{
					LinearLayout row1 = new LinearLayout(getContext());
					row1.setOrientation(LinearLayout.VERTICAL);
					back.addView(row1);
					
					final int secondSpace = Draw.dp(10);
					TextView lbl = new TextView(getContext());
					lbl.setText(option.mSecondaryText.trim());
					lbl.setMinimumHeight(Draw.dp(17));
					lbl.setTextColor(0xffffffff);
					lbl.setGravity(Gravity.LEFT);
					lbl.setPadding(secondSpace, secondSpace/3, secondSpace, secondSpace/3);
					lbl.setTypeface(Typeface.DEFAULT);
					row1.addView(lbl, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					
					VRBackground secondBackground = new VRBackground(row1);
					row1.setBackgroundDrawable(secondBackground);
					secondBackground.colorsNormal().set(0xff888888);
					secondBackground.borderWidth = Draw.dp(1);
					// A 1 dp darker line across the top of the second row separates it from the
					// title row.
					secondBackground.topLineWidth = Draw.dp(1);
					secondBackground.topLineColor = 0xff555555;
					
					secondBackground.getCorners().setBtmLR(radius);
				}

				
				// A tap anywhere on the card outside the confirm button goes through the two-step
				// arm and confirm logic.
				setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						iWasClicked();
					}
				});
				
			}
			catch (Exception e) {
				VRDebug.logException(e);
			}	
		}
		
		
		/**
		 * First tap arms this card and shows its button with a slide-in; a tap while armed selects
		 * the option. Any exception is swallowed, so a failed animation leaves the state as it was
		 * when the exception occurred.
		 */
		private void iWasClicked() {
			try {
				if(!mHasBeenClickedOnce)
				{
					mHasBeenClickedOnce = true;
					btnConfirm.startAnimation(Animations.inFromRight());
					btnConfirm.setVisibility(VISIBLE);
					// Siblings are disarmed only after this card is armed, so there is always
					// exactly one armed card after a first tap.
					undoClickedOnceInOthers();
				}
				else
				{
					if(onSelected!=null) onSelected.onOptionSelected(option);
				}
			} catch (Exception e) {
				
			}
		}
		
		/**
		 * Disarms this card and slides its confirm button out; it is called only by a sibling that
		 * has just been armed.
		 */
		private void clearClickedOnce() {
			try {
				mHasBeenClickedOnce = false;
				btnConfirm.startAnimation(Animations.outToRight());
				btnConfirm.setVisibility(INVISIBLE);
			} catch (Exception e) {
			}
		}
		
		private boolean getIsClickedOnce() {
			return mHasBeenClickedOnce;
		}
		
		/**
		 * Walks every child of the shared parent, skipping this card and any child that is not a
		 * card, such as the spacer, and disarms any card still armed.
		 */
		private void undoClickedOnceInOthers() {
			try {
				ViewGroup grp = ((ViewGroup)getParent());
				int len = grp.getChildCount();
				for(int i=0;i<len;i++)
				{
					View v = grp.getChildAt(i);
					if(v!=this && (v instanceof ValidationOptionView) && ((ValidationOptionView)v).getIsClickedOnce())
					{
						((ValidationOptionView)v).clearClickedOnce();
					}
				}
				
			} catch (Exception e) {
			}
		}
		
	}

}
