/*
 * Runs the buddy-beacon flows as a chain of managed dialogs, picking the first one from the intent
 * action: start beacon, send a position now, add a buddy, or watch a buddy. onCreateDialog maps
 * each integer id to a builder, and each dialog's buttons either open the next dialog (period then
 * PIN, send-now then PIN then send) or set a result and finish. Fields carry state between these
 * steps. mSendNow decides whether PIN entry ends in a send, mUseMapCenter chooses between
 * mMapCenter and mGPSPos, and mErrorText passes the send outcome to the error dialog. VRBeaconTask
 * does the send off the UI thread, with the progress dialog shown around it.
 */
package com.normetia.viewranger.android.overlay;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.settings.VRSettingsOptionLists;
import com.normetia.viewranger.android.settings.VRUsernameFilter;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.dialog.FeatureNeedsLoginDialog;
import com.normetia.viewranger.ui.utils.ScreenUtils;

public class VRBuddyBeaconActivity extends VRActivity {

    /**
     * Set true only by the send-now action; the PIN dialog's OK button reads it to choose between
     * starting a send and finishing.
     */
    private boolean mSendNow = false;
    /**
     * The running send; the progress dialog's cancel button cancels it. It is assigned before
     * execute, so it is set by the time onPreExecute shows that dialog.
     */
    private VRBeaconTask mBeaconTask = null;
    /**
     * True means the map centre is sent instead of the GPS fix. It is recomputed whenever the
     * send-now dialog is built, and may be forced true by its No button; it is passed as the
     * task's only parameter.
     */
    private boolean mUseMapCenter = false;
    
    /**
     * Written on the background thread with sendBeaconReportNow's return; null means success. The
     * error dialog reads it and falls back to a generic message when it is null.
     */
    private String mErrorText = null;
    
    /**
     * Stays null unless the send-now intent carries both an easting and a northing extra.
     */
    private VRDoublePoint mMapCenter = null;
    private VRGPSPosition mGPSPos = null;
    
    private ProgressDialog mProgressDialog = null;
    
    /**
     * Prefill values taken from the add-buddy intent extras; the add dialog clears each one after
     * copying it into its field.
     */
    private String mAddDialogUsername = null;
    private String mAddDialogPassw = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	
	Intent intent = getIntent();
	if(intent==null)
	{
	    finish();
	    return;
	}
	
	// Default result, so every path that finishes without setting OK (unknown action, cancel,
	// back) reports cancellation.
	this.setResult(RESULT_CANCELED);
	
	if(intent.getAction().equals("com.normetia.viewranger.android.VRBuddyBeaconActivity.VRStartBeaconPrompt"))
	{
	    mSendNow = false;
		// showOrRun gets two runnables: the first carries the flow on, the second finishes with a
		// cancelled result.
		FeatureNeedsLoginDialog.showOrRun(this, 3, new Runnable()
		{
		    @Override
		    public void run() {
			// A period chosen earlier skips the period dialog and goes straight to the PIN check;
			// otherwise dialog 6 asks for it, and its OK button repeats this PIN check.
			if(UserSettings.getInstance().getBuddyDurationAlreadySet())
			{
			    if(getIntent().getAction().equals("com.normetia.viewranger.android.VRBuddyBeaconActivity.VRStartBeaconPrompt"))
			    {
				if(!UserSettings.getInstance().getBuddyBeaconPinSet())
				{
				    // The PIN prompt's answer finishes the activity.
				    showDialog(7);
				    return;
				}
			    }
	                    VRBuddyBeaconActivity.this.setResult(RESULT_OK);
			    finish();
			}
			else
			    showDialog(6);
		    }
		}, new Runnable() {
		    @Override
		    public void run() {
			VRBuddyBeaconActivity.this.setResult(RESULT_CANCELED);
			finish();
		    }
		});
	}
	else if(intent.getAction().equals("com.normetia.viewranger.android.VRBuddyBeaconActivity.VRSendBeaconNow"))
	{
	    // Both extras are needed; with only one, mMapCenter stays null.
	    if((intent.hasExtra("VRMapEasting"))&&(intent.hasExtra("VRMapNorthing")))
	    {
		mMapCenter = new VRDoublePoint(intent.getDoubleExtra("VRMapEasting",0d), intent.getDoubleExtra("VRMapNorthing",0d));
	    }
	    // Lets the PIN dialog, if it has to be shown, go on to send instead of finishing.
	    mSendNow = true;
		FeatureNeedsLoginDialog.showOrRun(this, 3, new Runnable()
		{
		    @Override
		    public void run() {
			showDialog(8);
		    }
		}, new Runnable() {
		    @Override
		    public void run() {
			VRBuddyBeaconActivity.this.setResult(RESULT_CANCELED);
			finish();
		    }
		});
	}
	else if(intent.getAction().equals("com.normetia.viewranger.android.VRBuddyBeaconActivity.VRAddBuddyPrompt"))
	{
	    if(intent.hasExtra("VR_EXTRA_ADD_BUDDY_USERNAME"))
	    {
		mAddDialogUsername = intent.getStringExtra("VR_EXTRA_ADD_BUDDY_USERNAME");
	    }
	    if(intent.hasExtra("VR_EXTRA_ADD_BUDDY_PASS"))
	    {
		mAddDialogPassw = intent.getStringExtra("VR_EXTRA_ADD_BUDDY_PASS");
	    }
	    showDialog(12);
	}
	else if(intent.getAction().equals("com.normetia.viewranger.android.VRBuddyBeaconActivity.VRWatchBuddyPrompt"))
	{
			// Watching only needs a period; dialog 6's OK finishes with OK here because the action
			// is not the start prompt.
			if(!UserSettings.getInstance().getBuddyDurationAlreadySet())
				showDialog(6);
			else {
			    setResult(RESULT_OK);
			    finish();
			}
	}
	else
	    finish();
    }

    @Override
    protected void onDestroy()
    {
	super.onDestroy();
    }
    
    /**
     * Ids: 6 period, 7 PIN, 8 send-now confirmation, 10 progress, 11 error, 12 add buddy. Managed
     * dialogs are built on their first showDialog and then reused, so values read while building
     * (message text, mUseMapCenter) are taken at that first build.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
	switch(id)
	{
	    case 6:
		return buildPeriodPromptDialog();
	    case 7:
		return buildPINPromptDialog();
	    case 8:
		return buildSendBeaconNowDialog();
	    case 11:
		return buildBeaconErrorDialog();
	    case 10:
		return buildBeaconProgressDialog();
	    case 12:
		return buildAddBuddyDialog();
	    default:
		    return super.onCreateDialog(id);
	}
    }
    
    /**
     * Stacks a name field and a masked numeric PIN field in a scrolling vertical layout. OK
     * rejects an empty name or a name BuddyManager already holds, each with a toast and a
     * cancelled result. Otherwise it adds the buddy with the typed name and PIN and sets OK. Every
     * OK press finishes the activity.
     */
    private Dialog buildAddBuddyDialog()
    {
    	LinearLayout layout = new LinearLayout(VRBuddyBeaconActivity.this);
    	layout.setPadding(ScreenUtils.dp(16), 0, ScreenUtils.dp(16), 0);
    	layout.setOrientation(LinearLayout.VERTICAL);
    	LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	TextView watchLabel = new TextView(VRBuddyBeaconActivity.this);
    	watchLabel.setText(R.string.BuddyBeacon_enterWatchName);
    	layout.addView(watchLabel, fillParams);
    	final EditText watchname = new EditText(VRBuddyBeaconActivity.this);
    	// Prefills are consumed once: they are nulled here, so later builds start with empty
    	// fields.
    	if(mAddDialogUsername!=null)
    	{
    	    watchname.setText(mAddDialogUsername);
    	    mAddDialogUsername = null;
    	}
    	// The visible-password variation keeps the name readable as it is typed; VRUsernameFilter
    	// then limits which characters can be entered.
    	watchname.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
    	// Add a filter to the editText that prevents invalid characters
		watchname.setFilters(new InputFilter[] { new VRUsernameFilter() });
    	layout.addView(watchname, fillParams);
    	TextView pinLabel = new TextView(VRBuddyBeaconActivity.this);
    	pinLabel.setText(R.string.BuddyBeacon_enterTheirPIN);
    	layout.addView(pinLabel, fillParams);
    	final EditText pin = new EditText(VRBuddyBeaconActivity.this);
    	if(mAddDialogPassw!=null)
    	{
    	    pin.setText(mAddDialogPassw);
    	    mAddDialogPassw = null;
    	}
    	// The PIN accepts digits only and is shown masked.
    	pin.setInputType(InputType.TYPE_CLASS_NUMBER);
		pin.setTransformationMethod(PasswordTransformationMethod.getInstance());
    	layout.addView(pin, fillParams);
    	
		ScrollView scrollView = new ScrollView(VRBuddyBeaconActivity.this);
		scrollView.addView(layout);
    	
    	AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this);
	    builder.setTitle(R.string.BuddyBeacon_addBuddyTracker);
	    builder.setView(scrollView);
	    builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
		    BuddyManager buddyMgr = BuddyManager.getInstance();
		    String proposedName = watchname.getText().toString();
		    // getText().toString() yields a non-null string, so the empty-length test is what
		    // rejects a blank name.
		    if ((proposedName == null) || (proposedName.length() == 0)) {
			Toast.makeText(VRBuddyBeaconActivity.this, R.string.error_invalid_characters,
					Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
		    } else if (buddyMgr.getBuddyForName(proposedName) != null) {
                Toast.makeText(VRBuddyBeaconActivity.this, R.string.BuddyBeacon_buddy_exists,
                        Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
		    } else {
    		    buddyMgr.userAddBuddy(watchname.getText().toString(), pin.getText().toString(), false);
                setResult(RESULT_OK);
		    }
		    // A failed dismiss is ignored; the activity finishes either way.
		    try{dialog.dismiss();}catch(Exception e){}
	            finish();
		}
	    });
	    builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
		    dialog.cancel();
		}
	    });
	    // Both the Cancel button (through dialog.cancel) and back end here with a cancelled
	    // result.
	    builder.setOnCancelListener(new DialogInterface.OnCancelListener()
	    {
		@Override
		public void onCancel(DialogInterface dialog)
		{
		    VRBuddyBeaconActivity.this.setResult(RESULT_CANCELED);
		    finish();
		}
	    });
	    return builder.create();
    }

    /**
     * Offers the report periods from beaconReportTimes in a spinner, backed by a parallel array of
     * values. For example, with values {60, 300, 900} and a stored period of 300, index 1 is
     * preselected. With no match the spinner keeps its default first item.
     */
    private Dialog buildPeriodPromptDialog()
    {
	UserSettings settings = UserSettings.getInstance();
	
	LinearLayout layout = new LinearLayout(VRBuddyBeaconActivity.this);
	layout.setPadding(ScreenUtils.dp(16), 0, ScreenUtils.dp(16), 0);
	layout.setOrientation(LinearLayout.VERTICAL);
	LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	TextView beaconLabel = new TextView(VRBuddyBeaconActivity.this);
	beaconLabel.setText(R.string.BuddyBeacon_enterFrequency);
	layout.addView(beaconLabel, fillParams);
	final Spinner period = new Spinner(VRBuddyBeaconActivity.this);
	
	VRSettingsOptionLists.IntOptionsProvider times = VRSettingsOptionLists.beaconReportTimes(this);
	ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(VRBuddyBeaconActivity.this, android.R.layout.simple_spinner_dropdown_item, times.getNames(this));
	period.setAdapter(spinnerArrayAdapter);
	final int[] timesValues = times.getValues(this);
	long setting = settings.getBuddyBeaconReportPeriod();
	// The loop does not stop at the first match, so if values repeat, the last matching index is
	// selected.
	for(int i=0; i< timesValues.length; i++)
	{
	    if(timesValues[i]==setting)
		period.setSelection(i);
	}
	layout.addView(period, fillParams);
	
	AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this);
	builder.setTitle(R.string.beacon_title);
	builder.setView(layout);
	builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int id) {
		// Position -1 means nothing is selectable, as with an empty list; the dialog then stays
		// open and nothing is saved.
		if(period.getSelectedItemPosition()==-1)
		    return;
		try
		{
		    UserSettings.getInstance().setBuddyBeaconReportPeriod(timesValues[period.getSelectedItemPosition()]);
		    // Marking the period as chosen makes later start and watch prompts skip this dialog.
		    UserSettings.getInstance().setBuddyDurationAlreadySet(true);
		    try{dialog.dismiss();}catch(Exception e){}
		    // Only the start prompt also needs a PIN; any other action, such as watch, finishes
		    // with OK here.
		    if(getIntent().getAction().equals("com.normetia.viewranger.android.VRBuddyBeaconActivity.VRStartBeaconPrompt"))
		    {
			if(!UserSettings.getInstance().getBuddyBeaconPinSet())
			    showDialog(7);
			else
			{
	                    VRBuddyBeaconActivity.this.setResult(RESULT_OK);
			    finish();
			}
		    }
		    else
		    {
                        VRBuddyBeaconActivity.this.setResult(RESULT_OK);
		        finish();
		    }
		}
		catch(NumberFormatException nfe)
		{
		}
	    }
	});
	builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int id) {
	        dialog.cancel();
	    }
	});
	// Finishes with the result already set, which is the cancelled result from onCreate unless a
	// later step changed it.
	builder.setOnCancelListener(new DialogInterface.OnCancelListener()
	{
	    @Override
	    public void onCancel(DialogInterface dialog)
	    {
		finish();
	    }
	});
	return builder.create();
    }
    

    /**
     * Prefills the stored PIN. An empty entry finishes with a cancelled result and a toast.
     * Otherwise the PIN is saved and the result set to OK, then the flow either starts the send
     * (mSendNow) or finishes.
     */
    private Dialog buildPINPromptDialog()
    {
	UserSettings settings = UserSettings.getInstance();
	
	LinearLayout layout = new LinearLayout(VRBuddyBeaconActivity.this);
	layout.setPadding(ScreenUtils.dp(16), 0, ScreenUtils.dp(16), 0);
	layout.setOrientation(LinearLayout.VERTICAL);
	LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	TextView beaconLabel = new TextView(VRBuddyBeaconActivity.this);
	beaconLabel.setText(R.string.BuddyBeacon_enterYourPIN);
	layout.addView(beaconLabel, fillParams);
	final EditText pin = new EditText(VRBuddyBeaconActivity.this);
	pin.setInputType(InputType.TYPE_CLASS_NUMBER);
	pin.setTransformationMethod(PasswordTransformationMethod.getInstance());
	String existingPin = settings.getBuddyBeaconPin();
	if(existingPin!=null)
	{
	    pin.setText(existingPin);
	}
	layout.addView(pin, fillParams);
	
	AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this);
	builder.setTitle(R.string.beacon_title);
	builder.setView(layout);
	builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int id) {
		if((pin.getText()==null)||(pin.getText().length()<=0))
		{
            VRBuddyBeaconActivity.this.setResult(RESULT_CANCELED);
		    Toast.makeText(VRBuddyBeaconActivity.this, getString(R.string.BuddyBeacon_invalidBuddyPIN), Toast.LENGTH_LONG).show();
		    finish();
		    return;
		}
		try
		{
		    UserSettings.getInstance().setBuddyBeaconPin(pin.getText().toString(), false);
		    try{dialog.dismiss();}catch(Exception e){}
                    VRBuddyBeaconActivity.this.setResult(RESULT_OK);
		    if(mSendNow)
		    {
			// Uses mUseMapCenter as it stands, including a true value set by the send-now dialog's
			// No button before it showed this dialog.
			mBeaconTask = new VRBeaconTask();
			mBeaconTask.execute(mUseMapCenter);
		    }
		    else
			finish();
		}
		catch(NumberFormatException nfe)
		{
		}
	    }
	});
	builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int id) {
	        dialog.cancel();
	    }
	});
	builder.setOnCancelListener(new DialogInterface.OnCancelListener()
	{
	    @Override
	    public void onCancel(DialogInterface dialog)
	    {
		finish();
	    }
	});
	return builder.create();
    }

    /**
     * Picks the message and the default position source from the most recent GPS fix. A missing or
     * invalid fix selects the map centre. So does a fix received more than 60000 ms ago: a fix 90
     * s old gives dT = 90000 > 60000, so the map centre is used. A fresher fix asks to confirm
     * sending the GPS position.
     */
    private Dialog buildSendBeaconNowDialog()
    {
	AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this);
	
	mUseMapCenter = false;
	String message = "";
	
	VRGPSPosition recentPos = VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentGpsPosition(-1L);
	mGPSPos = recentPos;
	if(mGPSPos==null||!mGPSPos.isValid())
	{
	    message = getString(R.string.GPS_invalid_centerOnMap);
	    mUseMapCenter = true;
	}
	else
	{
	    long dT = System.currentTimeMillis()-mGPSPos.getReceiveTimestamp();
	    if(dT>60000)
	    {
		message = getString(R.string.GPS_unconnected_centerOnMap);
		mUseMapCenter = true;
	    }
	    else
	    {
		message = getString(R.string.GPS_send_position_confirmation);
	    }
	}
	
	builder.setTitle(R.string.BuddyBeacon_sendNow_title);
	builder.setMessage(message);
	// Yes sends with the choice made above, asking for a PIN first when none is set.
	builder.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int id) {
		try{dialog.dismiss();}catch(Exception e){}
		if(!UserSettings.getInstance().getBuddyBeaconPinSet())
		    showDialog(7);
		else
		{
		    mBeaconTask = new VRBeaconTask();
		    mBeaconTask.execute(mUseMapCenter);
		}
	    }
	});
	builder.setNeutralButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int id) {
		// When the map centre is already the choice there is nothing else to offer, so No cancels.
		// Otherwise No switches the send to the map centre instead of the GPS fix.
		if(mUseMapCenter)
		    dialog.cancel();
		else
		{
		    try{dialog.dismiss();}catch(Exception e){}
		    if(!UserSettings.getInstance().getBuddyBeaconPinSet())
		    {
			// Set here so that the PIN dialog's send uses the map centre.
			mUseMapCenter = true;
			showDialog(7);
		    }
		    else
		    {
			mBeaconTask = new VRBeaconTask();
			mBeaconTask.execute(true);
		    }
		}
	    }
	});
	builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int id) {
	        dialog.cancel();
	    }
	});
	builder.setOnCancelListener(new DialogInterface.OnCancelListener()
	{
	    @Override
	    public void onCancel(DialogInterface dialog)
	    {
		finish();
	    }
	});
	return builder.create();
    }

    private Dialog buildBeaconErrorDialog()
    {
	AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this);
	builder.setTitle(R.string.beacon_title);
	
	String message = null;
	// Read once when the dialog is first built, so the message reflects mErrorText at that time.
	if(mErrorText==null)
	    message = getString(R.string.error_internet_communication_failed);
	else
	    message = mErrorText;
	builder.setMessage(message);
	
	builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int id) {
		try{dialog.dismiss();}catch(Exception e){}
		finish();
	    }
	});
	return builder.create();
    }

    /**
     * Kept in a field as well as returned. Its Cancel button cancels the task, interrupting it if
     * running, then finishes.
     */
    private Dialog buildBeaconProgressDialog()
    {
	mProgressDialog = new ProgressDialog(this);
	mProgressDialog.setTitle(R.string.beacon_title);
	mProgressDialog.setMessage(getString(R.string.notification_updating));
	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	
	mProgressDialog.setButton(getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener()
	{
	    @Override
	    public void onClick(DialogInterface dialog, int which)
	    {
		mBeaconTask.cancel(true);
		try{dialog.dismiss();}catch(Exception e){}
		finish();
	    }
        }
	);
	return mProgressDialog;
    }
    
    /**
     * The Boolean parameter chooses the position to send: true sends mMapCenter, false sends
     * mGPSPos. The result is true when sendBeaconReportNow returned no error text. On success a
     * toast is shown and the activity finishes with OK; on failure the error dialog opens.
     */
    private class VRBeaconTask extends AsyncTask<Boolean, Integer, Boolean>
    {
	@Override
	protected void onPreExecute()
	{
	    showDialog(10);
	}
	@Override
	protected Boolean doInBackground(Boolean... params)
	{
	    BuddyManager buddyMgr = BuddyManager.getInstance();
	    if(params[0])
		mErrorText = buddyMgr.sendBeaconReportNow(mMapCenter);
	    else
		mErrorText = buddyMgr.sendBeaconReportNow(mGPSPos);
	    return mErrorText==null;
	}
	@Override
	protected void onPostExecute(Boolean result)
	{
	    // dismissDialog throws IllegalArgumentException for an id that was never shown; it is
	    // ignored here.
	    try{dismissDialog(10);}catch(IllegalArgumentException iae){}
	    if(!result)
	    {
    	        // Any exception from showing the error dialog is ignored.
    	        try{showDialog(11);}catch(Exception e){}
	    }
	    else
	    {
		Toast.makeText(VRBuddyBeaconActivity.this, getString(R.string.dialog_button_done), Toast.LENGTH_SHORT).show();
		VRBuddyBeaconActivity.this.setResult(RESULT_OK);
		finish();
	    }
	}
	@Override
	protected void onCancelled()
	{
	    super.onCancelled();
	    // Only removes the progress dialog; the Cancel button that cancelled the task does the
	    // finishing.
	    try{dismissDialog(10);}catch(IllegalArgumentException iae){}
	}
    }
}
