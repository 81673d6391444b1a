/*
 * Shows the icon of a map gesture shortcut centred in the field, falling back to a tap-gesture
 * icon when no shortcut is set. While the view is attached to a window it listens for beacon
 * reporting changes, track recording starts and stops, and overlay hide toggles. Each of these
 * calls refresh, which reposts setShortcut with the shortcut already shown so the icon is
 * recomputed against the current state. Detaching removes those listeners and recycles the cached
 * bitmaps, so both the listener registration and the bitmap cache follow the attach and detach
 * lifecycle.
 */
package com.normetia.viewranger.android.tripview.fields;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.VROverlayHiddenToggleListeners;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.map.VRMapGestureShortcutsMgr;
import com.normetia.viewranger.android.map.VRMapGestureShortcutsMgr.Shortcut;
import com.normetia.viewranger.overlay.VRBeaconListeners;
import com.normetia.viewranger.overlay.VRRecordTrackListener;
import com.normetia.viewranger.overlay.VRRecordTrackListenerKeeper;
import com.normetia.viewranger.overlay.VRTrack;

public class VRTripFieldShortcutView extends VRTripFieldView implements 
			VRRecordTrackListener, VRBeaconListeners.VRBeaconReportingListener,VROverlayHiddenToggleListeners.VROverlayHiddenToggleListener
{

	private FrameLayout mPnl;
	private VRImageView mImg;
	private VRBitmapCache mBitmapCache = new VRBitmapCache(); 
	/**
	 * The last shortcut passed to setShortcut, possibly null; refresh redraws from it.
	 */
	private Shortcut mShorcutShown = null;
	
	public interface ShortcutProvider {
		Shortcut getShortcut();
	}
	
	public VRTripFieldShortcutView( Context context,ContainerType type ) {
		super( context,type );
		mPnl = new FrameLayout( context );
		addView( mPnl,FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT );
		mImg = new VRImageView( context );
		// The icon is a 28 dp square centred in the frame.
		int d = dip( 28 );
		mPnl.addView( mImg,d,d);
		((FrameLayout.LayoutParams)mImg.getLayoutParams()).gravity = Gravity.CENTER;
	}

	public void refresh() {
		// Posting through the view's handler makes setShortcut run on the thread that owns the
		// view, whatever thread the listener callback arrived on.
		getHandler().post( new Runnable() {
			public void run() {
				setShortcut( mShorcutShown );
			}
		} );
	}

	public void setShortcut( Shortcut s ) {
		int imgResource;  
		boolean colorize;
		VRMapGestureShortcutsMgr.adjustIfNeeded( getContext(), s );
		mShorcutShown = s;
		if( s==null ) {
			imgResource = R.drawable.ic_gesture_tap;
			colorize = true;
		} else {
			imgResource = s.getImageResource();
			colorize = s.getImgColorize();  
		}
		// Colourised icons get a fixed near-white overlay. Other icons have any filter cleared, so
		// a tint left from a previous shortcut does not carry over.
		if( colorize ) {
			mImg.setOverlayColorStandard( 0xFFF3F3F3 );
		} else {
			mImg.clearColorFilter();
		}
		mImg.setImage( imgResource,mBitmapCache );
		// postInvalidate can be called off the UI thread, which matters because setShortcut is
		// public and may be called directly as well as through refresh.
		postInvalidate();
		mImg.postInvalidate();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		VRBeaconListeners.getInstance().removeReportingChangedListener( this );
		VRRecordTrackListenerKeeper.getInstance().removeTrackRecordingListener( this );
		VROverlayHiddenToggleListeners.getInstance().removeListener( this );
		// Recycling the bitmaps here is matched by refresh in onAttachedToWindow, which reloads
		// the image through setImage.
		mBitmapCache.clearAndRecycle();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		VRBeaconListeners.getInstance().addReportingChangedListener( this );
		VRRecordTrackListenerKeeper.getInstance().addTrackRecordingListener( this );
		VROverlayHiddenToggleListeners.getInstance().addListener( this );
		// Refreshing after registering makes the icon reflect the state as it is at attach time,
		// not only after the next event.
		refresh();
	}

	
	@Override
	public void setLabel(String label) {}

	@Override
	public void setValue(String value) {}

	@Override
	public void setValue(double value) {}

	@Override
	public void setUnits(String units) {}

	@Override
	public void prepareField() {}

	@Override
	public void onPositionUpdateSecondStep(VRGPSPosition pos) {}

	@Override
	protected void onRecordTrackUpdatedSecondStep(VRTrack track) {}

	@Override
	protected void onNavigationStateRecalculatedSecondStep() {}


	@Override
	public void onReportingStateChanged( boolean isReporting ) {
		refresh();
	}

	@Override
	public void onRecordTrackStarted( VRTrack track ) {
		refresh();
	}

	@Override
	public void onRecordTrackStopped( VRTrack track ) {
		refresh();
	}

	/**
	 * Only the start and stop of recording change the icon; reset and per-point updates are
	 * ignored.
	 */
	@Override
	public void onRecordTrackReset( VRTrack track ) {}

	@Override
	public void onRecordTrackUpdated( VRTrack track ) {}

	@Override
	public void overlayHiddenChanged() {
		refresh();
	}
	
	
}
