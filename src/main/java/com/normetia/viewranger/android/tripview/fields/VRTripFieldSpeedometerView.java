/*
 * Draws a speedometer dial for one of three field types: 42 shows the current GPS speed, 44 the
 * recorded track's average speed and 45 its average moving speed. prepareField sets the title and
 * unit text, sizes the dial from the target speed, highlights the target and picks needle colours,
 * then runs both refresh paths. Each refresh method returns at once when the field type is not its
 * own, so only one path drives the needle. Position updates feed the current-speed path and
 * recorded-track updates feed the average path, both in the unit chosen by the document's length
 * type.
 */
package com.normetia.viewranger.android.tripview.fields;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.tripview.fields.dials.VRDialsSpeedometerView;
import com.normetia.viewranger.android.tripview.picker.VRTripViewPicker;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.tripview.VRTripViewUtils;

public class VRTripFieldSpeedometerView extends VRTripFieldView
{
	private TextView mLabel = null;
	private VRDialsSpeedometerView mDial = null;
	
	public VRTripFieldSpeedometerView( Context context,ContainerType type ) {
		super( context,type );
		
		LinearLayout back = new LinearLayout(context);
		back.setOrientation( LinearLayout.VERTICAL );	
		back.setGravity(  Gravity.CENTER_HORIZONTAL );
		addView( back,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT );
		
		mLabel = new TextView( context );
		formatLabelTextView( mLabel );
		formatLabelBackground( mLabel );
		back.addView( mLabel,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT );

		mDial = new VRDialsSpeedometerView( context );
		// A height of 1 with weight 1 makes the dial fill the space below the label.
		back.addView( mDial,LinearLayout.LayoutParams.MATCH_PARENT,1 );
		LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams)mDial.getLayoutParams();
		ll.weight = 1;
		int margin = Draw.dpToPixel( getResources(), 5 );
		ll.bottomMargin = margin;
		ll.topMargin = margin;
		ll.rightMargin = margin;
		ll.leftMargin = margin;
		
		setTextSizeForSecondaryLabel( mLabel );
	}
	
	private int color( int r ) {
		return getResources().getColor( r );
	}
	
	private void refreshCurrentSpeed( VRGPSPosition pos ) {
		// Only type 42 follows live positions; the average types ignore GPS fixes.
		if( getFieldType()!=42 ) return;
		
		// Speed stays 0 when there is no fix or its course data is invalid.
		double speed = 0;
		if( pos!=null && pos.courseDataValid() ) {
			// Length type 1 gives mph, 2 gives knots and anything else gives km/h, matching the
			// unit text set in prepareField.
			switch( VRMapDocument.getDocument().getLengthType() ) {
				case 1:
					speed = pos.speedInMilesPH();
					break;
				case 2:
					speed = pos.speedInKnots();
					break;
				default:
					speed = pos.speedInKph();
					break;
			}
		}
		mDial.setValue( (float)speed );
		// The target highlight is read again with every reading, while the dial maximum is set
		// only in prepareField.
		refreshTargetSpeed();
	}
	
	private void refreshAverageSpeed() {
		if( !( getFieldType()==44 ||
				getFieldType()==45 ) ) return;
		
		// field type 45 shows the average speed while moving only
		boolean optionMoving = getFieldType()==45;
		
		VRRecordTrackController rc = VRRecordTrackControllerKeeper.getInstance();
		// Stays 0 m/s when there is no controller or no record track, so the dial then shows 0.
		double aSpeedMS = 0;
		if( rc!=null ) {
			VRTrack t = rc.getRecordTrack();
			if( t!=null ) { 
				aSpeedMS = optionMoving ? t.getAverageMovingSpeed() : t.getAverageSpeed();
			}
		}
		
		// The track average is in metres per second and is converted with the same length type
		// mapping as the live speed.
		double speed = 0;
		switch( VRMapDocument.getDocument().getLengthType() ) {
			case 1:
				speed = VRUnits.getSpeedInMilesPH( aSpeedMS );
				break;
			case 2:
				speed = VRUnits.getSpeedInKnots( aSpeedMS );
				break;
			default:
				speed = VRUnits.getSpeedInKph( aSpeedMS );
				break;
		}
		mDial.setValue( (float)speed );
		refreshTargetSpeed();
	}

	/**
	 * Writes the speed with one decimal place when VRTripViewUtils.showDecimalForSpeed allows it
	 * for this m/s value, and with none otherwise.
	 */
	protected String speedMetresPerSecondToString( double ms,int lengthType ) {
		boolean showFract = VRTripViewUtils.showDecimalForSpeed( ms );
		return VRUnits.writeSpeedMetresPerSecondToString( ms,lengthType,false,showFract?1:0 );
	}
	
	@Override
	public void setLabel( String s ) {
		mLabel.setText( s );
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
		String label = str( id );
		mLabel.setText( label );

		mDial.setNeedleBottomText( VRUnits.getSpeedUnitAbbreviation( 
				VRMapDocument.getDocument().getLengthType() ));

		float value = VRMapDocument.getDocument().getTripViewTargetSpeed();
		// The maximum is 1.6 times the target, truncated to an int. A target of 10 gives 16, and a
		// target of 0 gives a maximum of 0.
		mDial.setMaxSpeed( (int)(1.6f*value) );
		refreshTargetSpeed();

		// Night mode recolours the axis marks and needle text only. Day mode sets only the needle
		// colours: red for type 42 and light grey for the other types.
		if( VRMapDocument.getDocument().isNightMode() ) {
			int day_text = VRApplication.getAppContext().getColor( R.color.vr_night_mode_text );
			mDial.setAxisMarksColor( day_text,day_text,day_text );
			mDial.setNeedleTextColor( day_text );
		} else {
			if( getFieldType()==42 ) {
				mDial.setNeedleColors(color( R.color.tripview_needle_red_top), 
						color( R.color.tripview_needle_red_bottom));
			} else if( getFieldType()==45 ) {
				mDial.setNeedleColors(color( R.color.tripview_needle_light_grey_top), 
						color( R.color.tripview_needle_light_grey_bottom));
			} else { 
				mDial.setNeedleColors(color( R.color.tripview_needle_light_grey_top), 
						color( R.color.tripview_needle_light_grey_bottom));
			}
		}
		
		// Both are called, and each one checks the field type itself, so only the matching one
		// moves the needle.
		refreshCurrentSpeed( VRApplication.getGps().getLastGPSPosition() );
		refreshAverageSpeed();
	}
	
	private void refreshTargetSpeed() {
		float f = VRMapDocument.getDocument().getTripViewTargetSpeed();
		mDial.setHighlightSpeed( f );
	}
	
	@Override
	protected void onRecordTrackUpdatedSecondStep( VRTrack track ) {
		// This type check matches the guard inside refreshAverageSpeed.
		boolean refreshAverageSpeed =
			getFieldType()==44 ||
			getFieldType()==45;
		if( refreshAverageSpeed ) {
			refreshAverageSpeed();
		}
	}

	@Override
	protected void onNavigationStateRecalculatedSecondStep() {}
	
	@Override
	public void onPositionUpdateSecondStep( VRGPSPosition pos ) {
		refreshCurrentSpeed( pos );
	}
	
	
}
