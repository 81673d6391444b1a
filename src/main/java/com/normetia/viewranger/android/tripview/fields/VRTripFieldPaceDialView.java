/*
 * Shows a dial whose needle gives the difference between the current GPS speed and the trip view
 * target speed, in the speed unit picked by the document's length type. The constructor builds a
 * vertical panel with a title label above a weighted dial, and chooses the dial colours once for
 * night or day mode. prepareField sets the title, the unit text under the needle and a fixed
 * scale, then draws from the last known fix. Each later position update goes through
 * onPositionUpdateSecondStep into refreshSpeed, so the needle follows the live fix.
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
import com.normetia.viewranger.android.tripview.fields.dials.VRDialsPaceView;
import com.normetia.viewranger.android.tripview.picker.VRTripViewPicker;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.overlay.VRTrack;

public class VRTripFieldPaceDialView extends VRTripFieldView
{
	private TextView mLabel = null;
	private VRDialsPaceView mDialView = null;
	
	public VRTripFieldPaceDialView( Context context,ContainerType type ) {
		super( context,type );
		
		LinearLayout back = new LinearLayout(context);
		back.setOrientation( LinearLayout.VERTICAL );	
		back.setGravity(  Gravity.CENTER_HORIZONTAL );
		addView( back,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT );
		
		mLabel = new TextView( context );
		formatLabelTextView( mLabel );
		formatLabelBackground( mLabel );
		back.addView( mLabel,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT );

		mDialView = new VRDialsPaceView( context );
		// A height of 1 with weight 1 lets the dial take all vertical space left over after the
		// label, and the 5 dp margins keep it off the edges.
		back.addView( mDialView,LinearLayout.LayoutParams.MATCH_PARENT,1 );
		LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams)mDialView.getLayoutParams();
		ll.weight = 1;
		int margin = Draw.dpToPixel( getResources(), 5 );
		ll.bottomMargin = margin;
		ll.topMargin = margin;
		ll.rightMargin = margin;
		ll.leftMargin = margin;
		
		setTextSizeForSecondaryLabel( mLabel );
		
		// Colours are set only here, at construction. Night mode uses one night text colour for
		// all three dial colours and leaves the needle colours as they are.
		if( VRMapDocument.getDocument().isNightMode() ) {
			int day_text = VRApplication.getAppContext().getColor( R.color.vr_night_mode_text );
			mDialView.setColors( day_text,day_text,day_text );
		} else {
			int text =  color( R.color.tripview_clock_axis_text );
			mDialView.setColors( text,text,text );
			mDialView.setNeedleColors(color( R.color.tripview_needle_light_grey_top),
					color( R.color.tripview_needle_light_grey_bottom));
		}
	}
	
	private int color( int r ) {
		return getResources().getColor( r );
	}
	
	// Shows the difference between the current speed and the target speed
	private void refreshSpeed( VRGPSPosition pos ) {
		// The value stays 0 when there is no fix or its course data is invalid, so the needle
		// rests at zero rather than at minus the target.
		float value = 0;
		if( pos!=null && pos.courseDataValid() ) {
			double speed = 0;
			// Length type 1 gives mph, 2 gives knots and anything else gives km/h. The target is
			// subtracted as a plain number in that unit, so 12 km/h against a target of 10 sets
			// the needle to +2.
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
			value = (float)(speed - VRMapDocument.getDocument().getTripViewTargetSpeed());
		}
		mDialView.setValue( value,false );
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
		setLabel( label );
		
		mDialView.setNeedleBottomText( VRUnits.getSpeedUnitAbbreviation(
				VRMapDocument.getDocument().getLengthType() ));

		// The dial maximum is fixed at 5 in the current unit and does not depend on the target
		// speed.
		float value = 5;
		mDialView.setValueMax( value );
		
		refreshSpeed( VRApplication.getGps().getLastGPSPosition() );
	}
	
	@Override
	protected void onRecordTrackUpdatedSecondStep( VRTrack track ) {
		
	}

	@Override
	protected void onNavigationStateRecalculatedSecondStep() {}
	
	@Override
	public void onPositionUpdateSecondStep( VRGPSPosition pos ) {
		refreshSpeed( pos );
	}
	
	
}
