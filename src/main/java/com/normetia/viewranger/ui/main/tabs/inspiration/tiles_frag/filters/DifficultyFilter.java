/*
 * Multi-choice difficulty filter over a string-array resource. The saved selection is stored as
 * item titles joined by ";" under one preference key, and a missing or empty value means every
 * item is selected. show() copies the saved titles into a working list and preselects their
 * indices in a dialog. The selection callback rebuilds the working list, and updateSavedList saves
 * it, refreshes the button and notifies the listener when it differs from the saved one. getValue
 * turns saved titles back into indices in resource order.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.filters;

import android.content.SharedPreferences;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.filters.Views.DifficultiesView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DifficultyFilter extends BaseFilter {
    /**
     * Titles currently persisted, while mActiveItems is the working copy used by the open dialog.
     */
    private ArrayList<String> mSavedActiveItems;
    private ArrayList<String> mItems;
    private int mTitlesListId;
    private ArrayList<String> mActiveItems;

    public DifficultyFilter(View parent, int imageView, String imageViewText, String buttonText, int titlesListId,
                            OnFilterChanged callback) {
        super(parent, imageView, imageViewText, buttonText, callback);

        mTitlesListId = titlesListId;
        mItems = new ArrayList<>(Arrays.asList(getContext().getResources().getStringArray(mTitlesListId)));

        mSavedActiveItems = new ArrayList<>();
        String selected = sharedPreferences.getString("preference_filter_difficulties", null);
        if (selected == null || selected.length() == 0) {
            mSavedActiveItems.addAll(mItems);
        } else {
            // For example, "Easy;Hard" gives two titles. A title that is not in mItems stays in
            // the saved list but is ignored by getValue.
            String[] split = selected.split(";");
            List<String> fixedSizeList = Arrays.asList(split);
            for (String item : fixedSizeList)
                mSavedActiveItems.add(item);
            // mButton must be a DifficultiesView for this cast and for the one in updateSavedList.
            DifficultiesView difficultiesView = (DifficultiesView) mButton;
            difficultiesView.update(getValue());
        }
    }

    @Override
    public void show() {
        if(mSavedActiveItems == null){
            mSavedActiveItems = new ArrayList<>();
        }

        if (mActiveItems == null) {
            mActiveItems = new ArrayList<>();
        }
        mActiveItems.clear();
        mActiveItems.addAll(mSavedActiveItems);

        Analytics.logEvent(Analytics.Category.Discover, Analytics.Action.Press, "Filters - Difficulty - Open");

        // Active titles become positions in mItems: items [Easy, Moderate, Hard] with active
        // {Hard, Easy} give [0, 2].
        List<Integer> activeIds = new ArrayList<>();
        int currentId = 0;
        for (String item : mItems) {
            if (mActiveItems.contains(item)) {
                activeIds.add(currentId);
            }
            currentId++;
        }
        Integer[] selectedIdsItems = activeIds.toArray(new Integer[activeIds.size()]);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.title(mTitle);
        builder.items(mTitlesListId);
        // The chosen indices replace the working list and are saved at once through
        // updateSavedList, so the Apply and Cancel callbacks only log.
        builder.itemsCallbackMultiChoice(selectedIdsItems, new MaterialDialog.ListCallbackMultiChoice() {
            @Override
            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                mActiveItems.clear();
                for (Integer index : which) {
                    // The indices line up with mItems because the dialog lists the same resource
                    // array that mItems was loaded from.
                    String item = mItems.get(index);
                    mActiveItems.add(item);
                }
                Analytics.logEvent(Analytics.Category.Discover, Analytics.Action.Press, "Filters - Difficulty - Select/Deselect");
                updateSavedList();
                return true;
            }
        });
        builder.positiveText(com.normetia.viewranger.android.R.string.dialog_button_apply);
        builder.negativeText(R.string.dialog_button_cancel);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                Analytics.logEvent(Analytics.Category.Discover, Analytics.Action.Press, "Filters - Difficulty - Apply");
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
                Analytics.logEvent(Analytics.Category.Discover, Analytics.Action.Press, "Filters - Difficulty - Cancel");
            }
        });
        builder.show();
    }

    /**
     * Sizes are compared first and then membership, so a selection equal to the saved one writes
     * nothing and does not call the listener.
     */
    private void updateSavedList() {
        boolean shouldApply = false;
        if (mActiveItems.size() != mSavedActiveItems.size())
            shouldApply = true;
        else {
            for (String newItem : mActiveItems) {
                if (!mSavedActiveItems.contains(newItem)) {
                    shouldApply = true;
                    break;
                }
            }
        }
        if (!shouldApply)
            return;
        mSavedActiveItems.clear();
        mSavedActiveItems.addAll(mActiveItems);

        // [Easy, Hard] gives "Easy;Hard" once the trailing separator is removed. An empty
        // selection stores "", which the constructor reads back as all items selected.
        String filter = "";
        for (String item : mSavedActiveItems)
            filter += item + ";";
        if (filter.length() > 0)
            filter = filter.substring(0, filter.length() - 1);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("preference_filter_difficulties", filter);
        editor.apply();

        DifficultiesView difficultiesView = (DifficultiesView) mButton;
        difficultiesView.update(getValue());
        mListener.filterChanged();
    }

    /**
     * Returns null only when mItems is null. Index order follows the resource array, not the order
     * of selection.
     */
    public ArrayList<Integer> getValue() {
        if (mItems == null) {
            return null;
        }
        List<Integer> activeIds = new ArrayList<>();
        int currentId = 0;
        for (String item : mItems) {
            if (mSavedActiveItems.contains(item)) {
                activeIds.add(currentId);
            }
            currentId++;
        }
        return (ArrayList<Integer>) activeIds;

    }

}
