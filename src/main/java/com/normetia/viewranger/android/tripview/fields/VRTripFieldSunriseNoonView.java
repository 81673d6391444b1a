/*
 * Shows sunrise, solar noon and sunset times for the last GPS fix, each as a tinted icon with
 * auto-sized text, under a title label. The three ImageAndLabel cells are built once and placed by
 * layoutForSmallSize, with sunrise and sunset in one row and noon in a second, or by
 * layoutForBiggerSize, with all three in one row. clearLayout detaches the cells first so they can
 * be re-parented. Position updates post refreshTimes to a handler. refreshTimes remembers the fix
 * it last computed from and recomputes only after the fix moves more than 1 km, showing "--" when
 * there is no valid fix.
 */
package com.normetia.viewranger.android.tripview.fields;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.util.VRSolarUtils;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.tripview.picker.VRTripViewPicker;
import com.normetia.viewranger.android.utils.VRUtils;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.location.VRGPSHolder;
import com.normetia.viewranger.overlay.VRTrack;

public class VRTripFieldSunriseNoonView extends VRTripFieldView
{
	/**
	 * A Handler created with no arguments uses the looper of the thread that constructs the view,
	 * so refreshTimes runs on that thread.
	 */
	private Handler mHandler = new Handler();
	private VRBitmapCache mBitmapCache = new VRBitmapCache(); 

	private TextView mLabel;
	private LinearLayout mPnlLabels;
	private ImageAndLabel mSunrise;
	private ImageAndLabel mNoon;
	private ImageAndLabel mSunset;

	/**
	 * The fix the shown times were computed from. It is null before the first valid fix and after
	 * an invalid one, which forces the next valid fix to recompute.
	 */
	private VRGPSPosition mLastCalculatedSunsetPosition = null;	

	private Runnable mRefreshRunnable = new Runnable() {
		public void run() {
			refreshTimes();
		}
	};
	
	public VRTripFieldSunriseNoonView( Context context,ContainerType type ) {
		super( context,type );
		
		LinearLayout pnlV = new LinearLayout(context);
		pnlV.setGravity( Gravity.CENTER_HORIZONTAL );
		pnlV.setOrientation( LinearLayout.VERTICAL );
		addView( pnlV,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT );
		
		mLabel = new TextView( context );
		formatLabelTextView( mLabel );
		formatLabelBackground( mLabel );
		pnlV.addView( mLabel, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		
		mPnlLabels = new LinearLayout( context );
		mPnlLabels.setOrientation( LinearLayout.VERTICAL );
		pnlV.addView( mPnlLabels, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		((LinearLayout.LayoutParams)mPnlLabels.getLayoutParams() ).weight = 1;
		
		mSunrise = new ImageAndLabel( context );
		mNoon    = new ImageAndLabel( context );
		mSunset  = new ImageAndLabel( context );
		
		// The field starts in the two-row layout.
		layoutForSmallSize( context );
		
		refreshImages();
	}
	
	private void clearLayout() {
		// removeAllViews drops the old row panels, but each cell is still a child of its old row.
		// Each cell is removed from whatever parent holds it, because Android throws when a view
		// that already has a parent is added to another.
		mPnlLabels.removeAllViews();
		ViewParent parent;
		
		parent = mSunrise.getParent();
		if( parent!=null && parent instanceof ViewGroup ) {
			((ViewGroup)parent).removeView( mSunrise );
		}
		
		parent = mNoon.getParent();
		if( parent!=null && parent instanceof ViewGroup ) {
			((ViewGroup)parent).removeView( mNoon );
		}
		
		parent = mSunset.getParent();
		if( parent!=null && parent instanceof ViewGroup ) {
			((ViewGroup)parent).removeView( mSunset );
		}
	}
	
	 
	private void layoutForBiggerSize( Context context ) {
		clearLayout();
		LinearLayout pnl = new LinearLayout( context );
		pnl.setGravity( Gravity.CENTER_VERTICAL );
		mPnlLabels.addView( pnl, LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT );
		
		pnl.addView( mSunrise,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT );
		((LinearLayout.LayoutParams)mSunrise.getLayoutParams() ).weight = 1;
		pnl.addView( mNoon,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT );
		((LinearLayout.LayoutParams)mNoon.getLayoutParams() ).weight = 1;
		pnl.addView( mSunset,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT );
		((LinearLayout.LayoutParams)mSunset.getLayoutParams() ).weight = 1;
	}
	
	private void layoutForSmallSize( Context context ) {
		clearLayout();
		
		LinearLayout line1 = new LinearLayout( context );
		mPnlLabels.addView( line1,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT );
		((LinearLayout.LayoutParams)line1.getLayoutParams()).weight = 1;
		
		LinearLayout line2 = new LinearLayout( context );
		mPnlLabels.addView( line2,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT );
		((LinearLayout.LayoutParams)line2.getLayoutParams()).weight = 1;

		line1.addView( mSunrise,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT );
		((LinearLayout.LayoutParams)mSunrise.getLayoutParams()).weight = 0.5f;
		line1.addView( mSunset,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT );
		((LinearLayout.LayoutParams)mSunset.getLayoutParams()).weight = 0.5f;
		
		// Noon gets width 1 with weight 0.5, and the empty TextView fills the other half. This
		// keeps noon at half width under sunrise instead of stretching across the row.
		line2.addView( mNoon,1,LinearLayout.LayoutParams.MATCH_PARENT );
		((LinearLayout.LayoutParams)mNoon.getLayoutParams()).weight = 0.5f;
		
		TextView t = new TextView( context );
		line2.addView( t,1,LinearLayout.LayoutParams.MATCH_PARENT );
		((LinearLayout.LayoutParams)t.getLayoutParams()).weight = 0.5f;
	}

	@Override
	protected void onAttachedToWindow() {
		// Icons are reloaded on attach because onDetachedFromWindow recycled the cache that held
		// them.
		refreshImages();
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		mBitmapCache.clearAndRecycle();
		super.onDetachedFromWindow();
	}
	
	private void refreshImages() {
		mSunrise.setImage( R.drawable.ic_sunrise,mBitmapCache );
		mNoon.setImage( R.drawable.ic_noon,mBitmapCache );
		mSunset.setImage( R.drawable.ic_sunset,mBitmapCache );
	}
	
	@Override
	public void setLabel( String s ) {
		mLabel.setText( s );
	}
	
	private void refreshTimes() {
		VRGPSHolder holder = VRApplication.getGps();	
		VRGPSPosition pos = holder.getLastGPSPosition();
		short country = VRMapDocument.getDocument().getCountry();
		// only recalculate after moving more than 1 km from the last calculated position
		boolean forceRefresh = false;
		// Distance is measured between eastings and northings in the grid of the document's
		// country.
		if( pos!=null && pos.isValid() ) {
			VRIntegerPoint ptOther = new VRIntegerPoint( pos.easting( country ),pos.northing( country ) );
			if( mLastCalculatedSunsetPosition!=null ) {
				VRIntegerPoint ptLastFix = new VRIntegerPoint( mLastCalculatedSunsetPosition.easting( country ), mLastCalculatedSunsetPosition.northing( country ) );
				double distMetres = VRCoordConvertor.getConvertor().distanceBetweenPointsMetres( ptOther, ptLastFix );
				// For example, a move of 1200 m sets forceRefresh, while a move of 800 m leaves
				// the displayed times as they are.
				if( distMetres > 1000 ) {
					forceRefresh = true;
				}
			} else {
				// The first valid fix, or the first after an invalid one, always computes times.
				forceRefresh = true;
			}
		}
		
		String sunrise,sunset,noon;
		if( pos!=null && pos.isValid() ) {
			// Returning early leaves the displayed text and the remembered fix untouched.
			if( !forceRefresh )  {
				return;
			}
			mLastCalculatedSunsetPosition = pos;
			sunrise = VRSolarUtils.getSunriseString( pos.latitude(), pos.longitude() );
			sunset  = VRSolarUtils.getSunsetString( pos.latitude(), pos.longitude() );
			noon    = VRSolarUtils.getSolarNoonString( pos.latitude(), pos.longitude() );
		} else {
			// Clearing the remembered fix makes the next valid fix recompute even if it is close
			// to the old one.
			mLastCalculatedSunsetPosition = null;
			sunrise = "--"; 
			sunset  = "--"; 
			noon    = "--"; 
		}

		mSunrise.setText( sunrise );
		mNoon.setText( noon );
		mSunset.setText( sunset );
		
	}
	
	@Override
	public void setValue( String v ) {}
	@Override
	public void setValue( double v ) {}
	
	@Override
	public void setUnits( String units ) {}
	
	@Override
	public void prepareField() {
		int id = VRTripViewPicker.titleResourceForFieldType( getFieldType() );
		String label = getContext().getString( id );
		setLabel( label );
		refreshTimes();
	}
	
	@Override
	public void onPositionUpdateSecondStep( VRGPSPosition pos ) {
		// The shared runnable is posted rather than run directly; each post runs refreshTimes
		// once, and the 1 km check keeps most runs cheap.
		mHandler.post( mRefreshRunnable );
	}
	
	@Override
	protected void onRecordTrackUpdatedSecondStep( VRTrack track ) {}

	@Override
	protected void onNavigationStateRecalculatedSecondStep() {}

	int dp( int pixels ) {
		return Draw.dpToPixel( getResources(), pixels );
	}
	
	/**
	 * A cell holding an auto-sized label and an icon. Its colour is chosen once at construction
	 * from the night mode setting.
	 */
	private class ImageAndLabel extends VRAutoSizedLabelView {
		/**
		 * The image size last requested, kept before it is clamped by the height, so the request
		 * can be applied again when the size changes.
		 */
		private int mLastAskedImageSize = 0;
		public ImageAndLabel( Context context ) {
			super( context );
			
			boolean nightMode = VRMapDocument.getDocument().isNightMode();
			int color = getResources().getColor( nightMode ? R.color.vr_night_mode_text : R.color.tripview_text_value_normal );
			VRImageView img = new VRImageView( context );
			img.setOverlayColorStandard( color );
			setMaxWidthPercentage( 0.75f );
			setTextColor( color,color );
			setDuplicateParentStateEnabled( true );
			setImgView( img );
			setImgSpace( VRTripFieldSunriseNoonView.this.dp( 1 ) );
			// The icon is 8% of the screen's smaller width but at least 25 dp. For example, 1080
			// px gives 86 px.
			int imgSize = (int)(VRUtils.getScreenMinWidth( context ) * 0.08);
			imgSize = Math.max( VRTripFieldSunriseNoonView.this.dp(25),imgSize );
			setImageSize( imgSize );
		}
		
		 @Override
		protected void onSizeChanged( int w,int h,int of,int oh ) {
		    super.onSizeChanged( w,h,of,oh );
		    // Reapplying the stored request recomputes the clamp against the new height. Before
		    // layout, getHeight is 0 and the clamp gives 0.
		    setImageSize( mLastAskedImageSize );
		 }
		 
		public void setImageSize( int sz ) {
			mLastAskedImageSize = sz;
			// The image is capped at 55% of the cell height. For example, a request of 86 with a
			// height of 100 gives 55.
			setImgSize( (int)Math.min( sz,getHeight() * 0.55f ));
			invalidate();
		}
		
		public void setImage( int imgResourceId,VRBitmapCache bc ) {
			getImgView().setImage( imgResourceId, bc );
		}
	}

}
