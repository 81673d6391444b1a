/*
 * A wizard manager view whose background is a photo carousel drawable with a watermark chosen by
 * theme. The constructor installs the drawable, picks the watermark and its alpha, adds five
 * photos and moves to one of them. The switching timer follows window attachment: it starts on
 * attach, and on detach it stops and the images are recycled. The drawable and its expected image
 * height are exposed as the wizard background and the top space for forms.
 */
package com.normetia.viewranger.android.accountwizard;

import android.graphics.drawable.Drawable;

import com.normetia.viewranger.R;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.android.controls.wizard.VRPhotosCaruselDrawable;
import com.normetia.viewranger.android.controls.wizard.VRWizardManagerView;

public class VRWizardBackgroundPhotos extends VRWizardManagerView {
	
	private VRPhotosCaruselDrawable mBackground;
	
	public VRWizardBackgroundPhotos(VRActivity activity) {
		super(activity);
		
		//setup background photos
		mBackground = new VRPhotosCaruselDrawable(this.getViewForBackground());
		getViewForBackground().setBackgroundDrawable(mBackground);

		int watermarkResource = R.drawable.login_bg_watermark;
		// The Lafuma theme uses its own watermark with an alpha of 110; every other theme uses the
		// default watermark with 80.
		if (VRMapDocument.getDocument().getTheme() == VRMapDocument.Theme.Lafuma) {
			watermarkResource = R.drawable.login_bg_lafuma_watermark;
			mBackground.setWatermarkAlpha(110);
		}
		else {
			mBackground.setWatermarkAlpha(80);
		}
		mBackground.setWatermark(activity, watermarkResource );

        mBackground.addImage(R.drawable.back1);
        mBackground.addImage(R.drawable.back2);
        mBackground.addImage(R.drawable.back3);
        mBackground.addImage(R.drawable.back4);
        mBackground.addImage(R.drawable.back5);
        // The carousel advances once, after all five images have been added.
        mBackground.nextImage();
        mBackground.setBackColor(0xff000000);
        mBackground.setTopFadeEffectHeight(10);
        mBackground.setBottomFadeEffectHeight(20);
	}
	
	@Override
	protected void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    if(mBackground != null) {
	    	// The timer restarts each time the view is attached, with 4600 as its interval
	    	// argument.
	    	mBackground.startImageSwitchTimer(4600);
	    }
	}
	
	@Override
	protected void onDetachedFromWindow() {
	    super.onDetachedFromWindow();
	    
	    if(mBackground != null) {
	    	// The timer is stopped before the images are recycled, so no switch fires against
	    	// recycled images; re-attaching restarts only the timer.
	    	mBackground.stopImageSwitchTimer();
	    	mBackground.recycleImages();
	    }
	}
	
	@Override
	public Drawable getWizardBackground() {
		return mBackground;
	}
	
	@Override
	public int getFormsTopSpace() {
		// The space above the forms is taken from the expected height of the carousel's drawn
		// images.
		return mBackground.getExpectedHeightOfDrawnImages();
	}

}
