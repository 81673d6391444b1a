package com.normetia.viewranger.ui.main.tabs.map.dialogs;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.normetia.htmltextview.HtmlTextView;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class LegalBottomSheetDialogFragment extends BottomSheetDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_legal_bottomsheet, container, false);
        final HtmlTextView legalTextView = view.findViewById(R.id.text);
        VRMapView mapView = VRMapView.getVRMapView();
        if (mapView != null && mapView.getMapCopyright() != null) {
            legalTextView.setHtmlFromString(mapView.getMapCopyright().toString(), false);

            // Allow navigation by link-click
            legalTextView.setMovementMethod(LinkMovementMethod.getInstance());
            // Links stay clickable but are drawn without underlines.
            legalTextView.removeUnderlineForLinks();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        adjustMargins();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustMargins();
    }

    private void adjustMargins() {
        // Skips resizing when the fragment is detached or its activity is finishing, since the
        // window service is fetched from that activity.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return;
        }

        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int width;

        // A portrait phone with a 1080 px wide display gets width 1080, while any landscape screen
        // or tablet gets 1280.
        if (MiscUtils.isInLandScape(getContext()) || ScreenUtils.isTablet()) {
            width = 1280;// Fixed width in landscape or on tablets
        } else {
            width = displayMetrics.widthPixels;
        }

        getDialog().getWindow().setLayout(width, WindowManager.LayoutParams.MATCH_PARENT);
    }


    /**
     * Adds the fragment with commitAllowingStateLoss, so showing it after the activity has saved
     * its state does not throw IllegalStateException; the cost is that this add can be lost if
     * that state is later restored.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
