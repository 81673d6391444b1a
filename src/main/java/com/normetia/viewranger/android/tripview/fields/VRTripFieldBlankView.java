/*
 * Shows a placeholder trip field that has a title label and, under it, an italic hint text. The
 * title label uses the base class's label formatting. prepareField sets the title to the
 * empty-field string. The value, label and unit setters ignore their input, and the position,
 * recorded-track and navigation hooks are empty, so nothing updates this view after it is
 * prepared.
 */
package com.normetia.viewranger.android.tripview.fields;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.overlay.VRTrack;

public class VRTripFieldBlankView extends VRTripFieldView
{
    private TextView                    mLabel;
    
    public VRTripFieldBlankView(Context context, VRTripFieldView.ContainerType containerType)
    {
        super( context, containerType );
        
        int textValueColor      = (getResources().getColor(R.color.tripview_text_value_normal));

        // The vertical panel fills the whole field and centres its children horizontally.
        LinearLayout pnl        = (new LinearLayout( context) );
        pnl.setOrientation      ( LinearLayout.VERTICAL );
        pnl.setGravity          ( Gravity.CENTER_HORIZONTAL );
        addView                 ( pnl, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );
        
        mLabel                  = (new TextView(context));
        formatLabelTextView     (mLabel);
        formatLabelBackground   (mLabel);
        pnl.addView             (mLabel, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        TextView lbl            = (new TextView( context ));
        // The hint takes its pressed state from its parent panel, so it can switch colour with it.
        lbl.setDuplicateParentStateEnabled  ( true );
        lbl.setGravity          ( Gravity.CENTER );
        lbl.setTypeface         ( Typeface.defaultFromStyle( Typeface.ITALIC ) );
        lbl.setTextSize         ( 15f );
        lbl.setTextColor        ( textValueColor );
        lbl.setText             ( context.getString( R.string.q_tripview_blank_hint ) );
        pnl.addView             ( lbl, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        
        LinearLayout.LayoutParams lp    = 
                (LinearLayout.LayoutParams) lbl.getLayoutParams();
        // Weight 1 gives the hint all height left below the title, and its centre gravity places
        // the text in the middle of that space.
        lp.weight                       = 1f;
    }

    @Override
    public void setLabel( String value )
    {
        // ignore
    }

    @Override
    public void setUnits( String value )
    {
        // ignore
    }

    @Override
    public void setValue( String value )
    {
        // ignore
    }
    
    @Override
    public void setValue( double mpsRawValue )
    {
        // ignore
    }

    @Override
    public void prepareField()
    {
        mLabel.setText( getContext().getString( R.string.q_tripview_empty ) );
    }

    @Override
    public void onPositionUpdateSecondStep(VRGPSPosition position)
    {
    }

    @Override
    protected void onRecordTrackUpdatedSecondStep(VRTrack recordTrack)
    {
    }

    @Override
    protected void onNavigationStateRecalculatedSecondStep()
    {
    }

}
