/*
 * Lets the user edit one map object in a form: a track, route, POI, shaping waypoint inside a
 * route, buddy, or the track being recorded. onCreate resolves the object from intent extras,
 * using the recording controller, the buddy manager, the route cache or the persistence
 * controller. configureFields then uses the object's type value to decide which rows show, and
 * fills them. OK runs updateObjectFromFields, which copies the rows back, stamps the modification
 * time, saves, and for POIs starts a sync. Icon changes go out to IconSelectActivity and come back
 * through onActivityResult into iconName, with setIconFields redrawing the preview.
 */
package com.normetia.viewranger.android.overlay;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.normetia.util.VRColor;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRIcons;
import com.normetia.viewranger.overlay.VRMarker;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VROldIconsMapping;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.sync.SyncManager;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.icon_select.IconSelectActivity;

import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;

public class VRObjectEditActivity extends BaseActivity {
    /**
     * The object is edited in place; the is* flags decide which form rows appear and which setters
     * run on OK.
     */
    private VRBaseObject mObject = null;
    private boolean isTrack = false;
    private boolean isRoute = false;
    private boolean isPOI = false;
    private boolean isBuddy = false;
    /**
     * The icon the user has currently chosen: it starts as the object's icon, is replaced by
     * picker results, and is written back only on OK.
     */
    String iconName = null;
    LinearLayout iconEditView;
    TextView iconEditName;
    ImageView iconEditImage, editIcon;
    /**
     * Set to true each time OK saves an object; nothing in this class resets it.
     */
    public static boolean sObjectHasBeenEdited;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        // The recording-track extra is checked before OBJECT_TYPE, and the object comes from the
        // shared record-track controller rather than from storage.
        if (intent != null && intent.hasExtra("com.normetia.viewranger.EDIT_RECORD_TRACK")
                && intent.getBooleanExtra("com.normetia.viewranger.EDIT_RECORD_TRACK", false)) {
            VRRecordTrackController recordTrackController =
                    VRRecordTrackControllerKeeper.getInstance(this);
            if (recordTrackController != null) {
                mObject = recordTrackController.getRecordTrack();
            }
            // configureFields closes the activity when no object was found, for example when the
            // keeper returned null.
            configureFields();
        }
        else if (intent != null && intent.hasExtra("com.normetia.viewranger.OBJECT_TYPE")) {
            int type = intent.getIntExtra("com.normetia.viewranger.OBJECT_TYPE", -1);

            // 11: buddy
            if (type == 11) {
                // A buddy is looked up by name, not loaded by POID; without a name mObject stays
                // null and the screen closes.
                if (intent.hasExtra("com.normetia.viewranger.BUDDY_NAME")) {
                    String buddyName = intent.getStringExtra("com.normetia.viewranger.BUDDY_NAME");
                    mObject = BuddyManager.getInstance().getBuddyForName(buddyName);
                }
            }
            else if (intent.hasExtra("com.normetia.viewranger.OBJECT_POID")) {
                // A POID of 0 is used when the extra is missing.
                int poid = intent.getIntExtra("com.normetia.viewranger.OBJECT_POID", 0);
                int routePOID = 0;
                if (intent.hasExtra("com.normetia.viewranger.OBJECT_ROUTE_POID")) {
                    routePOID = intent.getIntExtra("com.normetia.viewranger.OBJECT_ROUTE_POID", 0);
                }

                // A non-zero route POID means the POID names a shaping waypoint inside that route,
                // so the waypoint is taken from the route object.
                if (routePOID != 0) {
                    // For shaping waypoints, load the entire route from cache
                    VRRoute objRoute = VRObjectPersistenceCacheController.getRoute("route-" + routePOID);
                    if (objRoute == null) { // If the route isn't in the cache, load it from the persistence controller (8: route)
                        objRoute = (VRRoute) VRObjectPersistenceController
                                .getObjectPersistenceController().loadObject(routePOID, 8);
                    }
                    // If the route loads from neither cache nor storage, mObject stays null and
                    // configureFields finishes.
                    if (objRoute != null) {
                        mObject = objRoute.getWaypoint(objRoute.findPointInRoute(poid)); // point to the shaping waypoint
                    }

                } else {
                    // Ordinary objects load by POID together with the intent's type code.
                    mObject = VRObjectPersistenceController
                            .getObjectPersistenceController().loadObject(poid, type);
                }

            }
            // Runs for every OBJECT_TYPE path; when neither extra is present, no layout is set.
            configureFields();
        }
    }

    private void configureFields() {

        // Finishing before setContentView means no form is ever built for an unresolved object.
        if (mObject == null) {
            this.finish();
            return;
        }

        // object types: 9 track, 8 route, 7 and 0 POI, 11 buddy
        isTrack = mObject.getTypeValue() == 9;
        isRoute = mObject.getTypeValue() == 8;
        isPOI = mObject.getTypeValue() == 7 || mObject.getTypeValue() == 0;
        isBuddy = mObject.getTypeValue() == 11;

        ((VRApplication) this.getApplicationContext()).useVerySmallScreenFeatures();

        this.setContentView(R.layout.activity_objectedit);

        TextView nameField = (TextView) findViewById(R.id.vr_object_field_name);
        nameField.setText(mObject.getName());

        // Pin
        TextView pinLabel = (TextView) findViewById(R.id.vr_object_label_pin);
        // The PIN row shows only for buddies; it starts empty, and typed text replaces the buddy's
        // pin on OK.
        if (isBuddy) {
            pinLabel.setVisibility(View.VISIBLE);
        } else {
            pinLabel.setVisibility(View.GONE);
        }

        TextView pinField = (TextView) findViewById(R.id.vr_object_field_pin);
        if (isBuddy) {
            pinField.setVisibility(View.VISIBLE);
        } else {
            pinField.setVisibility(View.GONE);
        }

        // Colour

        TextView colourLabel = (TextView) findViewById(R.id.vr_object_label_colour);
        if (!isTrack && !isRoute) {
            colourLabel.setVisibility(View.GONE);
        }

        // Colour field spinner
        Spinner colourSpinner = (Spinner) findViewById(R.id.vr_object_field_colour);
        if (!isTrack && !isRoute) {
            colourSpinner.setVisibility(View.GONE);
        } else {
            // colour : If this is a track or a route, present a combo box of colours
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    this, R.array.list_colour_names, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            colourSpinner.setAdapter(adapter);

            // The cast follows the type value, so a type 9 object must be a VRTrack and a type 8
            // object a VRRoute.
            int colourInt = isTrack ? ((VRTrack) mObject).getColour().asInt() :
                    ((VRRoute) mObject).getColor().asInt();
            // list_colour_values must be index-aligned with list_colour_names, since spinner
            // position i maps to sValues[i].
            String[] sValues = getResources().getStringArray(R.array.list_colour_values);
            for (int i = 0; i < sValues.length; i++) {
                // Long.decode accepts hex strings beyond int range; for example, 0x80000000
                // decodes to 2147483648, and the int cast keeps the low 32 bits, giving
                // -2147483648, which can then equal asInt().
                int valInt = (int) (Long.decode(sValues[i]) & 0xFFFFFFFF);
                if (valInt == colourInt) {
                    // There is no break, so the last matching index wins; if nothing matches, the
                    // spinner stays on its first entry.
                    colourSpinner.setSelection(i);
                }
            }

        }

        TextView iconLabel = (TextView) findViewById(R.id.vr_object_label_icon);
        // The icon row is offered only to buddies, POIs and routes; the views are looked up in
        // both branches, so the fields are non-null either way.
        if (!isBuddy && !isPOI && !isRoute) {
            iconLabel.setVisibility(View.GONE);
            iconEditView = (LinearLayout) findViewById(R.id.iconEditView);
            iconEditName = (TextView) findViewById(R.id.iconName);
            iconEditImage = (ImageView) findViewById(R.id.iconImage);
            editIcon = (ImageView) findViewById(R.id.editIconButton);
            iconEditView.setVisibility(View.GONE);
        } else {
            iconEditView = (LinearLayout) findViewById(R.id.iconEditView);
            iconEditName = (TextView) findViewById(R.id.iconName);
            iconEditImage = (ImageView) findViewById(R.id.iconImage);
            editIcon = (ImageView) findViewById(R.id.editIconButton);

            iconName = mObject.getIconName();
            // Fills the preview before any listener is attached; a null or empty name falls back
            // to a default inside setIconFields.
            setIconFields(iconName);

            iconEditView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = IconSelectActivity.createIntent(VRObjectEditActivity.this, true, null);
                    // The reply lands in onActivityResult, which acts on any RESULT_OK without
                    // checking this request code.
                    VRObjectEditActivity.this.startActivityForResult(intent, 1232);
                }
            });

            editIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        TextView alarmDistanceLabel = (TextView) findViewById(R.id.vr_object_label_alarmdistance);

        if (!isPOI && !isRoute) {
            alarmDistanceLabel.setVisibility(View.GONE);
        }

        TextView alarmDistanceField = (TextView) findViewById(
                R.id.vr_object_field_alarmdistance);

        if (!isPOI && !isRoute) {
            alarmDistanceField.setVisibility(View.GONE);
        } else {
            // The distance is shown as a plain integer with no grouping and is parsed back with a
            // locale NumberFormat on OK.
            alarmDistanceField.setText(Integer.toString(mObject.getArrivalAlarmDistance()));
            alarmDistanceField.setVisibility(View.VISIBLE);
        }

        TextView commentLabel = (TextView) findViewById(R.id.vr_object_label_comment);

        if (!isPOI && !isRoute) {
            commentLabel.setVisibility(View.GONE);
        }

        // Comment field
        TextView commentField = (TextView) findViewById(R.id.vr_object_field_comment);
        // The comment row holds the description for POIs and routes; other types hide it.
        if (isPOI) {
            commentField.setText(((VRMarker) mObject).getDescription());
        } else if (isRoute) {
            commentField.setText(((VRRoute) mObject).getDescription());
        } else {
            commentField.setVisibility(View.GONE);
        }

        // Shown
        CheckBox showObjectCheckBox = (CheckBox) findViewById(R.id.vr_object_field_shown);
        if(isBuddy) {
            showObjectCheckBox.setVisibility(View.GONE);
        }
        else {
            // Checked means visible, the inverse of the hidden flag.
            showObjectCheckBox.setChecked(!mObject.isHidden());
        }

        // bind up the OK and cancel buttons
        Button okButton = (Button) findViewById(R.id.vr_object_btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fields are written and the object saved before the result is set and the
                // activity closes.
                updateObjectFromFields();
                VRObjectEditActivity.this.setResult(RESULT_OK);
                sObjectHasBeenEdited = true;
                VRObjectEditActivity.this.finish();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.vr_object_btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel discards every change, including a newly picked icon, because nothing has
                // been written to mObject yet.
                VRObjectEditActivity.this.setResult(RESULT_CANCELED);
                VRObjectEditActivity.this.finish();
            }
        });
    }

    private void updateObjectFromFields() {
        // The flags are recomputed here from the object's class rather than its type value;
        // isBuddy keeps the value configureFields gave it.
        isTrack = (mObject instanceof VRTrack);
        isRoute = (mObject instanceof VRRoute);
        isPOI = (mObject instanceof VRMarker);

        TextView nameField = (TextView) findViewById(R.id.vr_object_field_name);
        mObject.setName(nameField.getText().toString());

        // Pin
        TextView pinField = (TextView) findViewById(R.id.vr_object_field_pin);
        // An empty PIN field keeps the existing pin; otherwise the text is encoded together with
        // the buddy name before it is stored.
        if (isBuddy && pinField.getText().toString().length() > 0) {
            String newPin = BuddyManager.getEncodedPin(((VRBuddy) mObject).getName(),
                    pinField.getText().toString());

            ((VRBuddy) mObject).setPin(newPin);
        }

        // Colours
        if (isTrack || isRoute) {
            Spinner colourSpinner = (Spinner) findViewById(R.id.vr_object_field_colour);
            int position = colourSpinner.getSelectedItemPosition();
            String[] valueStrings = this.getResources().getStringArray(R.array.list_colour_values);
            // Uses the same decode and 32-bit cast as configureFields, so a saved colour maps back
            // to the spinner entry it came from.
            int value = (int) (Long.decode(valueStrings[position]) & 0xFFFFFFFF);
            if (isTrack) {
                ((VRTrack) mObject).setColor(new VRColor(value));
            } else {
                ((VRRoute) mObject).setColor(new VRColor(value));
            }
        }

        if (isBuddy || isPOI || isRoute) {
             // Written even if unchanged; iconName is still null when the object had no icon and
             // none was picked.
             mObject.setIconName(iconName);
        }

        if (isPOI || isRoute) {
            // comment
            TextView commentField = (TextView) findViewById(R.id.vr_object_field_comment);
            if (isPOI) {
                ((VRMarker) mObject).setDescription(commentField.getText().toString());
            } else if (isRoute) {
                ((VRRoute) mObject).setDescription(commentField.getText().toString());
            }

            // Arrival alarm distance
            TextView alarmDistanceField = (TextView) findViewById(
                    R.id.vr_object_field_alarmdistance);

            // The integer NumberFormat follows locale grouping and stops at the decimal point: in
            // an English locale "1,500" parses to 1500 and "12.7" to 12. Empty or non-numeric text
            // throws ParseException, and the old distance is kept.
            try {
                NumberFormat nf = NumberFormat.getIntegerInstance();
                int distance = nf.parse(alarmDistanceField.getText().toString()).intValue();

                if (isPOI) {
                    ((VRMarker) mObject).setArrivalAlarmDistance(distance);
                } else if (isRoute) {
                    ((VRRoute) mObject).setArrivalAlarmDistance(distance);
                }
            } catch (ParseException ex) {
            }
        }

        // Shown checkbox
        if (!isBuddy) {
            CheckBox showObjectCheckBox = (CheckBox) findViewById(R.id.vr_object_field_shown);
            mObject.setHidden(!showObjectCheckBox.isChecked());
        }

        // The modification time in milliseconds is stamped before saving, so the stored record
        // carries it.
        mObject.setLocallyModified(System.currentTimeMillis());

        // Save the changes
        VRObjectPersistenceController.getObjectPersistenceController().saveObject(mObject);

        // POIs are synced with the web (2: POI sync module)
        if (isPOI) {
            // Only POI edits start a sync here; tracks, routes and buddies are saved locally only.
            SyncManager.syncModules(false, 2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick replaces iconName; a cancelled picker leaves the earlier choice
        // in place.
        if(resultCode == RESULT_OK){
            iconName = data.getStringExtra("iconID");
            setIconFields(iconName);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Updates only the preview views, and the parameter shadows the field, so a default chosen
     * here is never stored in iconName.
     */
    public void setIconFields(String iconName) {
        //if we can't find the iconName or it's empty default to basic waypoint icon - route or POI
        if (iconName == null || iconName.equalsIgnoreCase("")) {
            // An object with no route is treated as a standalone POI; otherwise it is a shaping
            // waypoint of that route.
            if (mObject.getRoute() == null) {
                iconName = VRIcons.getDefaultPoiIcon();
            } else {
                iconName = VRIcons.getDefaultShapingWptIcon();
            }
        }

        int imageDrawableId = VRIcons.getIconIdForName(iconName);

        String oldIconName;
        int imageStringId;

        // A name with no string resource is treated as a legacy name and mapped to its new name
        // for the label, while the drawable is still looked up by the original name.
        if (VRIcons.getStringID(iconName) > 0) {
            imageStringId = VRIcons.getStringID(iconName);
            oldIconName = iconName;
        } else {
            String newIconName = VROldIconsMapping.getNewNameForOldIcons(iconName);
            imageStringId = VRIcons.getStringID(newIconName);
            oldIconName = newIconName;
        }

        // Both resources present means a bundled icon; otherwise a custom icon file is tried,
        // labelled with its raw name, and last the object's fallback icon with the default
        // waypoint label.
        if (imageDrawableId > 0 && imageStringId > 0) {
            iconEditImage.setImageResource(VRIcons.getIconIdForName(iconName));
            iconEditName.setText(getResources().getString(VRIcons.getStringID(oldIconName)));
        } else {
            if (VRIcons.fileExistsForIcon(iconName)) {
                File file = VRIcons.getIconFileForName(iconName);
                if (file != null) {
                    iconEditImage.setImageURI(Uri.fromFile(file));
                    iconEditName.setText(iconName);
                }
            } else {
                //no new icon file so use default
                String fallback = mObject.getFallbackIconName();
                // With no fallback, the preview keeps whatever it showed before.
                if (fallback != null) {
                    iconEditImage.setImageResource(VRIcons.getIconIdForName(fallback));
                    iconEditName.setText(this.getString(R.string.icon_defaultwaypoint));
                }
            }
        }
    }
}
