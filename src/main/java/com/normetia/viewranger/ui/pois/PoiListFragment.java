/*
 * Builds the POI list screen's view once and installs its toolbar as the host activity's action
 * bar with an up button. Later onCreateView calls hand back the same cached view.
 */
package com.normetia.viewranger.ui.pois;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.BaseActivity;

public class PoiListFragment extends Fragment
{
    /**
     * Cached across onCreateView calls, so the toolbar and action bar setup below runs only the
     * first time.
     */
    private View mView = null;
    private Toolbar mToolbar;

    public static PoiListFragment newInstance() {
        PoiListFragment fragment = new PoiListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_poi_list, container, false);

            // The casts require the host to be a BaseActivity; any other host throws
            // ClassCastException.
            mToolbar = mView.findViewById(R.id.toolbar);
            ((BaseActivity) getActivity()).setSupportActionBar(mToolbar);
            ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        else {
            // A reused view can still be attached to its previous container. Detaching it first
            // lets the framework add it again without a "child already has a parent" error.
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
        }
        return mView;
    }
}
