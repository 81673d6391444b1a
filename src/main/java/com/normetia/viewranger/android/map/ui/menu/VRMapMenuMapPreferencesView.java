/*
 * Builds a vertical panel of map preference rows from the settings field list, and acts as the
 * display those fields call back into. The constructor asks VRSettingsFieldLists for display
 * fields and wraps each BooleanField or IntOptionsField in a row view. A click on a row hands
 * control to the field's wasClicked, with this view as the display. Either callback it passes
 * refreshes the row and tells the listener that map preferences changed. Of the display methods,
 * showMessage forwards to the listener, showMenuForIntOptions opens an option menu, and
 * executeInTheBackGround runs work on a new thread, posting the follow-up to the main handler.
 */
package com.normetia.viewranger.android.map.ui.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.controls.VRMenu;
import com.normetia.viewranger.android.controls.VRMenu.MenuItem;
import com.normetia.viewranger.android.controls.VROneStateDrawable;
import com.normetia.viewranger.android.controls.VRRoundedButton;
import com.normetia.viewranger.android.controls.menu.VRPopupMenu;
import com.normetia.viewranger.android.controls.menu.VRPopupMenuButton;
import com.normetia.viewranger.android.controls.menu.VRStyle;
import com.normetia.viewranger.android.map.VRMapUIActionsListener;
import com.normetia.viewranger.android.settings.VRSettingsFieldLists;
import com.normetia.viewranger.android.settings.VRSettingsFields.BooleanField;
import com.normetia.viewranger.android.settings.VRSettingsFields.IntOptionsField;
import com.normetia.viewranger.android.settings.VRSettingsFields.OnColorSelected;
import com.normetia.viewranger.android.settings.VRSettingsFields.OnDoubleOptionSelected;
import com.normetia.viewranger.android.settings.VRSettingsFields.OnFilePathSelected;
import com.normetia.viewranger.android.settings.VRSettingsFields.OnIntOptionSelected;
import com.normetia.viewranger.android.settings.VRSettingsFields.OnStringEntered;
import com.normetia.viewranger.android.settings.VRSettingsFields.SettingsFieldsDisplay;
import com.normetia.viewranger.android.settings.VRSettingsFields.VRSettingsField;
import com.normetia.viewranger.android.settings.VRSettingsOptionLists.DoubleOptionsProvider;
import com.normetia.viewranger.android.settings.VRSettingsOptionLists.IntOptionSelected;
import com.normetia.viewranger.android.settings.VRSettingsOptionLists.IntOptionsProvider;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.List;

public class VRMapMenuMapPreferencesView extends FrameLayout implements SettingsFieldsDisplay {

	/**
	 * Bound to the Looper of the thread that constructs the view, so runnables posted through it
	 * run there. It is used for the back button's image loading and to return from
	 * executeInTheBackGround.
	 */
	private Handler						mHandler					= new Handler();
	/**
	 * Receives settings-changed notifications and messages; it is never null-checked, so a null
	 * listener fails on the first row click or message.
	 */
	private VRMapUIActionsListener	mListener					= null;
	private VRBitmapCache				mBitmapCache				= null;
	
	private LinearLayout				mPnlBack;
	private LinearLayout				mPnlTop;
	private LinearLayout                mPnlList;
	/**
	 * mPnlBack stacks a right-aligned mPnlTop above mPnlList, which holds one row per supported
	 * field followed by the optional back button. A null onBackCliked adds no button;
	 * styleBackAsDone picks the done icon and text instead of the back-to-map ones.
	 */
	public VRMapMenuMapPreferencesView( Context context, VRBitmapCache bitmapCache, VRMapUIActionsListener listener,
	        Runnable onBackCliked, boolean styleBackAsDone ) {
		super( context );
		
		mListener = listener;
		mBitmapCache = bitmapCache;
		
		mPnlBack = new LinearLayout( context );
		mPnlBack.setOrientation( LinearLayout.VERTICAL );
		// Full width, with height taken from content.
		addView( mPnlBack, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
				
		mPnlTop = new LinearLayout( context );
		mPnlBack.addView( mPnlTop, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		( ( LinearLayout.LayoutParams ) mPnlTop.getLayoutParams() ).gravity = Gravity.RIGHT;
		
		mPnlList = new LinearLayout( context );
		mPnlList.setOrientation( LinearLayout.VERTICAL );
		mPnlBack.addView( mPnlList, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
		
		// Rows keep the order of the returned list. Fields that are neither BooleanField nor
		// IntOptionsField leave v null and get no row.
		List<VRSettingsField> settings = VRSettingsFieldLists.getDisplayFields( context, true, listener );
		for ( VRSettingsField s : settings ) {
			View v = null;
			if ( s instanceof BooleanField )
				v = new BooleanSettingView( context, ( BooleanField ) s );
			else if ( s instanceof IntOptionsField ) {
				v = new IntChoisesSettingView( context, ( IntOptionsField ) s );
			}
			if ( v != null )
				mPnlList.addView( v, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
		}
		
		// add BackToMap button to list
		if ( onBackCliked != null ) {
			VRRoundedButton btn = VRPopupMenuButton.getButtonStyledAsMain( context );
			if ( styleBackAsDone ) {
				btn.setImgLeft( R.drawable.ic_ranger_action_done, mBitmapCache, mHandler );
				btn.setText( str(R.string.simple_done) );
			}
			else {
				btn.setImgLeft( VRPopupMenu.backButtonImageResource(), mBitmapCache, mHandler );
				btn.setText( str(R.string.back_to_map) );
			}
			
			// The width is half of getScreenMinWidth, e.g. 720 px gives a 360 px button. The
			// layout params are read after addView because addView creates them, and the cast
			// holds because the parent is a LinearLayout.
			mPnlList.addView( btn, MiscUtils.getScreenMinWidth( context ) / 2, LayoutParams.WRAP_CONTENT );
			LinearLayout.LayoutParams lp = ( LinearLayout.LayoutParams ) btn.getLayoutParams();
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			lp.topMargin = Draw.dp( 40 );
			
			btn.setOnClickListener( new OnClickListener() {
				public void onClick( View v ) {
					onBackCliked.run();
				}
			} );
		}
	}
	
	/**
	 * Builds the highlight background used by both row types: 10 dp corners, a 1 dp border, and
	 * VRStyle's focused top and bottom colors, with the bottom color passed twice. The drawable is
	 * tied to the given view, so each row builds its own.
	 */
	private VROneStateDrawable getItemFocusedDrawable( View view ) {
		VROneStateDrawable res = new VROneStateDrawable();
		res.setView( view );
		res.getCorners().setAll( Draw.dp( 10 ) );
		res.setBorderWidth( Draw.dp( 1 ) );
		res.getColors().set(
			VRStyle.getMenuBtnBackFocusedTop(),
			VRStyle.getMenuBtnBackFocusedBtm(),
			VRStyle.getMenuBtnBackFocusedBtm() );
		return res;
	}
	
	private String str( int resource ) {
		return getContext().getString( resource );
	}
	
	/**
	 * Row for an on/off setting: a label taking the spare width, and a 25 dp enabled or disabled
	 * icon on the right.
	 */
	private class BooleanSettingView extends LinearLayout {
		protected BooleanField	mSetting;
		private TextViewMy		mLabel;
		private VRImageView		mImg;
		
		public BooleanSettingView( Context context, final BooleanField setting ) {
			super( context );
			mSetting = setting;
			
			setOrientation( LinearLayout.HORIZONTAL );
			setMinimumHeight( Draw.dp( 60 ) );
			// Combines a transparent ColorDrawable(0) with this row's highlight drawable through
			// MiscUtils.getStateListDrawable.
			setBackgroundDrawable( MiscUtils.getStateListDrawable(
				new ColorDrawable( 0 ),
				getItemFocusedDrawable( this )
				) );
			
			mLabel = new TextViewMy( context );
			addView( mLabel, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
			LinearLayout.LayoutParams lp = ( LinearLayout.LayoutParams ) mLabel.getLayoutParams();
			lp.gravity = Gravity.CENTER_VERTICAL;
			// Weight 1 on a WRAP_CONTENT label lets it absorb the leftover row width, which pushes
			// the icon to the right edge.
			lp.weight = 1;
			
			mImg = new VRImageView( context );
			addView( mImg, Draw.dp( 25 ), Draw.dp( 25 ) );
			lp = ( LinearLayout.LayoutParams ) mImg.getLayoutParams();
			lp.gravity = Gravity.CENTER_VERTICAL;
			
			// Must come after both mLabel and mImg are created, since refresh writes to both.
			refresh();
			
			setOnClickListener( new OnClickListener() {
				public void onClick( View v ) {
					// The field decides what a click does and may call back into this display.
					// Both runnables do the same refresh and notify, so the row shows the new
					// state whichever one the field runs.
					mSetting.wasClicked( getContext(), VRMapMenuMapPreferencesView.this, new Runnable() {
						public void run() {
							refresh();
							mListener.actionsMapPrefsSettingsChanged();
						}
					}
					, new Runnable() {
						public void run() {
							refresh();
							mListener.actionsMapPrefsSettingsChanged();
						}
					}
					);
				}
			} );
		}
		
		/**
		 * Re-reads the name and value from the field on every call. True shows the enabled icon;
		 * false shows the disabled icon.
		 */
		void refresh() {
			mLabel.setText( mSetting.getName( getContext() ) );
			mImg.setImage( mSetting.getValue()
				? R.drawable.ic_ranger_map_menu_prefs_option_enabled
				: R.drawable.ic_ranger_map_menu_prefs_option_disabled
			, mBitmapCache );
			invalidate();
		}
	}
	
	/**
	 * Row for a setting picked from integer options: a title, the field's caption and a
	 * description line, stacked in an inner vertical layout with 10 dp side padding.
	 */
	private class IntChoisesSettingView extends LinearLayout {
		private IntOptionsField		mSetting;
		private TextView			mMyTitle;
		private TextView			mMyCaption, mMyDescription;
		
		public IntChoisesSettingView( Context context, final IntOptionsField setting ) {
			super( context );
			
			mSetting = setting;
			
			setOrientation( LinearLayout.VERTICAL );
			setGravity( Gravity.CENTER_VERTICAL );
			setMinimumHeight( Draw.dp( 60 ) );
			setBackgroundDrawable( MiscUtils.getStateListDrawable(
				new ColorDrawable( 0 ),
				getItemFocusedDrawable( this )
				) );
			setPadding( Draw.dp( 10 ), 0, Draw.dp( 10 ), 0 );
			
			LinearLayout back = new LinearLayout( context );
			back.setOrientation( LinearLayout.VERTICAL );
			
			addView( back, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
			mMyTitle = new TextViewMy( context );
			back.addView( mMyTitle, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
			
			// Passing true selects the secondary style, which uses 14 sp text instead of 15.
			mMyCaption = new TextViewMy( context, true );
			back.addView( mMyCaption, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
			
			mMyDescription = new TextViewMy( context, true );
			back.addView( mMyDescription, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
			
			refresh();
			
			setOnClickListener( new OnClickListener() {
				public void onClick( View v ) {
					// If the field calls showMenuForIntOptions on this display, the option menu
					// opens, and the chosen value reaches one of these runnables through the
					// field.
					mSetting.wasClicked( getContext(), VRMapMenuMapPreferencesView.this, new Runnable() {
						public void run() {
							refresh();
							mListener.actionsMapPrefsSettingsChanged();
						}
					}, new Runnable() {
						public void run() {
							refresh();
							mListener.actionsMapPrefsSettingsChanged();
						}
					} );
				}
			} );
		}
		
		/**
		 * Title and caption are fetched from the field on each refresh, so they show whatever the
		 * field reports after a change.
		 */
		void refresh() {
			mMyTitle.setText( mSetting.getName( getContext() ) );
			mMyCaption.setText( mSetting.getCaption( getContext() ) );
			mMyDescription.setText( "asdasdsadasd" );
			
			invalidate();
		}
	}
	
	/**
	 * Both branches use black by day and rgb(0xaa, 0xaa, 0xaa) grey at night, differing only in
	 * size: 14 for secondary text, 15 otherwise. Night mode is read once at construction, so a
	 * later switch does not recolor existing labels.
	 */
	private static class TextViewMy extends TextView {
		public TextViewMy( Context context ) {
			this(context, false);
		}
		
		public TextViewMy( Context context, boolean secondary ) {
			super( context );
			
			final int nightColor = Color.rgb( 0xaa, 0xaa, 0xaa );
			if (secondary) {
				setTextSize( 14 );
				setTextColor( !VRMapDocument.getDocument().isNightMode() ? Color.BLACK : nightColor );
			}
			else {
				setTextSize( 15 );
				setTextColor( !VRMapDocument.getDocument().isNightMode() ? Color.BLACK : nightColor );
			}
		}
	}
	
	/**
	 * The after runnable is posted to mHandler only when background returns normally; if
	 * background throws, after never runs. There is no join or cancellation, and the thread holds
	 * this view until it ends.
	 */
	public void executeInTheBackGround( final Runnable background, final Runnable after ) {
		Thread t = new Thread( new Runnable() {
			public void run() {
				background.run();
				mHandler.post( after );
			}
		} );
		t.start();
	}
	
	@Override
	public void showMessage( String message , boolean isError) {
		// Messages are shown by the map UI listener rather than by this view.
		mListener.showMessage( message, isError );
	}

	@Override
	public void displayFields( String header, String description, 
			int imgRes, List<VRSettingsField> fields ) {
		//not used for this display
	}

	@Override
	public void hideDialog() {
		//not used for this display	
	}

	@Override
	public void oneStepBack() {
		//not used for this display
	}

	@Override
	public void showColorPicker( String title , int currentColor, OnColorSelected action) {
		//not used for this display
		
	}

	@Override
	public void showIntInputDialog( final String name , int currVal,
			int min , int max , final OnIntOptionSelected action) {
		//not used for this display		
	}	

	@Override
	public void showMenuForDoubleOptions( String title , DoubleOptionsProvider optProv,
			double currVal , final OnDoubleOptionSelected action) {
		//not used for this display		
	}

	@Override
	public void showMenuForIntOptions( final String title , IntOptionsProvider intOptionsProvider,
			int current ,final OnIntOptionSelected action) {
		// The provider builds the menu items around the current value. Each selection is passed to
		// action unchanged, and the menu opens full-screen through VRMenu.showAsScreen.
		List<MenuItem> options = intOptionsProvider.getOptions( getContext(), current, new IntOptionSelected() {
			
			@Override
			public void optionSelected( int option ) {
				action.optionSelected( option );				
			}
		} );
		VRMenu m = new VRMenu();
		m.setTitle( title );
		m.add( options );
		m.showAsScreen( getContext() );
	}

	@Override
	public void showPasswordInput( String title, String currVal, OnStringEntered action ) {
		//not used for this display
	}

	@Override
	public void showRingtonePicker( String title , String currPath ,OnFilePathSelected action) {
		//not used for this display		
	}
	
}
