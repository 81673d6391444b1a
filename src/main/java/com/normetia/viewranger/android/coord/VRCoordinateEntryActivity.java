/*
 * Lets the user type a location in one of several coordinate formats and hands it back to the
 * caller as an easting and northing in the result intent. The formats are grid references of
 * several lengths, latitude/longitude in three styles, and UTM. onCreate picks the starting format
 * and an optional starting position, from the document, the intent extras or retained state. It
 * then inflates the layout for that format into the scroll view, attaches input filters and
 * pre-fills the fields; the type spinner later swaps that layout out. The OK button parses the
 * current fields through VRUnits, checks the point against the current country's bounds, and then
 * either returns RESULT_OK or shows a warning dialog. The shared state is mCoordinateType and
 * mPosition, which onRetainNonConfigurationInstance carries across configuration changes.
 */
package com.normetia.viewranger.android.coord;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.VRUTM;
import com.normetia.viewranger.coord.VRUnits;

public class VRCoordinateEntryActivity extends Activity {

    /**
     * Optional int extra that overrides the document's unit type as the format shown first.
     */
    public static final String EXTRA_COORDINATE_TYPE = "com.normetia.viewranger.android.VRCoordinateEntryActivity.CoordinateType";
    /**
     * Result extra key holding the parsed easting as a double, put only when the result is
     * RESULT_OK.
     */
    public static final String DATA_EASTING = "com.normetia.viewranger.android.VRCoordinateEntryActivity.DATA_EASTING";
    public static final String DATA_NORTHING = "com.normetia.viewranger.android.VRCoordinateEntryActivity.DATA_NORTHING";
    /**
     * Optional int array extra read as {easting, northing}; arrays shorter than two elements are
     * ignored and no fields are pre-filled.
     */
    public static final String EXTRA_STARTING_POSITION = "com.normetia.viewranger.android.VRCoordinateEntryActivity.StartingPosition";

    private static final int DIALOG_INVALID_COORDINATES = 0;

    /**
     * Indices into the int array retained across configuration changes: slot 0 is the coordinate
     * type, slots 1 and 2 the position, present only when the array has LNC_LENGTH entries.
     */
    private static final int LNC_COORD_TYPE = 0;
    private static final int LNC_COORD_EAST = 1;
    private static final int LNC_COORD_NORTH = 2;
    private static final int LNC_LENGTH = 3;
    /**
     * Array length used when there is no position to retain, so only the coordinate type is
     * stored.
     */
    private static final int LNC_LENGTH_NO_POS = 1;

    /**
     * Parallel to the spinner entries: the string at index i is the numeric coordinate type for
     * spinner position i, parsed in the selection listener.
     */
    private String[] mCoordTypeValues = null;
    /**
     * Numeric format code that picks the layout, the filters and the parser (for example 2–5, 10
     * and 200 grid; 100–102 lat/lon; 1000–1001 UTM).
     */
    private int mCoordinateType;
    /**
     * Starting position in integer easting/northing; stays null when neither the intent nor
     * retained state supplied one, and then no field is pre-filled.
     */
    private VRIntegerPoint mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get the coord type listing values
        mCoordTypeValues = getApplicationContext().getResources().getStringArray(R.array.list_coords_values);

        // Set cancelled up front so that leaving by any path other than a valid OK press,
        // including the back key, reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        //start off with the right default coordinate format
        Intent intent = getIntent();
        // The document's unit type is the default format; the intent extra, and then retained
        // state, may override it in that order.
        mCoordinateType = VRMapDocument.getDocument().getUnitType();
        if (intent.hasExtra(EXTRA_COORDINATE_TYPE)) {
            mCoordinateType = intent.getIntExtra(EXTRA_COORDINATE_TYPE, mCoordinateType);
        }

        //have a starting position
        if (intent.hasExtra(EXTRA_STARTING_POSITION)) {
            int[] sp = intent.getIntArrayExtra(EXTRA_STARTING_POSITION);
            if (sp != null && sp.length >= 2) {
                if (mPosition == null) {
                    mPosition = new VRIntegerPoint(sp[0], sp[1]);
                } else {
                    mPosition.set(sp[0], sp[1]);
                }
            }
        }

        //take an opportunity to restore state
        int[] savedLNCValues = (int[])this.getLastNonConfigurationInstance();
        // Retained state wins over the intent so that a rotation keeps the format the user last
        // picked in the spinner; for example {100, 400000, 200000} restores type 100 and position
        // (400000, 200000).
        if (savedLNCValues != null) {
            mCoordinateType = savedLNCValues[LNC_COORD_TYPE];
            // A length-1 array means no position was saved, so any position taken from the intent
            // is left as is.
            if (savedLNCValues.length > LNC_LENGTH_NO_POS) {
                if (mPosition == null) {
                    mPosition = new VRIntegerPoint(savedLNCValues[LNC_COORD_EAST], savedLNCValues[LNC_COORD_NORTH]);
                } else {
                    mPosition.set(savedLNCValues[LNC_COORD_EAST], savedLNCValues[LNC_COORD_NORTH]);
                }
            }
        }

        //configure the layout
        setContentView(R.layout.vr_layout_coordentry_base);
        setTitle(R.string.q_location);

        // Declared final because the click and selection listeners below capture it to rebuild and
        // read the entry fields.
        final ScrollView sv = (ScrollView)findViewById(R.id.vr_coord_scr_entry);

        Button okBtn = (Button)findViewById(R.id.vr_coord_btn_ok);
        if (okBtn != null) {
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Parsing uses the format held in mCoordinateType at click time, which the
                    // spinner listener keeps in step with the layout currently shown.
                    final VRDoublePoint point = getENFromFields(sv, mCoordinateType);
                    // A null point (unparseable fields) or one outside the country bounds fails
                    // here and leads to the warning dialog instead of a result.
                    if (validateResults(point)) {
                        Intent data = new Intent();
                        data.putExtra(DATA_EASTING, point.x);
                        data.putExtra(DATA_NORTHING, point.y);
                        setResult(RESULT_OK, data);
                        finish();
                    } else {
                        showDialog(DIALOG_INVALID_COORDINATES);
                    }
                }
            });
        }

        Button cancelBtn = (Button)findViewById(R.id.vr_coord_btn_cancel);
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }

        if (sv != null) {
            // Empties the scroll view before the format-specific layout is added, since a
            // ScrollView holds only one direct child.
            sv.removeAllViews();

            //get the initial layout to use
            View v = getCoordinateEntryLayout(mCoordinateType);
            // Filters are attached to the freshly inflated view v, which is not yet attached to
            // the scroll view.
            configureCoordinateEntryInput(v, mCoordinateType);
            fillCoordinateEntryFields(sv, mPosition, mCoordinateType);

            sv.addView(v);
        }

        Spinner coordTypeSpinner = (Spinner)findViewById(R.id.vr_coord_spn_type);
        if (coordTypeSpinner != null) {

            // Moves the spinner to the current format before the listener is attached; a type
            // missing from the values array leaves the spinner unchanged.
            selectCoordinateType(mCoordinateType);

            coordTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Spinner position maps to a coordinate type through the string values
                        // array; a non-numeric entry is logged and the current layout is kept.
                        int coordType = Integer.parseInt(mCoordTypeValues[position]);

                        // Updated before the rebuild so the OK button parses with the format whose
                        // fields are now on screen.
                        mCoordinateType = coordType;

                        // Replaces the old format's layout with the new one; the new fields are
                        // then filtered and refilled from mPosition, so switching format
                        // re-expresses the same starting point.
                        sv.removeAllViews();
                        sv.addView(getCoordinateEntryLayout(coordType));

                        //set up the coordinate entry fields
                        configureCoordinateEntryInput(sv, coordType);
                        fillCoordinateEntryFields(sv, mPosition, coordType);

                        //start the re-layout
                        sv.getParent().requestLayout();
                    }
                    catch (NumberFormatException nfe) {
                        VRDebug.logWarning("Invalid Coord Type: " + mCoordTypeValues[position] + ": " + nfe.toString());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * Looks up the spinner index whose value string equals the decimal form of coordType, for
     * example type 101 matches "101"; when found it records the type and selects that index,
     * otherwise it changes nothing.
     */
    private void selectCoordinateType(int coordType) {
        Spinner coordTypeSpinner = (Spinner)findViewById(R.id.vr_coord_spn_type);
        if (coordTypeSpinner != null) {
            final String currentType = Integer.toString(coordType);

            for (int i = 0; i < mCoordTypeValues.length; i++) {
                if (mCoordTypeValues[i].equals(currentType)) {
                    mCoordinateType = coordType;
                    coordTypeSpinner.setSelection(i);
                    return;
                }
            }
        }
    }


    @Override
    public Object onRetainNonConfigurationInstance() {
        // The array holds one slot when there is no position and three otherwise, which matches
        // the length check in onCreate.
        int[] LNCValues = new int[mPosition == null ? LNC_LENGTH_NO_POS : LNC_LENGTH];

        LNCValues[LNC_COORD_TYPE] = mCoordinateType;
        if (LNCValues.length > LNC_LENGTH_NO_POS && mPosition != null) {
            LNCValues[LNC_COORD_EAST] = mPosition.x;
            LNCValues[LNC_COORD_NORTH] = mPosition.y;
        }

        return LNCValues;
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // Uses the legacy managed-dialog mechanism: showDialog with this id reaches here the first
        // time, and the activity keeps the dialog for later calls.
        if (id == DIALOG_INVALID_COORDINATES) {
            return createInvalidCoordinatesDialog();
        }

        return super.onCreateDialog(id);
    }

    /**
     * Builds the invalid-coordinate warning: the positive button only closes it so the user can
     * correct the fields; the negative button ends the activity as cancelled.
     */
    private Dialog createInvalidCoordinatesDialog() {
        return new AlertDialog.Builder(VRCoordinateEntryActivity.this)
        .setTitle(R.string.q_warning)
        .setMessage(R.string.q_invalid_coordinate)
        .setPositiveButton(R.string.q_edit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                //just dismiss the dialog, go back and allow the user to edit
                //their input
                try {
                    // Any exception from dismissing is swallowed so that returning to edit never
                    // ends the activity.
                    dialog.dismiss();
                } catch (Exception e) {}
            }
        })
        .setNegativeButton(R.string.q_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                //cancel the whole entry
                setResult(RESULT_CANCELED);
                // Leaves the whole activity, not just the dialog, with RESULT_CANCELED.
                finish();
            }
        })
        .create();
    }

    /**
     * Chooses the layout for a coordinate type; types not listed fall back to the grid reference
     * layout, the same one used by 2–5, 10 and 200.
     */
    private View getCoordinateEntryLayout(int coordinateType) {
        int layoutId = R.layout.vr_layout_coordentry_ng;

        switch (coordinateType) {
        case 2:
        case 3:
        case 4:
        case 5:
        case 10:
        case 200:
            layoutId = R.layout.vr_layout_coordentry_ng;
            break;

        case 100:
        case 101:
        case 102:
            layoutId = R.layout.vr_layout_coordentry_latlon;
            break;

        case 1000:
        case 1001:
            layoutId = R.layout.vr_layout_coordentry_utm;
            break;
        }

        // Inflated with no parent, so it is not attached anywhere; callers add it to the scroll
        // view themselves.
        View v = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).
        inflate(layoutId, null);

        return v;
    }


    /**
     * Writes mPosition into the fields of the layout for coordinateType; does nothing when there
     * is no position.
     */
    private void fillCoordinateEntryFields(View viewRoot, VRIntegerPoint position, int coordinateType) {
        if (position == null) {
            return;
        }

        VRDoublePoint convertedEN = new VRDoublePoint();

        // Asks VRUnits which type the position can actually be shown in and fills convertedEN with
        // the easting/northing to use for that type.
        int displayType = VRUnits.getDisplayedTypeAndEN(position.x, position.y, coordinateType, convertedEN);
        // Receives the UTM zone from convertCoordinatesForDisplay; it is read only on the UTM
        // branch below.
        final VRUTM convertedUTM = new VRUTM((byte)0);
        final VRDoublePoint displayEN;
        // Type 200 keeps the converted easting/northing unchanged; other types run them through
        // the display conversion, and the (int) casts drop any fraction first.
        if (displayType != 200) {
            displayEN = VRUnits.convertCoordinatesForDisplay((int)convertedEN.x, (int)convertedEN.y, coordinateType, convertedUTM);
        } else {
            displayEN = new VRDoublePoint(convertedEN);
        }

        //the display type has changed, reflect this
        if (displayType != coordinateType) {
            selectCoordinateType(displayType);
        } else {
            switch (coordinateType) {
            case 2:
            case 3:
            case 4:
            case 5:
                fillShortenedNGFields(viewRoot, convertedEN, displayEN, coordinateType);
                break;

            case 10:
            case 200:
            {
                //full numeric grid references
                EditText ngEdt = (EditText)viewRoot.findViewById(R.id.vr_coord_ng_edt_easting);
                if (ngEdt != null) {
                    // Full numeric references are written as whole metres, truncated toward zero
                    // by the int cast.
                    ngEdt.setText(Integer.toString((int)displayEN.x));
                }

                ngEdt = (EditText)viewRoot.findViewById(R.id.vr_coord_ng_edt_northing);
                if (ngEdt != null) {
                    ngEdt.setText(Integer.toString((int)displayEN.y));
                }
            }
            break;

            case 100:
            case 101:
            case 102:
                fillLatLonFields(viewRoot, displayEN, coordinateType);
                break;

            case 1000:
            case 1001:
                // The hemisphere is taken from the sign of the display northing.
                boolean isNorthern = displayEN.y >= 0.;

                if (!isNorthern) {
                    // Southern positions get the standard UTM false northing of 10,000,000 m
                    // added, so a display northing of -1,234,567 is shown as 8,765,433 with the
                    // south option checked.
                    displayEN.y += 1E07;
                }

                EditText edt = (EditText)viewRoot.findViewById(R.id.vr_coord_utm_edt_easting);
                if (edt != null) {
                    edt.setText(Integer.toString((int)displayEN.x));
                }

                edt = (EditText)viewRoot.findViewById(R.id.vr_coord_utm_edt_northing);
                if (edt != null) {
                    edt.setText(Integer.toString((int)displayEN.y));
                }

                edt = (EditText)viewRoot.findViewById(R.id.vr_coord_utm_edt_zone);
                if (edt != null)  {
                    // Zone comes from the VRUTM filled by the display conversion above.
                    edt.setText(Byte.toString(convertedUTM.getZone()));
                }

                RadioButton rb = (RadioButton)viewRoot.findViewById(R.id.vr_coord_utm_opt_north);
                // Only the matching hemisphere button is checked.
                if (rb != null && isNorthern) {
                    rb.setChecked(true);
                }

                rb = (RadioButton)viewRoot.findViewById(R.id.vr_coord_utm_opt_south);
                if (rb != null && !isNorthern) {
                    rb.setChecked(true);
                }
                break;
            }
        }
    }

    /**
     * Attaches per-field input filters that restrict what can be typed for the given format; types
     * outside the listed cases get no filters.
     */
    private void configureCoordinateEntryInput(View viewRoot, int coordinateType) {

        switch (coordinateType) {
        case 2:
        case 3:
        case 4:
        case 5:
        case 10:
        case 200:

            configureNGFields(viewRoot, coordinateType);
            break;

        case 100:
        case 101:
        case 102:

            configureLatLonFields(viewRoot, coordinateType);
            break;

        case 1000:
        case 1001:
            InputFilter[] filters;
            EditText edt = (EditText)viewRoot.findViewById(R.id.vr_coord_utm_edt_easting);
            if (edt != null) {
                filters = new InputFilter[2];

                //the field can only hold numbers
                filters[0] = DigitsKeyListener.getInstance();

                //the max value in meters of the field
                filters[1] = new VRMaxValueFilter(100 * 10000, 7);

                edt.setFilters(filters);
            }

            edt = (EditText)viewRoot.findViewById(R.id.vr_coord_utm_edt_northing);
            if (edt != null) {
                filters = new InputFilter[2];

                //the field can only hold numbers
                filters[0] = DigitsKeyListener.getInstance();

                //the max value in meters of the field
                filters[1] = new VRMaxValueFilter(1000 * 10000, 7);

                edt.setFilters(filters);
            }

            edt = (EditText)viewRoot.findViewById(R.id.vr_coord_utm_edt_zone);
            if (edt != null)  {
                filters = new InputFilter[1];

                //the field can only accept digits and must be
                //a valid UTM zone
                filters[0] = new VRUTMZoneFilter();

                edt.setFilters(filters);
            }
            break;
        }
    }

    /**
     * Fills the shortened grid reference fields: types 2, 3 and 4 use that many digits per axis,
     * and every other type, meaning 5 here, uses 5.
     */
    private void fillShortenedNGFields(View viewRoot, VRDoublePoint convertedEN, VRDoublePoint displayEN, int coordinateType) {
        int digits;
        switch (coordinateType) {
        case 2: digits = 2; break;
        case 3: digits = 3; break;
        case 4: digits = 4; break;
        default: digits = 5; break;
        }

        final StringBuilder sb = new StringBuilder();

        //fill in the numbers
        EditText edt = (EditText)viewRoot.findViewById(R.id.vr_coord_ng_edt_easting);
        if (edt != null) {
            // Appends the easting shortened to the digit count, using the display value and not
            // the full converted one.
            VRUnits.appendNGShortenedString(sb, displayEN.x, digits);
            edt.setText(sb.toString());
        }

        // Clears the shared builder, since appendNGShortenedString appends and the northing would
        // otherwise follow the easting text.
        sb.delete(0, sb.length());

        edt = (EditText)viewRoot.findViewById(R.id.vr_coord_ng_edt_northing);
        if (edt != null) {
            VRUnits.appendNGShortenedString(sb, displayEN.y, digits);
            edt.setText(sb.toString());
        }

        //attempt to fill in the tile name if needed
        if (VRUnits.showTileNameForCoordType(coordinateType)) {
            edt = (EditText)viewRoot.findViewById(R.id.vr_coord_ng_edt_tile);
            if (edt != null) {
                // The tile name is worked out from the full converted easting/northing, because
                // the shortened digits alone do not locate the tile.
                String tileName = VRUnits.calculateTileName((int)convertedEN.x, (int)convertedEN.y);
                edt.setText(tileName);
            }
        }
    }

    /**
     * Sets the digit filters and length limits for grid reference fields and shows or hides the
     * tile name row, depending on the format and the document's country.
     */
    private void configureNGFields(View viewRoot, int coordinateType) {
        int maxEasting;
        int maxNorthing;
        int eastDigits, northDigits;

        switch (coordinateType) {
        case 2:
            // Shortened formats cap each axis at all nines for their digit count, for example 999
            // with 3 digits for type 3.
            maxEasting = maxNorthing = 99;
            eastDigits = northDigits = 2;
            break;
        case 3:
            maxEasting = maxNorthing = 999;
            eastDigits = northDigits = 3;
            break;
        case 4:
            maxEasting = maxNorthing = 9999;
            eastDigits = northDigits = 4;
            break;
        case 5:
            maxEasting = maxNorthing = 99999;
            eastDigits = northDigits = 5;
            break;
        default:
            // Full references take their caps from the country's raw grid bounds, except type 200,
            // which uses a fixed 1,000,000.
            final VRRectangle bounds = VRCoordConvertor.getConvertor().getRawGridBounds(VRMapDocument.getDocument().getCountry());

            if (coordinateType == 200) {
                maxEasting = maxNorthing = 1000000;
            } else {
                maxEasting = bounds.right;
                maxNorthing = bounds.bottom;
            }

            // The length limit is the digit count of the cap; for example 1,000,000 gives 7
            // digits, and a bound of 700000 would give 6.
            eastDigits = Integer.toString(maxEasting).length();
            northDigits = Integer.toString(maxNorthing).length();
            break;
        }

        EditText eastEdt = (EditText)viewRoot.findViewById(R.id.vr_coord_ng_edt_easting);
        if (eastEdt != null) {
            InputFilter[] filters = new InputFilter[2];

            //the field can only hold numbers
            filters[0] = DigitsKeyListener.getInstance();

            //the max value in meters of the field
            filters[1] = new VRMaxValueFilter(maxEasting, eastDigits);

            eastEdt.setFilters(filters);
        }

        EditText edt = (EditText)viewRoot.findViewById(R.id.vr_coord_ng_edt_northing);
        if (eastEdt != null) {
            InputFilter[] filters = new InputFilter[2];

            //the field can only hold numbers
            filters[0] = DigitsKeyListener.getInstance();

            //the max value in meters of the field
            filters[1] = new VRMaxValueFilter(maxNorthing, northDigits);

            edt.setFilters(filters);
        }

        edt = (EditText)viewRoot.findViewById(R.id.vr_coord_ng_edt_tile);
        TextView tv = (TextView)viewRoot.findViewById(R.id.vr_coord_ng_txt_tile);
        if (edt != null) {
            if (VRUnits.showTileNameForCoordType(coordinateType)) {
                tv.setVisibility(View.VISIBLE);
                edt.setVisibility(View.VISIBLE);

                InputFilter[] filters = null;

                // The tile field takes text without keyboard suggestions, unlike the numeric
                // fields.
                edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                short country = VRMapDocument.getDocument().getCountry();
                //set up the tile name validation for the country
                if (country == 1) {
                    filters = new InputFilter[1];

                    filters[0] = new VROSTileFilter();
                } else if (country == 2) {
                    filters = new InputFilter[1];

                    filters[0] = new VROSITileFilter();
                }

                if (filters != null) {
                    edt.setFilters(filters);
                }
            } else {
                // Formats without a tile name hide both the label and the field, and GONE lets the
                // layout take back their space.
                tv.setVisibility(View.GONE);
                edt.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes latitude from x and longitude from y in the style of the type (100
     * degrees/minutes/seconds, 102 degrees and decimal minutes, otherwise decimal degrees), and
     * sets the hemisphere buttons from their signs.
     */
    private void fillLatLonFields(View viewRoot, VRDoublePoint convertedEN, int coordinateType) {
        EditText edt = (EditText)viewRoot.findViewById(R.id.vr_coord_latlon_edt_latdegrees);
        EditText lon = (EditText)viewRoot.findViewById(R.id.vr_coord_latlon_edt_londegrees);

        final StringBuilder latBuf = new StringBuilder();
        final StringBuilder lonBuf = new StringBuilder();

        if (coordinateType == 100) {
            VRUnits.appendDegreesMinuteSecondString(latBuf, convertedEN.x, false);
            VRUnits.appendDegreesMinuteSecondString(lonBuf, convertedEN.y, false);
        } else if (coordinateType == 102) {
            VRUnits.appendDegreesDecimalMinutesString(latBuf, convertedEN.x, false);
            VRUnits.appendDegreesDecimalMinutesString(lonBuf, convertedEN.y, false);
        } else {
            VRUnits.appendDecimalDegreesString(latBuf, convertedEN.x);
            VRUnits.appendDecimalDegreesString(lonBuf, convertedEN.y);
        }

        if (edt != null) {
            edt.setText(latBuf.toString());
        }

        if (lon != null) {
            lon.setText(lonBuf.toString());
        }

        RadioButton rb = (RadioButton)viewRoot.findViewById(R.id.vr_coord_latlon_opt_north);
        // Zero latitude counts as north and zero longitude as east, because each test uses >= 0.
        if (rb != null && convertedEN.x >= 0) {
            rb.setChecked(true);
        }

        rb = (RadioButton)viewRoot.findViewById(R.id.vr_coord_latlon_opt_south);
        if (rb != null && convertedEN.x < 0) {
            rb.setChecked(true);
        }

        rb = (RadioButton)viewRoot.findViewById(R.id.vr_coord_latlon_opt_east);
        if (rb != null && convertedEN.y >= 0) {
            rb.setChecked(true);
        }

        rb = (RadioButton)viewRoot.findViewById(R.id.vr_coord_latlon_opt_west);
        if (rb != null && convertedEN.y < 0) {
            rb.setChecked(true);
        }
    }

    /**
     * Latitude fields are limited to 90 degrees and longitude fields to 180, with a filter style
     * matching the text format used for the same type in fillLatLonFields.
     */
    private void configureLatLonFields(View viewRoot, int coordinateType) {

        InputFilter[] filters;
        EditText edt = (EditText)viewRoot.findViewById(R.id.vr_coord_latlon_edt_latdegrees);
        if (edt != null) {
            filters = new InputFilter[1];

            switch (coordinateType) {
            case 101:
                filters[0] = new VRLatLonFilter(90.);
                break;
            case 102:
                filters[0] = new VRLatLonFilter.DegreesDecimalMinutesFilter(90);
                break;
            default:
                filters[0] = new VRLatLonFilter.DegreesMinutesSecondsFilter(90);
                break;
            }

            edt.setFilters(filters);
        }

        edt = (EditText)viewRoot.findViewById(R.id.vr_coord_latlon_edt_londegrees);
        if (edt != null) {
            filters = new InputFilter[1];

            switch (coordinateType) {
            case 101:
                filters[0] = new VRLatLonFilter(180.);
                break;
            case 102:
                filters[0] = new VRLatLonFilter.DegreesDecimalMinutesFilter(180);
                break;
            default:
                filters[0] = new VRLatLonFilter.DegreesMinutesSecondsFilter(180);
                break;
            }

            edt.setFilters(filters);
        }
    }


    /**
     * Reads the fields of the current format and asks VRUnits to turn them into an
     * easting/northing; it returns null for an unlisted type, when the main fields are missing, or
     * when the VRUnits parser returns null. The fields are looked up in the whole activity layout.
     */
    private VRDoublePoint getENFromFields(View viewRoot, int coordinateType) {

        //get the input values
        VRDoublePoint point = null;

        switch (coordinateType) {
        case 2:
        case 3:
        case 4:
        case 5:
        case 10:
        case 200:
            //intentional, these conversions use the same
            //fields
        {
            EditText eastingEdt = (EditText)findViewById(R.id.vr_coord_ng_edt_easting);
            EditText northingEdt = (EditText)findViewById(R.id.vr_coord_ng_edt_northing);

            if (eastingEdt != null && northingEdt != null) {
                //the tile name is passed along when the field exists
                EditText tileEdt = (EditText)findViewById(R.id.vr_coord_ng_edt_tile);

                // A missing tile field passes null, so the parser works from the easting and
                // northing text alone.
                point = VRUnits.parseGridCoordinates((tileEdt != null ? tileEdt.getText().toString() : null),
                        eastingEdt.getText().toString(),
                        northingEdt.getText().toString(),
                        coordinateType);
            }
        }
        break;

        case 100:
        case 101:
        case 102:
        {
            EditText edt = (EditText)findViewById(R.id.vr_coord_latlon_edt_latdegrees);
            EditText lon = (EditText)findViewById(R.id.vr_coord_latlon_edt_londegrees);

            if (edt != null && lon != null) {
                RadioButton rbWest = (RadioButton)findViewById(R.id.vr_coord_latlon_opt_west);
                RadioButton rbSouth = (RadioButton)findViewById(R.id.vr_coord_latlon_opt_south);

                // Missing hemisphere buttons count as unchecked, so the parse then assumes north
                // and east.
                point = VRUnits.parseLatLonCoordinates((rbSouth != null ? rbSouth.isChecked() : false),
                        edt.getText().toString(),
                        (rbWest != null ? rbWest.isChecked() : false),
                        lon.getText().toString(),
                        coordinateType);
            }
        }
        break;
        case 1000:
        case 1001:
        {
            EditText eastingEdt = (EditText)findViewById(R.id.vr_coord_utm_edt_easting);
            EditText northingEdt = (EditText)findViewById(R.id.vr_coord_utm_edt_northing);

            if (eastingEdt != null && northingEdt != null) {
                EditText zoneEdt = (EditText)findViewById(R.id.vr_coord_utm_edt_zone);
                RadioButton rb = (RadioButton)findViewById(R.id.vr_coord_utm_opt_south);

                // A missing zone field passes null, and a missing south button means northern
                // hemisphere.
                point =VRUnits.parseUTMCoordinates((zoneEdt != null ? zoneEdt.getText().toString() : null),
                        eastingEdt.getText().toString(),
                        northingEdt.getText().toString(),
                        (rb != null ? rb.isChecked() : false),
                        coordinateType);
            }
        }
        break;
        }

        return point;
    }

    /**
     * A point is valid only if it is non-null and, after conversion to latitude/longitude, falls
     * inside the bounds of the document's current country.
     */
    private static boolean validateResults(VRDoublePoint point) {
        boolean isValid = false;

        if (point != null) {
            VRDoublePoint latLon = VRUnits.convertENtoLatLong(point.x, point.y);
            isValid = VRCoordConvertor.getConvertor().isPointInBounds(latLon.x, latLon.y, VRMapDocument.getDocument().getCountry());
        }

        return isValid;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tells the application which activity is now in the foreground; onPause sends the
        // matching paused call.
        VRApplication.activityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        VRApplication.activityPaused();
    }
}
