/*
 * Hosts the search tab: a spinner picks one of four modes (places, routes, people or coordinates),
 * and the matching child fragment is swapped into one container. Spinner positions 0 to 3 follow
 * the same order everywhere: the adapter's labels and icons, onItemSelected, startSearch and
 * handleIntent. The text field is shared by the three text searches; its hint comes from the shown
 * fragment, and a search action sends the trimmed text to the fragment for the selected position.
 * The coordinate mode hides the field and gets the map centre each time the tab is selected. The
 * view and child fragments are built once and then reused.
 */
package com.normetia.viewranger.ui.main.tabs.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.MainFragmentPagerAdapter;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.ProgressBarManager;
import com.normetia.viewranger.ui.main.tabs.search.coordinates.CoordinateEntryFragment;
import com.normetia.viewranger.ui.utils.MemorySavingUtils;
import com.normetia.viewranger.utils.MiscUtils;

public class SearchTabFragment extends Fragment implements MainFragmentPagerAdapter.MainFragmentInterface, AdapterView.OnItemSelectedListener {
    private PeopleSearchFragment mPeopleFragment;
    private PlacesSearchFragment mPlacesFragment;
    private CoordinateEntryFragment mCoordFragment;
    private RoutesSearchFragment mRoutesFragment;
    private Spinner mSpinner;
    private EditText mSearchInput;
    /**
     * Built once in onCreateView and returned again on later calls.
     */
    private View mView = null;

    private TextView mEnterCoordText;
    /**
     * Records whether the tab was selected at the last onFragmentSelected call, so that leaving
     * the tab can be told apart from staying away.
     */
    private boolean mFragIsSelected;


    public static SearchTabFragment newInstance() {
        return new SearchTabFragment();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_search_tab, container, false);
            // save memory
            MemorySavingUtils.registerMemorySavingHierarchy(mView);
            // One progress bar manager is shared by the three text searches, so all their requests
            // drive the same bar.
            ProgressBarManager progress = new ProgressBarManager((View) mView.findViewById(R.id.progress_bar));

            mSpinner = (Spinner) mView.findViewById(R.id.types_spinner);
            TypesAdapter adapter = new TypesAdapter(getActivity());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinner.setAdapter(adapter);

            mSpinner.setOnItemSelectedListener(this);
            mEnterCoordText = (TextView) mView.findViewById(R.id.enter_coord_text);

            mCoordFragment = CoordinateEntryFragment.newInstance();

            mPlacesFragment = PlacesSearchFragment.newInstance();
            mRoutesFragment = RoutesSearchFragment.newInstance();
            mPeopleFragment = PeopleSearchFragment.newInstance();
            mPeopleFragment.setProgress(progress);
            mRoutesFragment.setProgress(progress);
            mPlacesFragment.setProgress(progress);

            // Places is shown first, matching the spinner's initial position 0.
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.container, mPlacesFragment);
            transaction.commit();

            mSearchInput = (EditText) mView.findViewById(R.id.search_text);
            mSearchInput.setHint(mPlacesFragment.getHint(mView.getContext()));

            mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Empty input is consumed without searching, so the action does not fall
                    // through to default editor handling.
                    if (mSearchInput.length() <= 0) {
                        return true;
                    }

                    // A hardware Enter counts only on key down, so one press does not search
                    // twice, once on down and once on up.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                       (event != null &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                        event.getAction() == KeyEvent.ACTION_DOWN)) {
                        startSearch(v.getText().toString().trim());
                    }
                    return true;
                }
            });
        } else {
            // On reuse, the cached view is detached from its previous parent. A view can have only
            // one parent, and one still attached would throw when added again.
            if (container != null) {
                container.removeView(mView);
            }
            if (mView.getParent() != null) {
                ((ViewGroup) mView.getParent()).removeView(mView);
            }
        }
        return mView;
    }

    /**
     * Position 3, coordinates, starts no search; the keyboard is dismissed in every mode.
     */
    private void startSearch(String trim) {
        MiscUtils.dismissKeyboard(getActivity());
        if (mSpinner.getSelectedItemPosition() == 0) {
            mPlacesFragment.search(trim);
        }
        if (mSpinner.getSelectedItemPosition() == 1) {
            mRoutesFragment.search(trim);
        }
        if (mSpinner.getSelectedItemPosition() == 2) {
            mPeopleFragment.search(trim);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Position 3 replaces the text field with the coordinate prompt.
        if (i < 3) {
            mSearchInput.setVisibility(View.VISIBLE);
            mEnterCoordText.setVisibility(View.GONE);
        } else {
            mEnterCoordText.setVisibility(View.VISIBLE);
            mSearchInput.setVisibility(View.GONE);
        }

        try {
        if (i == 0) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.container, mPlacesFragment);
            transaction.commit();
            mSearchInput.setHint(mPlacesFragment.getHint(getActivity()));
        } else if (i == 1) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.container, mRoutesFragment);
            transaction.commit();
            mSearchInput.setHint(mRoutesFragment.getHint(getActivity()));
        } else if (i == 2) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.container, mPeopleFragment);
            transaction.commit();
            mSearchInput.setHint(mPeopleFragment.getHint(getActivity()));

        } else if (i == 3) {
            // The coordinates fragment leaves the hint unchanged, since the field is hidden in
            // this mode.
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.container, mCoordFragment);
            transaction.commit();
        }
        } catch(Exception e) {
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }


    /**
     * Items come from two parallel arrays, not from ArrayAdapter's own list: the adapter is built
     * with no data, and getCount returns the array length. Their order defines the spinner
     * positions used elsewhere.
     */
    class TypesAdapter extends ArrayAdapter<String> {

        /**
         * getString runs here during construction, so the adapter must be created while the
         * fragment is attached.
         */
        String[] arr_strings = new String[] {
                getString(R.string.R_Q_SEARCH_FOR_PLACES),
                getString(R.string.R_Q_SEARCH_FOR_ROUTES),
                getString(R.string.R_Q_SEARCH_FOR_PEOPLE),
                getString(R.string.R_Q_SEARCH_FOR_COORDINATES)
        };
        int [] arr_images = new int[] {
                R.drawable.ic_places,
                R.drawable.ic_routes,
                R.drawable.ic_people,
                R.drawable.ic_coordinates
        };

        public TypesAdapter(Context context) {
            super(context, 0);
        }


        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // The closed spinner shows only the selected mode's icon, tinted accent blue; a new
            // view is made on every call.
            ImageView imageView = new ImageView(getContext());
            imageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.accentBlue), PorterDuff.Mode.SRC_IN);
            imageView.setImageResource(arr_images[position]);
            return imageView;
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // The context is cast to Activity, so the adapter must be built with an activity
            // context, as onCreateView does with getActivity().
            View item = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.item_search_spinner, parent, false);
            ((TextView)item.findViewById(R.id.text1)).setText(arr_strings[position]);
            ((ImageView)item.findViewById(R.id.image)).setImageResource(arr_images[position]);
            ((ImageView)item.findViewById(R.id.image)).setColorFilter(Color.argb(255, 60, 60, 60));
            return item;
        }

        @Override
        public int getCount() {
            return arr_images.length;
        }
    }

    @Override
    public void onFragmentSelected(boolean selected) {
        // Ignored before the fragment is attached, since the keyboard and map calls need the
        // activity.
        if (getActivity() == null) {
            return;
        }
        // Only a switch from selected to unselected dismisses the keyboard.
        if (mFragIsSelected && !selected) {
            MiscUtils.dismissKeyboard(getActivity());
            mSearchInput.clearFocus();
        }
        mFragIsSelected = selected;
        if (selected) {
            if (mCoordFragment != null) {
                // The coordinate fragment is given the current map centre, which needs the host to
                // be MainActivity.
                mCoordFragment.setCoordinates(((MainActivity) getActivity()).getMainMap().getMapView().getCenterPoint());
            }
            // The keyboard opens only for the text modes; in coordinate mode the field is hidden.
            if (mSearchInput.getVisibility() == View.VISIBLE ) {
                mSearchInput.requestFocus();
                MiscUtils.openKeyboard(getActivity(), mSearchInput);
            }
        }

        // Memory saving is on while the tab is hidden and off while it is shown.
        if (selected) {
            MemorySavingUtils.setHierarchyMemorySaving(mView, false);
        } else {
            MemorySavingUtils.setHierarchyMemorySaving(mView, true);
        }

        if (selected) {
            // refresh gazettter
            mPlacesFragment.checkGazetteer();
        }
    }

    public MainActivity.Tab handleIntent(Intent intent) {
        if (mView == null) {
            return null;
        }

        // An intent with action "invalid" is ignored; any other, including one with no action, may
        // switch to coordinates.
        if (intent != null && (intent.getAction() == null || !intent.getAction().equals("invalid"))) {
            boolean showCoordinates = intent.getBooleanExtra("searchtab_show_coordinates", false);
            if (showCoordinates) {
                // Through the spinner listener, this swaps in the coordinates fragment and hides
                // the text field.
                mSpinner.setSelection(3);
            }
        }
        // null is returned on every path, including after switching modes.
        return null;
    }

    @Override
    public int getMapOffsetY() {
        return Integer.MIN_VALUE;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
