/*
 * Hosts the icon chooser: it builds the list of selectable icon names, optionally with an empty
 * entry first, and shows them in a vertical list through IconSelectAdapter. A tap returns the
 * chosen name to the calling activity as the "iconID" extra with RESULT_OK and finishes that
 * activity. The showDefault flag travels through the arguments Bundle set by newInstance and is
 * read back in onCreateView.
 */
package com.normetia.viewranger.ui.icon_select;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.overlay.VRIcons;

public class IconSelectFragment extends Fragment {
    private RecyclerView mRecyclerView;
    /**
     * Static, so one value is shared by every instance of this fragment; each onCreateView
     * replaces it.
     */
    private static RecyclerView.Adapter adapter;
    View mView;
    boolean mShowDefault = false;


    /**
     * onCreateView reads getArguments() without a null check, so instances must come from this
     * factory.
     */
    public static IconSelectFragment newInstance(boolean showDefault) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("showDefault", showDefault);

        IconSelectFragment fragment = new IconSelectFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are dropped because setRetainInstance keeps this object across activity
        // recreation while its views are destroyed.
        mView = null;
        mRecyclerView = null;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The instance is retained, but its view is inflated anew for each activity.
        setRetainInstance(true);

        Bundle args = getArguments();
        mShowDefault = args.getBoolean("showDefault", false);

        mView = inflater.inflate(R.layout.fragment_icon_list, container, false);

        String[] iconList = VRIcons.getIconNamesForSelection();

        // An empty entry at the top stands for the default icon
        if (mShowDefault) {
            // Example: with names a, b, c and showDefault true, the array becomes "", a, b, c, so
            // a tap on position 0 returns an empty iconID.
            String[] tempIconList = new String[iconList.length + 1];
            tempIconList[0] = "";
            for (int i = 0; i < iconList.length; i++) {
                tempIconList[i + 1] = iconList[i];
            }
            iconList = tempIconList;
        }

        // Final copy the anonymous listener can capture; it is the same array the adapter indexes,
        // so a tapped position maps to the name shown in that row.
        final String[] selectableIcons = iconList;

        adapter = new IconSelectAdapter(iconList, new IconSelectAdapter.IconClickListener() {
            @Override
            public void itemClicked(int position) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("iconID",selectableIcons[position]);
                // If the host activity was started for a result, its caller receives this intent
                // once finish runs.
                getActivity().setResult(Activity.RESULT_OK,returnIntent);
                getActivity().finish();
            }
        });

        setUpRecycler(mView);
        return mView;
    }


    private void setUpRecycler(View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.main_recycler);
        // Uses the adapter built in onCreateView, so this must run after it is assigned.
        mRecyclerView.setAdapter(adapter);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);
    }
}
