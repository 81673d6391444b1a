/*
 * Shows a small panel with two rounded buttons inside a transparent activity. One button opens the
 * field-type picker and the other opens the shortcut-type picker. show gives
 * VRTransparentActivity.showView a callback that builds the panel with the hosting activity. A
 * click calls the matching listener method and then finishes that activity. A tap on the
 * background also finishes the activity without calling the listener.
 */
package com.normetia.viewranger.android.tripview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.android.VRTransparentActivity;
import com.normetia.viewranger.android.VRViewsTempStorage;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRDialogPanel;
import com.normetia.viewranger.android.controls.VRRoundedButton;

public class VRTripShortcutOrFieldTypeDialog extends VRDialogPanel implements View.OnClickListener 
{
    private VRRoundedButton         mBtnPickFieldType;
    private VRRoundedButton         mBtnPickShortcutType;
    
     /**
      * Handed to setImgLeft with the bitmap cache when the button icons are set.
      */
     private Handler                 mHandler    = (new Handler());
     private VRTripTargetSpeedDialogListener mListener;
     /**
      * The hosting activity; finishing it is how the panel closes.
      */
     private Activity mActivity = null;
     
    public interface VRTripTargetSpeedDialogListener
    {
        void showFieldTypePicker();
        void showShortcutTypePicker();
    }

    /**
     * The panel is built later, inside the callback, once showView supplies the activity, so the
     * listener is captured as final.
     */
    public static void show(Context context, final VRTripTargetSpeedDialogListener listener)
    {
        VRTransparentActivity.showView(context, new VRViewsTempStorage.VRInitAndGetView()
        {
            @Override
            public View getView(VRActivity activity)
            {
                VRTripShortcutOrFieldTypeDialog dg = new VRTripShortcutOrFieldTypeDialog(activity, listener);
                return dg;
            }
        });
    }
    
    /**
     * Private, so the panel is built only through show.
     */
    private VRTripShortcutOrFieldTypeDialog(Activity context, VRTripTargetSpeedDialogListener listener)
    {
        super(context);
        
        mActivity = context;
        
        mListener = listener;
        
        LinearLayout pnlItems = getItemsPanel();
        pnlItems.setGravity(Gravity.CENTER_HORIZONTAL);
        
        int buttonsMinHeight = Draw.dp( 48 );
        int buttonsTextSize  = 18;
        
        {
            mBtnPickFieldType  = new VRRoundedButton( context );
            mBtnPickFieldType.setOnClickListener( this );
            mBtnPickFieldType.colorsSemiTransparent();
            mBtnPickFieldType.setMinimumHeight( buttonsMinHeight );
            mBtnPickFieldType.getLbl().setTextSize( buttonsTextSize );
            mBtnPickFieldType.setText( getResources().getString( R.string.q_tripview_field ) );
            mBtnPickFieldType.setImgLeft( R.drawable.ic_gears2, getBitmapCache(), mHandler );
            pnlItems.addView( mBtnPickFieldType, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        }
        
        {
            mBtnPickShortcutType  = new VRRoundedButton( context );
            mBtnPickShortcutType.setOnClickListener( this );
            mBtnPickShortcutType.colorsSemiTransparent();
            mBtnPickShortcutType.setMinimumHeight( buttonsMinHeight );
            mBtnPickShortcutType.getLbl().setTextSize( buttonsTextSize );
            mBtnPickShortcutType.setText( getResources().getString( R.string.q_set_shortcut_type ) );
            mBtnPickShortcutType.setImgLeft( R.drawable.ic_gears2, getBitmapCache(), mHandler );
            pnlItems.addView( mBtnPickShortcutType, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
            
            // Layout params exist only after addView, so the 5 dp gap above the second button is
            // set here.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mBtnPickShortcutType.getLayoutParams();
            lp.topMargin = Draw.dp( 5 );
        }
        
        // A tap outside the buttons closes the panel and tells the listener nothing.
        setOnBackgroundClicked( new Runnable() 
        {
            @Override
            public void run() 
            {
                closeDialog();
            }
        });
    }
    
    @Override
    public void onClick( View v) 
    {
        // The listener runs before the hosting activity is finished; the listener must not be
        // null, or a click throws.
        if( v == mBtnPickFieldType )
        {
            mListener.showFieldTypePicker();
            closeDialog();
        }
        else if( v == mBtnPickShortcutType )
        {
            mListener.showShortcutTypePicker();
            closeDialog();
        }
        
        
        
    }
    
    private void closeDialog()
    {
        // Finishing the activity removes the panel with it.
        if (mActivity != null)
        {
            mActivity.finish();
        }
    }
}
