package com.normetia.viewranger.android.map;

import com.normetia.viewranger.ui.main.map.olduicompat.OldUiVRMapUIActionsListener;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRFragmentActivity;
import com.normetia.viewranger.android.VRStringTable;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class VRMapDetailsActivity extends VRFragmentActivity
{
    /**
     * Intent extra key; its value is the map file name passed to getMapByFilenameBlocking.
     */
    public static final String EXTRA_MAP_FILENAME = "com.normetia.viewranger.android.map.VRMapDetailsActivity.EXTRA_MAP_FILENAME";

    private VRMapPart mMapPart = null;
    /**
     * Shared with the details view for title bar and button icons, and recycled in onDestroy.
     */
    private VRBitmapCache mBitmapCache = new VRBitmapCache();

    private VRMapDetailsView mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Animation - slide in from the right
        overridePendingTransition(R.anim.slide_in_right, 0);

        mLayout = new VRMapDetailsView(this, mBitmapCache, R.layout.map_details);

        // setLayerType exists only from API level 11, hence the version guard around forcing
        // software rendering.
        if(Build.VERSION.SDK_INT >= 11) {
            WebView p = (WebView)mLayout.getContentChild(R.id.webview);
            p.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        setContentView(mLayout);

        // The button is added before the map is resolved, so it exists even on the paths that
        // finish immediately.
        mLayout.addButton(R.string.view_map, R.drawable.ic_action_locate, new Runnable() {
            @Override
            public void run() {
                viewMap();
            }
        });

        // Get the map to display
        Intent intent = getIntent();

        String filename = null;

        if(intent.hasExtra(EXTRA_MAP_FILENAME)) {
            filename = intent.getStringExtra(EXTRA_MAP_FILENAME);
        }

        if(filename == null) {
            finish();
            return;
        }

        VRMapController mapController = ((VRApplication)getApplicationContext()).getMapController();
        // A filename with no matching map yields null, which closes the screen below.
        mMapPart = mapController.getMapByFilenameBlocking(filename);

        if(mMapPart == null) {
            finish();
            return;
        }

        // The title becomes "Title (Country)" when the country code maps to a name, otherwise just
        // the map title.
        StringBuffer map_name_buf = new StringBuffer();
        map_name_buf.append(mMapPart.getTitle());
        String country_name = VRCoordConvertor.getConvertor().getNameOfCountry(mMapPart.getCountry());
        if(country_name != null)
        {
            map_name_buf.append(" (");
            map_name_buf.append(country_name);
            map_name_buf.append(")");
        }


        mLayout.setTitle(map_name_buf.toString());

        TextView txt;

        txt = (TextView)mLayout.getContentChild(R.id.title);
        if(txt != null)
        {
            txt.setText(mMapPart.getTitle());
        }

        txt = (TextView)mLayout.getContentChild(R.id.details);
        if(txt != null)
        {
            txt.setText(getMapDetails(mMapPart));
        }

        // The web view is hidden, so all details are shown through the text views only.
        WebView wbv = (WebView)mLayout.getContentChild(R.id.webview);
        if(wbv != null) {
            wbv.setVisibility(View.GONE);
        }
    }

    public void onLocationServiceConnected()
    {
    }


    public static String getMapDetails(VRMapPart map)
    {
        if(map == null)
        {
            return null;
        }

        StringBuffer buf = new StringBuffer();

        String copyright = map.getCopyright();
        String license = map.getLicense();
        String scale_label = map.getScaleLabel();
        String imei;
        if(map.my_tied_imei != null) {
            imei = map.my_tied_imei;
        } else {
            imei = null;
        }

        {
            StringBuffer hbuf = new StringBuffer();
            String mes;

            // Single-only maps show just the online maps label: no scale and no area.
            if(map.isSingleOnly())
            {
                mes = VRStringTable.loadResourceString(R.string.online_maps);
                hbuf.append(mes);
            }
            else
            {
                double map_area = map.getMapArea();
                // convert the area from square kilometres to square miles
                if (VRMapDocument.getDocument().getLengthType() != 0) {
                    // Divides by 1.6 squared (2.56) to turn square kilometres into square miles,
                    // e.g. 256 km² becomes 100.
                    map_area /= (1.6 * 1.6);
                }
                // A non-empty scale label replaces the numeric scale text.
                if(scale_label != null && scale_label.length()>0)
                {
                    hbuf.append(scale_label);
                }
                else
                {
                    int level = -1; // premium map parts (VRMapPart) hold no Mercator zoom level now
                    if(level >= 0)
                    {
                        hbuf.append("L ");
                        hbuf.append(level);
                    }
                    else
                    {
                        // getScale is in thousands, so a scale of 25 puts 25000 in place of %N in
                        // the scale_sc string.
                        int effec_scale = map.getScale() * 1000; // as the map lists show it (1:25000)
                        String scale_word = VRStringTable.loadResourceString(R.string.scale_sc);
                        scale_word = scale_word.replaceFirst("%N", String.valueOf(effec_scale));
                        hbuf.append(scale_word);
                    }
                }

                hbuf.append('\n');

                mes = VRStringTable.loadResourceString(R.string.approx_COVERS);
                // The area is truncated, not rounded: 99.9 is shown as 99.
                mes = mes.replaceFirst("%N", String.valueOf((int)map_area));
                hbuf.append(mes);
                hbuf.append(' ');
                if (VRMapDocument.getDocument().getLengthType() != 0) {
                    mes = VRStringTable.loadResourceString(R.string.mi);
                } else {
                    mes = VRStringTable.loadResourceString(R.string.km);
                }
                hbuf.append(mes);
            }

            // Also runs for single-only maps, where the bracketed raw scale follows the online
            // label directly with no newline between them.
            if(scale_label != null && scale_label.length()>0)
            {
                hbuf.append("[sc. ");
                hbuf.append(map.getScale());
                hbuf.append("]");
                hbuf.append('\n');
            }

            buf.append(hbuf.toString());
        }


        buf.append('\n');

        //has the user bought this map?
        if(!map.isLicensed()) {
            String buyLabel = VRStringTable.loadResourceString(R.string.licence_required);
            buf.append(buyLabel);
        } else {
            //Tell the user they have a valid license for this map
            String mes = VRStringTable.loadResourceString(R.string.licence_valid);
            buf.append(mes);
        }
        buf.append('\n');

        if (license != null && license.length() > 0)
        {
            buf.append(license);
            buf.append('\n');
        }

        // A stored tied identifier is shown as is; otherwise map_ident is filled with the serial
        // number prefix.
        if (imei != null && imei.length() > 0) {
            buf.append(imei);
            buf.append('\n');
        } else {
            String mes = VRStringTable.loadResourceString(R.string.map_ident);
            mes = mes.replaceFirst("%N", String.valueOf(map.mSerialNumberPrefix));
            buf.append(mes);
            buf.append('\n');
        }

        buf.append('\n');

        File file = new File(map.getFilename());
        buf.append(VRStringTable.loadResourceString(R.string.map_file_path));
        buf.append(": ");
        buf.append(file.getAbsolutePath());
        buf.append('\n');
        // File.length returns 0 for a missing file, which is shown as 0.0 in the KB unit.
        long fileSize = file.length();
        double fsz = fileSize;
        String fileSizeUnitsLabel;
        // The threshold is decimal but the divisor is binary: 1,500,000 bytes shows as 1.4 MB and
        // 900,000 bytes as 878.9 KB.
        if (fileSize > 1000000) {
            fsz /= (1024.0 * 1024.0);
            fileSizeUnitsLabel = VRStringTable
                .loadResourceString(R.string.map_file_size_units_mb);
        } else {
            fsz /= 1024.0;
            fileSizeUnitsLabel = VRStringTable
                .loadResourceString(R.string.map_file_size_units_kb);
        }

        // Uses the default locale's separators and always exactly one fraction digit, so 0 shows
        // as 0.0.
        NumberFormat format = DecimalFormat.getInstance();
        format.setMaximumFractionDigits(1);
        format.setMinimumFractionDigits(1);
        format.setMinimumIntegerDigits(1);

        buf.append(format.format(fsz));
        buf.append(fileSizeUnitsLabel);

        buf.append("\n");

        if (copyright != null && copyright.length() > 0)
        {
            buf.append('\n');
            buf.append(copyright);
            buf.append('\n');
        }
        return buf.toString();
    }

    @Override
    protected void onDestroy()
    {
        // Recycle cached bitmaps before the base teardown, once the view that used them is going
        // away.
        mBitmapCache.clearAndRecycle();
        super.onDestroy();
    }

    /**
     * Only a map with a nonzero country opens the main map; finish runs in every case, so the
     * button always closes this screen.
     */
    public void viewMap()
    {
        if (mMapPart != null && mMapPart.getCountry() != 0) {
            VRApplication app = (VRApplication)getApplicationContext();
            VRMapController mapController = app.getMapController();

            boolean autoscale = false;
            int scale = mMapPart.getScale();
            int currentscale = mapController.getCurrentScale();
            // When both the current scale and the map's scale are positive, the map's scale is
            // adopted; otherwise the main map is asked to autoscale to the bounds.
            if(currentscale > 0 && scale > 0) {
                mapController.setCurrentScale(scale);
            } else {
                autoscale = true;
            }

            Analytics.logMap(this, false, mMapPart.getProductName());
            // Controller state and country are set before the intent starts, so the map tab opens
            // with them already applied.
            mapController.setUseOnlineMapLayer(0, false, null);
            OldUiVRMapUIActionsListener.changeCountryIfRequired(mMapPart.getCountry());
            
            // The intent carries the Map tab switch, the map part bounds and the autoscale flag
            // computed above.
            Intent mainActivityIntent = MainActivity.createIntent(this);
            MainActivity.IntentBuilder.switchTab(mainActivityIntent, MainActivity.Tab.Map);
            MainMap.IntentBuilder.showBounds(mainActivityIntent,
                    mMapPart.getBounds());
            MainMap.IntentBuilder.autoScaleToBounds(mainActivityIntent,
                    autoscale);

            startActivity(mainActivityIntent);
        }
        finish();
    }

    @Override
    public void finish() {
        super.finish();

        // Animation - Slide back right
        overridePendingTransition(0, android.R.anim.slide_out_right);
    }
}
