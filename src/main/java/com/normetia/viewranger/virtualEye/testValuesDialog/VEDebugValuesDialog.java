/*
 * Debug screen where the user enters latitude, longitude, azimuth and fields of view, then
 * launches VEMainActivity with them. Values can be typed in, taken from the map view's centre, or
 * read from a picked image's EXIF data. The GPS tags fill latitude and longitude, and the user
 * comment fills azimuth and vertical field of view. Submitting reads the text fields, wraps them
 * in a VEDebugValues, dismisses the fragment, and starts VEMainActivity through
 * FeatureNeedsGPSDialog's GPS prompt, passing the values as the "VEDebugValues" extra.
 */
package com.normetia.viewranger.virtualEye.testValuesDialog;

import android.app.Activity;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.ui.dialog.FeatureNeedsGPSDialog;
import com.normetia.viewranger.ui.main.options_screen.fragments.BaseFragment;
import com.normetia.viewranger.virtualEye.main.VEMainActivity;

import java.io.IOException;

/**
 * This Dialog is used to capture Debug Values from the user during
 * runtime.
 *
 */
public class VEDebugValuesDialog extends BaseFragment {

    private Button btnSubmit;
    private Button btnGetImage;
    private EditText etLatitude;
    private EditText etLongitude;
    private EditText etAzimuth;
    private EditText etVerticalFoV;
    private EditText etHorizontalFoV;

    /**
     * Built by wrapValues_toSerializable and read later by the Runnable handed to the GPS dialog.
     */
    VEDebugValues veDebugValuesModel;

    /**
     * Snapshots of the text fields taken at submit time; no view in this fragment sets version.
     */
    String mLatitude = null;
    String mLongitude = null;
    String mAzimuth = null;
    String verticalFoV = null;
    String horizontalFoV = null;
    String version = null;


    /**
     * Stores the title under the key "VE_DebugValuesDialog" in the arguments bundle.
     */
    public static VEDebugValuesDialog newInstance(String title) {
        VEDebugValuesDialog frag = new VEDebugValuesDialog();
        Bundle args = new Bundle();
        args.putString("VE_DebugValuesDialog", title);
        frag.setArguments(args);
        return frag;
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        btnSubmit = (Button) view.findViewById(R.id.submit);
        btnGetImage = (Button) view.findViewById(R.id.openImage);

        View btnGetCoordinates = view.findViewById(R.id.getMapCoordinates);

        etLatitude = (EditText) view.findViewById(R.id.etLatitude);
        etLongitude = (EditText) view.findViewById(R.id.etLongitude);
        etAzimuth = (EditText) view.findViewById(R.id.etAzimuth);
        etVerticalFoV = (EditText) view.findViewById(R.id.et_input_VerValue);
        etHorizontalFoV = (EditText) view.findViewById(R.id.et_input_HoriValue);


        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitContent();
            }
        });

        btnGetImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets the user pick any image; the result arrives in onActivityResult.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, 0);
            }
        });

        btnGetCoordinates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fills latitude and longitude from the map's centre; nothing happens when no map
                // view is available.
                VRMapView vrView = VRMapView.getVRMapView();
                if (vrView != null){
                    VRCoordinate coordinate = vrView.getCenterCoordinate();
                    etLatitude.setText(""+coordinate.getLatitude());
                    etLongitude.setText("" + coordinate.getLongitude());
                }
            }
        });
    }

    /**
     * The order matters: the fields must be read before they are wrapped, and the model must exist
     * before the launch Runnable reads it.
     */
    public void submitContent() {
        readValues_FromViews();
        wrapValues_toSerializable();
        sendValues_toVEMainActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getActivity();
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // String picturePath contains the path of selected Image
                String picturePath = RealPathUtil.getPath(getActivity(), data.getData());

                try {
                    ExifInterface exifInterface = new ExifInterface(picturePath);
                    Log.e("LONGITUDE EXTRACTED 10", ""+exifInterface.getAttribute(ExifInterface.TAG_USER_COMMENT));

                    // The comment must split into at least three comma-separated entries, each
                    // holding a ":". Otherwise the comment values are skipped and the GPS values
                    // are still read.
                    if (exifInterface.getAttribute(ExifInterface.TAG_USER_COMMENT)!= null) {
                        // the user comment holds comma separated "name:value" pairs (compass, version, fov)
                        String commaSepNamesList = exifInterface.getAttribute(ExifInterface.TAG_USER_COMMENT).trim();
                        // Splits on commas together with any surrounding whitespace; for example
                        // "compass:120, version:2, fov:45" gives three entries, and the piece
                        // after ":" in the first and third becomes azimuth and vertical field of
                        // view.
                        String[] commaSepNamesArr = commaSepNamesList.split("\\s*,\\s*");
                        try {
                        for (String i : commaSepNamesArr) {
                            System.out.println("VALUES " + i);
                            System.out.println("VALUES " + commaSepNamesArr[0]);
                            System.out.println("VALUES " + commaSepNamesArr[1]);
                            System.out.println("VALUES " + commaSepNamesArr[2]);

                            String[] compassValueSplitArr = commaSepNamesArr[0].split(":");
                            String[] versionValueSplitArr = commaSepNamesArr[1].split(":");
                            String[] fovValueSplitArr = commaSepNamesArr[2].split(":");
                            System.out.println("VALUES_COMPASS " + compassValueSplitArr[1]);
                            System.out.println("VALUES_VERSION " + versionValueSplitArr[1]);
                            System.out.println("VALUES_FOV " + fovValueSplitArr[1]);
                            etAzimuth.setText(compassValueSplitArr[1]);
                            etVerticalFoV.setText(fovValueSplitArr[1]);


                        }
                        } catch (ArrayIndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }
                    Log.i("DEBUG EXTRACTED", " before conversion LATITUDERef" + exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
                    Log.i("DEBUG EXTRACTED", " before conversion LONGITUDERef" + exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
                    Log.i("DEBUG EXTRACTED", " LATITUDE" + ReadGPS.convertToDegree(exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE)));
                    Log.i("DEBUG EXTRACTED", " LONGITUDE" + ReadGPS.convertToDegree(exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)));

                    // When a tag is absent, convertToDegree returns null, which String.valueOf
                    // shows as the text "null"; the reference tags above are only logged, so these
                    // fields get the unsigned values.
                    etLatitude.setText(String.valueOf(ReadGPS.convertToDegree(exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE))));
                    etLongitude.setText(String.valueOf(ReadGPS.convertToDegree(exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE))));

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


        }

    }

    /**
     * Requires onViewCreated to have run, since the EditText fields are assigned there.
     */
    public void readValues_FromViews() {
        mLatitude = etLatitude.getText().toString();
        mLongitude = etLongitude.getText().toString();
        mAzimuth = etAzimuth.getText().toString();
        verticalFoV = etVerticalFoV.getText().toString();
        horizontalFoV = etHorizontalFoV.getText().toString();
    }

    /**
     * The toast branch is reached only if the latitude or longitude view was never looked up;
     * otherwise a new model is filled from the snapshots.
     */
    public void wrapValues_toSerializable() {
        if (etLatitude != null && etLongitude != null) {
            veDebugValuesModel = new VEDebugValues();
            veDebugValuesModel.setLatitude(mLatitude);
            veDebugValuesModel.setLongitude(mLongitude);
            veDebugValuesModel.setAzimuth(mAzimuth);
            veDebugValuesModel.setVerticalFoV(verticalFoV);
            veDebugValuesModel.setHorizontalFoV(horizontalFoV);
            veDebugValuesModel.setVersion(version);
        } else {
            Toast.makeText(getActivity(), "Please enter all values", Toast.LENGTH_LONG).show();
        }
    }

    public void sendValues_toVEMainActivity() {
        // Dismisses first and then asks FeatureNeedsGPSDialog to run the launch; the Runnable
        // calls getActivity() only when it runs.
        this.dismiss();
        FeatureNeedsGPSDialog.showDialogForGPSForeground(getActivity(), new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getActivity(),VEMainActivity.class);
                intent.putExtra("VEDebugValues", veDebugValuesModel);
                VEDebugValuesDialog.this.startActivity(intent);
            }
        });
    }


    @Override
    protected int getFragmentLayout() {
        return R.layout.dialog_ve_debugvalues;
    }
}
