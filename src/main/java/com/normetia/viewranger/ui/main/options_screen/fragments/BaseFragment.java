/*
 * Base for option-screen dialogs: subclasses only name a layout through getFragmentLayout, which
 * onCreateView inflates. The dialog window is asked for no title bar once the view exists, is
 * sized by OnBoarding_DialogSize on each resume, and screen rotation is enabled again through
 * MiscUtils when the view is destroyed.
 */
package com.normetia.viewranger.ui.main.options_screen.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.normetia.viewranger.ui.tips.onboarding.OnBoarding_DialogSize;
import com.normetia.viewranger.utils.MiscUtils;

public abstract class BaseFragment extends DialogFragment {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getFragmentLayout(), container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Runs on each resume, so the dialog is sized again whenever the fragment returns to the
        // foreground.
        OnBoarding_DialogSize.getOptionScreenDialogSize(getActivity(), getDialog());
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MiscUtils.enableRotation(getActivity());
    }

    protected abstract int getFragmentLayout();
}
