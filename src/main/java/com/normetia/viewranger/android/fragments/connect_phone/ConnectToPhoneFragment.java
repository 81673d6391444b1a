/*
 * Main wearable screen with a fixed connect-to-phone layout. It has no data status, no ambient
 * view and nothing to refresh. The base class therefore shows its content while interactive and
 * the screensaver layout in ambient mode.
 */
package com.normetia.viewranger.android.fragments.connect_phone;

import android.view.LayoutInflater;
import android.view.View;

import com.normetia.viewranger.android.fragments.ScreenDataStatus;
import com.normetia.viewranger.android.fragments.VRAbstractMainWearableFragment;
import com.normetia.viewranger.utilsandroid.R;

/**
 * A simple {@link android.app.Fragment} subclass.
 * Use the {@link ConnectToPhoneFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ConnectToPhoneFragment extends VRAbstractMainWearableFragment {


    public ConnectToPhoneFragment() {
        // Required empty public constructor
    }

    public static ConnectToPhoneFragment newInstance() {
        ConnectToPhoneFragment fragment = new ConnectToPhoneFragment();
        return fragment;
    }


    @Override
    protected View getNormalView() {
        // Uses mMainView for layout parameters without attaching, because the base class adds the
        // view to its container. Each call inflates a new view, so every switch to normal mode
        // replaces the content.
        LayoutInflater inflater = LayoutInflater.from(mMainView.getContext());
        View view = inflater.inflate(R.layout.layout_connect_phone, mMainView, false);

        initViews(view);
        return view;
    }

    private void initViews(View rootView) {
    }

    @Override
    protected View getAmbientView() {
        // Null makes the base class use its screensaver state in ambient mode.
        return null;
    }

    @Override
    protected void updateContent() {
    }

    @Override
    public ScreenDataStatus getDataStatus() {
        // With no data status, the base update always reports data present.
        return null;
    }

}
