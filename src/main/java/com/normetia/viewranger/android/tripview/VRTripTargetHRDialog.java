/*
 * Builds a full-screen panel for heart-rate trip-target settings, hosted by VRTransparentActivity
 * through show(). It first offers two buttons; the second hides both and reveals a panel with a
 * gender switch, a birth date field, six heart-rate range rows and a save button. The range rows
 * derive their bounds from the stored gender and the user's age. A date chosen in the
 * DatePickerFragment is kept in dateToSave, which getUserAge prefers over the stored birth date.
 * Saving writes the gender, and any newly picked date, to the VRMapDocument singleton; every way
 * out ends in closeDialog, which finishes the hosting activity.
 */
package com.normetia.viewranger.android.tripview;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRTransparentActivity;
import com.normetia.viewranger.android.VRViewsTempStorage;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRDialogPanel;
import com.normetia.viewranger.android.controls.VRLabelAndText;
import com.normetia.viewranger.android.controls.VRRoundedButton;
import com.normetia.viewranger.android.controls.VRSeparatorView;
import com.normetia.viewranger.android.controls.VRSwitchImagesButton;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Dialog for heart-rate trip-target settings: user gender, birth date and heart-rate training ranges.
 *
 */
public class VRTripTargetHRDialog extends VRDialogPanel implements OnClickListener {

    /**
     * Holds the bitmaps lent to the buttons by setImgLeft; they are recycled in
     * onDetachedFromWindow.
     */
    private VRBitmapCache mBitmapCache = new VRBitmapCache();

    private VRRoundedButton mBtnPickFieldType;
    private VRRoundedButton mBtnShowSpeedPanel;
    private LinearLayout mPnlConfigSpeed;
    /**
     * Starts from the document's gender value; its getValue result is written back to the document
     * on save.
     */
    private VRSwitchImagesButton gender;
    private VRLabelAndText birthText;
    private VRRoundedButton mBtnSave;

    private RangeView restingRangeView;
    private RangeView burningRangeView;
    private RangeView aerobicRangeView;
    private RangeView steadyRangeView;
    private RangeView anaerobicRangeView;
    private RangeView maximalRangeView;

    public enum Mode { HRSettings };

    private VRTripTargetHRDialogListener mListener;

    /**
     * Birth date picked in this dialog but not yet saved. It stays null until the picker delivers
     * a date that parses, and the document is only updated from it on save.
     */
    private Date dateToSave = null;

    /**
     * Given to each setImgLeft call together with the bitmap cache.
     */
    private Handler mHandler = new Handler();

    /**
     * The hosting activity. closeDialog finishes it, launchDatePicker uses its fragment manager,
     * and the gender switch casts it to VRActivity.
     */
    private Activity mActivity = null;

    public interface VRTripTargetHRDialogListener {
        void showFieldTypePicker();
    }
    /**
     * VRTransparentActivity calls getView with its own activity, so the dialog is built inside
     * that activity. The false argument makes the dialog open on the two buttons, with the
     * heart-rate panel hidden.
     */
    public static void show(final Context context, final Mode mode, final VRTripTargetHRDialogListener listener) {
        VRTransparentActivity.showView(context,new VRViewsTempStorage.VRInitAndGetView() {

            @Override
            public View getView(VRActivity activity) {
                VRTripTargetHRDialog dg = new VRTripTargetHRDialog(activity, mode, listener, false);
                return dg;
            }
        });
    }
    /**
     * Builds the whole view tree in order: the two buttons, then the hidden heart-rate panel
     * (title, separator, gender and birth row, range rows, save button), then the background-tap
     * handler.
     */
    private VRTripTargetHRDialog(final Activity context, Mode mode, VRTripTargetHRDialogListener listener, boolean showHRPanel)
    {
        super(context);
        mActivity = context;
        mListener = listener;

        LinearLayout pnlItems = getItemsPanel();
        pnlItems.setGravity(Gravity.CENTER_HORIZONTAL);
        // One 48dp minimum height and one text size are shared by the three buttons.
        int buttonsMinHeight = Draw.dp(48);
        int buttonsTextSize =18;

        {
            mBtnPickFieldType = new VRRoundedButton(context);
            mBtnPickFieldType.setOnClickListener(this);
            mBtnPickFieldType.colorsSemiTransparent();
            mBtnPickFieldType.setMinimumHeight(buttonsMinHeight);
            mBtnPickFieldType.getLbl().setTextSize(buttonsTextSize);
            mBtnPickFieldType.setText(getResources().getString(R.string.trip_target_choose_from_fields));
            mBtnPickFieldType.setImgLeft(R.drawable.button_add_white, getBitmapCache(), this.mHandler);
            pnlItems.addView(mBtnPickFieldType, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        {
            mBtnShowSpeedPanel = new VRRoundedButton(context);
            mBtnShowSpeedPanel.setOnClickListener(this);
            mBtnShowSpeedPanel.colorsSemiTransparent();
            mBtnShowSpeedPanel.setMinimumHeight(buttonsMinHeight);
            mBtnShowSpeedPanel.getLbl().setTextSize(buttonsTextSize);
            mBtnShowSpeedPanel.setText(getResources().getString(R.string.trip_target_add_speed));
            mBtnShowSpeedPanel.setImgLeft(R.drawable.steeringwheel_white, getBitmapCache(), this.mHandler);
            pnlItems.addView(mBtnShowSpeedPanel, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // addView(child, width, height) has created LinearLayout.LayoutParams by now, so the
            // cast holds and the margin can be set on them.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mBtnShowSpeedPanel.getLayoutParams();
            lp.topMargin = Draw.dp(5);
        }

        {
            // speed panel
            mPnlConfigSpeed = new LinearLayout(context);
            // Hidden at first; showSpeedPanel is the only code here that makes it visible.
            mPnlConfigSpeed.setVisibility(GONE);
            mPnlConfigSpeed.setOrientation(LinearLayout.VERTICAL);
            mPnlConfigSpeed.setPadding(Draw.dp(10), 0, Draw.dp(10), 0);
            pnlItems.addView(mPnlConfigSpeed, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            /*
             * This region is for setting title
             */
            int hrStringResource = R.string.tripselectmap_settings_item_heartrate;
            {
                // Name/Title
                TextView lbl = new TextView(getContext());
                lbl.setText(getResources().getString(hrStringResource));
                lbl.setTextColor(0xffffffff);
                lbl.setTextSize(18);
                lbl.setGravity(Gravity.LEFT);
                mPnlConfigSpeed.addView(lbl, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }

            // The separator gets 10dp above and 18dp below, set through its layout params once it
            // has been added.
            final VRSeparatorView splitter2 = getSplitter();
            mPnlConfigSpeed.addView(splitter2, LinearLayout.LayoutParams.WRAP_CONTENT, Draw.dp(2));
            {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) splitter2.getLayoutParams();
                lp.topMargin = Draw.dp(10);
                lp.bottomMargin = Draw.dp(18);
            }

            /*
             * This regions is for choosing gender and birth date
             */
            // Region for gender and birth date selection
            final LinearLayout pnlGenderAge = new LinearLayout(getContext());
            pnlGenderAge.setOrientation(LinearLayout.HORIZONTAL);
            mPnlConfigSpeed.addView(pnlGenderAge, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

/*
 * Gender selection
 */
            final LinearLayout pnl = new LinearLayout(getContext());
            pnl.setOrientation(LinearLayout.VERTICAL);
            pnlGenderAge.addView(pnl, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) pnl.getLayoutParams();
                lp.rightMargin = Draw.dp(15);
                lp.gravity = Gravity.TOP;
            }

            // The switch is built from the activity cast to VRActivity, so the host must be one.
            gender = new VRSwitchImagesButton((VRActivity) mActivity, 70, 30);

            pnl.addView(gender, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ((LinearLayout.LayoutParams) gender.getLayoutParams()).gravity = Gravity.LEFT;

            // Shows the stored gender value so the user sees the current setting.
            gender.setValue(VRMapDocument.getDocument().getUserGender());

/*
 * Birth date selection
 */
            final LinearLayout pnlBirth = new LinearLayout(getContext());
            pnlBirth.setOrientation(LinearLayout.VERTICAL);

            pnlGenderAge.addView(pnlBirth, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) pnlBirth.getLayoutParams();
                // Width 0 with weight 1 lets the birth panel take whatever width the gender panel
                // leaves in the horizontal row.
                lp.width = 0;
                lp.weight = 1;
                lp.gravity = Gravity.TOP;
            }

            // The label text is empty; the field only shows the date text set below or after a
            // pick.
            birthText = new VRLabelAndText(getContext(), "");
            pnlBirth.addView(birthText, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) birthText.getLayoutParams();
                lp.bottomMargin = Draw.dp(5);
            }
            // Tapping the birth field opens the date picker, whose callback fills dateToSave and
            // this text.
            birthText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchDatePicker();
                }
            });
            // Pre-fills the field with the stored birth date as dd/MM/yyyy; with no stored date it
            // stays empty.
            Date date = VRMapDocument.getDocument().getUserBirth();
            if (date != null)
            {
                SimpleDateFormat sp = new SimpleDateFormat("dd/MM/yyyy");
                birthText.setText(sp.format(date).toString());
            }

/*
 * Region for showing the heart ranges
 */
            LinearLayout pnlRanges = new LinearLayout(getContext());
            pnlRanges.setOrientation(LinearLayout.VERTICAL);
            mPnlConfigSpeed.addView(pnlRanges, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) pnlRanges.getLayoutParams();
                lp.topMargin = Draw.dp(15);
                lp.gravity = Gravity.TOP;
            }

            // Resting HR
            restingRangeView = new RangeView(getContext(), getResources().getString(R.string.heart_rate_training_resting),
                    0x543366ff, RangeView.RESTING);
            // Each row's colour is ARGB with alpha 0x54, drawn as a small semi-transparent bar.
            // Each row works out its range text once, in its constructor.
            pnlRanges.addView(restingRangeView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Burning fat HR
            burningRangeView = new RangeView(getContext(), getResources().getString(R.string.heart_rate_training_burning),
                    0x549933ff, RangeView.BURNING);
            pnlRanges.addView(burningRangeView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Aerobic HR
            aerobicRangeView = new RangeView(getContext(), getResources().getString(R.string.heart_rate_training_aerobic),
                    0x541a5c00, RangeView.AEROBIC);
            pnlRanges.addView(aerobicRangeView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Steady HR
            steadyRangeView = new RangeView(getContext(), getResources().getString(R.string.heart_rate_training_steady),
                    0x54ffe303, RangeView.STEADY);
            pnlRanges.addView(steadyRangeView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Anaerobic HR
            anaerobicRangeView = new RangeView(getContext(), getResources().getString(R.string.heart_rate_training_anaerobic),
                    0x54ee7621, RangeView.ANAEROBIC);
            pnlRanges.addView(anaerobicRangeView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Maximal HR
            maximalRangeView = new RangeView(getContext(), getResources().getString(R.string.heart_rate_training_maximal),
                    0x54e3170d, RangeView.MAXIMAL);
            pnlRanges.addView(maximalRangeView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        {
            // The save button sits inside the hidden panel, so it only appears once showSpeedPanel
            // has run.
            mBtnSave = new VRRoundedButton(context);
            mBtnSave.colorsSemiTransparent();
            mBtnSave.setMinimumHeight(buttonsMinHeight);
            mBtnSave.getLbl().setTextSize(buttonsTextSize);
            mBtnSave.setText(getResources().getString(R.string.tripselectmap_settings_dobutton_ok));
            mBtnSave.setImgLeft(R.drawable.button_ok_white, getBitmapCache(), this.mHandler);
            mBtnSave.setOnClickListener(this);
            mPnlConfigSpeed.addView(mBtnSave, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mBtnSave.getLayoutParams();
            lp.topMargin = Draw.dp(30);
        }

        // A tap outside the dialog closes it without saving gender or a picked date.
        this.setOnBackgroundClicked(new Runnable() {

            @Override
            public void run() {
                // Just close this dialog when touch outside.
                closeDialog();
            }
        });

        // show() passes false, so this branch only opens the panel directly for callers that pass
        // true.
        if (showHRPanel){
            showSpeedPanel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The bitmaps are released before the parent handles the detach, since the view is going
        // away.
        mBitmapCache.clearAndRecycle();
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View v)
    {
        // Requests the field-type picker from the listener, then closes the dialog.
        if (v == mBtnPickFieldType) {
            mListener.showFieldTypePicker();
            closeDialog();
        }
        else if (v == mBtnSave) {
            // Set the gender property in the map document
            VRMapDocument.getDocument().setUserGender(gender.getValue());
            // Set birth date
            if (dateToSave != null) VRMapDocument.getDocument().setUserBirth(dateToSave);
            // Gender is written on every save. The birth date is written only when one was picked
            // in this session, so otherwise the stored date is left as it was.
            closeDialog();

        }
        else if (v == mBtnShowSpeedPanel) {
            showSpeedPanel();
        }
    }

    /**
     * Swaps the two starting buttons for the heart-rate panel; there is no way back to the
     * buttons.
     */
    private void showSpeedPanel()
    {
        mBtnPickFieldType.setVisibility(GONE);
        mBtnShowSpeedPanel.setVisibility(GONE);
        mPnlConfigSpeed.setVisibility(VISIBLE);
    }
    /**
     * Finishing the host activity removes this view; with no activity set, nothing happens.
     */
    private void closeDialog() {
        if (mActivity != null) mActivity.finish();
    }

    /**
     * One row with a colour bar, a title and a text for the heart-rate bounds of one training
     * zone.
     */
    private class RangeView extends LinearLayout {
        TextView titleText;
        TextView valueText;
        /**
         * One of the constants below; it selects which band calculateAndWrite produces.
         */
        int mType;

        public RangeView(Context context, String label, int color, int type) {
            super(context);
            this.setOrientation(LinearLayout.HORIZONTAL);
            mType = type;

            View colourView = new View(getContext());
            colourView.setBackgroundColor(color);
            this.addView(colourView, Draw.dp(25), Draw.dp(5));
            LayoutParams lp = (LayoutParams) colourView.getLayoutParams();
            lp.rightMargin = Draw.dp(10);
            lp.gravity = Gravity.CENTER_VERTICAL;

            titleText = new TextView(getContext());
            titleText.setText(label);
            this.addView(titleText, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            valueText = new TextView(getContext());
            this.addView(valueText, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Works out the bounds once, from the document's gender and getUserAge. Later picks or
            // gender changes made in the dialog do not redraw existing rows.
            calculateAndWrite();
        }

        public void setValue(String value) {
            valueText.setText(value);
        }

        /**
         * Estimates a maximum heart rate from age and gender, then writes the zone as fractions of
         * it. For gender 0 at age 40: 202 - 0.55*40 = 180. That gives RESTING 0 to 90, BURNING 90
         * to 108, AEROBIC 108 to 126, STEADY 126 to 144, ANAEROBIC 144 to 162, and MAXIMAL above
         * 162.
         */
        public void calculateAndWrite() {
            int gender = VRMapDocument.getDocument().getUserGender();
            int userAge = getUserAge();

            // -1 means unknown for both age and gender; if either is unknown, valueText is left
            // empty.
            if ((userAge != -1) && (gender != -1)) {
                String toWrite;
                double maxHR;
                // Formats with at most one decimal place, e.g. 155.16 becomes "155.2" and 162.0
                // becomes "162".
                final DecimalFormat df = new DecimalFormat("#.#");

                if (gender == 0) {
                    maxHR = 202 - (0.550*userAge);
                }
                else {
                    // Any gender value other than 0 uses this line, e.g. age 40 gives 216 - 43.6 =
                    // 172.4.
                    maxHR = 216 - (1.09*userAge);
                }

                // MAXIMAL only has a lower bound, at 90% of the estimate.
                if (mType == MAXIMAL) {
                    double value = (0.9*maxHR);
                    toWrite = "HR >" + df.format(value);
                }
                else {
                    double value2;
                    if (mType == ANAEROBIC) {
                        value2 = (0.9*maxHR);
                        double value1 = (0.8*maxHR);
                        toWrite = df.format(value1) + "< HR <" + df.format(value2);
                    }
                    else {
                        if (mType == STEADY) {
                            value2 = (0.8*maxHR);
                            double value1 = (0.7*maxHR);
                            toWrite = df.format(value1) + "< HR <" + df.format(value2);
                        }
                        else {
                            if (mType == AEROBIC) {
                                value2 = (0.7*maxHR);
                                double value1 = (0.6*maxHR);
                                toWrite = df.format(value1) + "< HR <" + df.format(value2);
                            }
                            else {
                                if (mType == BURNING) {
                                    value2 = (0.6*maxHR);
                                    double value1 = (0.5*maxHR);
                                    toWrite = df.format(value1) + "< HR <" + df.format(value2);
                                }
                                else {
                                    // RESTING, or any type not matched above, runs from 0 up to
                                    // half the estimate.
                                    value2 = (0.5*maxHR);
                                    toWrite = "0 < HR <" + df.format(value2);
                                }
                            }
                        }
                    }
                }

                // Wrapped in parentheses and leading space so it reads after the title, e.g. "
                // (144< HR <162)".
                setValue(" (" + toWrite + ")");
            }
        }

        /**
         * The zones are numbered from the highest down; the values are only compared against
         * mType.
         */
        public static final int MAXIMAL = 1;
        public static final int ANAEROBIC = 2;
        public static final int STEADY = 3;
        public static final int AEROBIC = 4;
        public static final int BURNING = 5;
        public static final int RESTING = 6;

    }

    /**
     * Date picker dialog fragment whose result goes to the listener passed to its constructor.
     */
    public static class DatePickerFragment extends DialogFragment {
        OnDateSetListener mListener = null;

        public DatePickerFragment() {
            super();
        }

        /**
         * The listener receives the picked year, month and day.
         */
        public DatePickerFragment(OnDateSetListener listener) {
            super();
            mListener = listener;
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // The picker opens on the stored birth date if there is one, and on today otherwise.
            // It reads the document, not dateToSave.
            Date date = VRMapDocument.getDocument().getUserBirth();
            if (date != null) {
                Calendar myCal = new GregorianCalendar();

                myCal.setTime(date);
                year = myCal.get(Calendar.YEAR);
                month = myCal.get(Calendar.MONTH);
                day = myCal.get(Calendar.DAY_OF_MONTH);
            }

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), mListener, year, month, day);
        }
    }


    /**
     * Shows a DatePickerFragment whose callback turns the picked date into dateToSave and updates
     * the birth field text.
     */
    private void launchDatePicker() {
        DialogFragment newFragment = new DatePickerFragment(new OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Runs only when the birth field exists, and the field is built in the
                // constructor.
                if (birthText != null) {
                    // Transform date into dd/mm/yyyy
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-M-yyyy");
                    // DatePicker months start at 0, hence month+1. Picking day 5, month 2, year
                    // 1990 builds "5-3-1990", which "dd-M-yyyy" parses as 5 March 1990.
                    String dateInString =day + "-" + (month+1) + "-" + year;

                    try {

                        // The field text changes only when parsing succeeds; a ParseException
                        // leaves both dateToSave and the field as they were.
                        dateToSave = sdf.parse(dateInString);
                        // Shown zero-padded as dd/MM/yyyy to match the pre-filled format, e.g.
                        // "05/03/1990".
                        birthText.setText(String.format("%02d", day) + "/" + String.format("%02d", (month + 1)) + "/" + year);

                    } catch (ParseException e) {
                    }
                }
            }
        });

        // The fragment is added to the host activity under the tag "datePicker".
        newFragment.show(mActivity.getFragmentManager(), "datePicker");
    }

    /**
     * Returns whole years from the birth date to now, or -1 when no birth date is known.
     */
    private int getUserAge() {
        int age = -1;
        Date userBirth = dateToSave;

        // A date picked in this session takes priority over the one stored in the document.
        if (dateToSave == null) userBirth = VRMapDocument.getDocument().getUserBirth();

        if (userBirth != null) {
            Date now = new Date();
            Calendar userBirthCal = new GregorianCalendar();
            Calendar newCal = new GregorianCalendar();

            userBirthCal.setTime(userBirth);
            newCal.setTime(now);

            // Years are reduced by one when today's day of the year comes before the birthday's.
            // For a birthday on day 200 of 1990 checked on day 150 of 2024: 2024 - 1990 - 1 = 33.
            if (newCal.get(Calendar.DAY_OF_YEAR) >= userBirthCal.get(Calendar.DAY_OF_YEAR)) {
                age = newCal.get(Calendar.YEAR) - userBirthCal.get(Calendar.YEAR);
            } else {
                // Birthday not reached yet this year
                age = newCal.get(Calendar.YEAR) - userBirthCal.get(Calendar.YEAR) - 1;
            }
        }

        return age;
    }

}
