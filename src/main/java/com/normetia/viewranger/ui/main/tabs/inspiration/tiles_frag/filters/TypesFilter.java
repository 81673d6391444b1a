/*
 * Loads route categories and keeps the activity-type filter in step with them: the constructor
 * restores the saved category ids from shared preferences, and show() opens a dialog listing every
 * category as a toggle icon. Taps change only a working copy (mActiveCategories), and Apply
 * commits it to the applied list (mSavedActiveCategories) through updateSavedList, which persists
 * the ids, refreshes the TypesView button and notifies the listener. Cancel leaves the applied
 * list untouched. The category request always brackets itself with addRequest and removeRequest on
 * the shared ProgressBarManager.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.filters;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.CategoriesService;
import com.normetia.viewranger.network.api.models.EmbeddedResponse;
import com.normetia.viewranger.network.api.models.route.RouteCategory;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.ProgressBarManager;
import com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.filters.Views.SingleTypeView;
import com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.filters.Views.TypesView;
import com.normetia.viewranger.ui.main.views.EmptyView;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class TypesFilter extends BaseFilter implements View.OnClickListener {
    /**
     * Categories the dialog was last built from; each icon's Integer tag is an index into this
     * list, so it must not change while a dialog is open.
     */
    private List<RouteCategory> mCategories;
    /**
     * Category shown on the filter button; only changed when a category is switched on or by
     * updateSavedList.
     */
    private RouteCategory lastClicked;
    /**
     * Working selection for the open dialog, copied from the applied list each time the dialog is
     * built.
     */
    private ArrayList<RouteCategory> mActiveCategories;
    /**
     * Applied selection, returned by getValue and written to preferences; it stays null until
     * categories have loaded once.
     */
    private ArrayList<RouteCategory> mSavedActiveCategories;
    private Dialog mDialog;
    private ProgressBarManager mProgress;

    public TypesFilter(View view, int iconId, String identifier, String title, OnFilterChanged listener, ProgressBarManager progress) {
        super(view, iconId, identifier, title, listener);
        // Both selection fields are still null here, so the button update that follows receives
        // null, false and true and shows the no-selection state.
        mProgress = progress;
        ((TypesView) mButton).update(lastClicked,
                mSavedActiveCategories != null && mSavedActiveCategories.size() > 1,
                mSavedActiveCategories == null || mSavedActiveCategories.size() == 0);

        // Ids are stored as one string joined by ';', so "3;7" gives ["3", "7"]; a missing or
        // empty preference leaves the list empty.
        String savedList = sharedPreferences.getString("preference_filter_types", null);
        final List<String> savedTypes = new ArrayList<>();
        if ((savedList != null && savedList.length() > 0)) {
            savedTypes.addAll(Arrays.asList(savedList.split(";")));
        }

        // Every path of the callbacks below calls removeRequest, so the progress count is balanced
        // on success, on null categories and on error.
        mProgress.addRequest();
        CategoriesService.getService().getCategories(CacheService.CacheMode.CACHE_THEN_NETWORK)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<EmbeddedResponse>() {
                    @Override
                    public void call(EmbeddedResponse embeddedResponse) {
                        mProgress.removeRequest();
                        // A null category list leaves mCategories null, so the next show() fetches
                        // categories again.
                        if (embeddedResponse.getCategories() == null) {
                            return;
                        }
                        mCategories = embeddedResponse.getCategories();
                        mSavedActiveCategories = new ArrayList<>();
                        RouteCategory saved = null;
                        boolean multiple = false;
                        // The first matching category becomes the button's icon and a second match
                        // sets multiple; with saved ids "3;7" and categories ordered 7 then 3,
                        // saved is category 7 and multiple is true.
                        for (RouteCategory category : embeddedResponse.getCategories()) {
                            if (savedTypes.contains(String.valueOf(category.getId()))) {
                                if (saved != null) {
                                    multiple = true;
                                } else {
                                    saved = category;
                                }
                                mSavedActiveCategories.add(category);
                            }
                        }
                        ((TypesView) mButton).update(saved, multiple, !multiple && saved == null);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mProgress.removeRequest();
                    }
                });
    }

    @Override
    public void show() {
        if (mCategories == null) {
            loadCategories();
        } else {
            showCategories(mCategories);
        }
    }

    /**
     * Returns null until categories have loaded once, and afterwards the live list, which
     * updateSavedList refills in place.
     */
    public ArrayList<RouteCategory> getValue() {
        return mSavedActiveCategories;
    }

    @Override
    public void onClick(View view) {
        Analytics.logEvent(Analytics.Category.Discover, Analytics.Action.Press, "Filters - Activities - Icon");
        // Only icons built by showCategories carry an Integer tag, which indexes mCategories.
        if (view.getTag() instanceof Integer) {
            final RouteCategory category = mCategories.get((int) view.getTag());
            if (mActiveCategories.contains(category)) {
                mActiveCategories.remove(category);
                ((SingleTypeView) view).setActive(false);
            } else {
                mActiveCategories.add(category);
                ((SingleTypeView) view).setActive(true);
                // Switching a category off leaves lastClicked unchanged; updateSavedList later
                // picks a replacement if it is no longer selected.
                lastClicked = category;
            }
        }
    }

    /**
     * Runs on Apply and commits the working selection only when it differs from the applied one as
     * a set of categories.
     */
    private void updateSavedList() {
        // Equal sizes plus every working item found in the applied list means the same set, for
        // example [A, B] against [B, A].
        boolean changed = mActiveCategories.size() != mSavedActiveCategories.size();
        if (!changed) {
            for (RouteCategory category : mActiveCategories) {
                if (!mSavedActiveCategories.contains(category)) {
                    changed = true;
                    break;
                }
            }
        }
        // An unchanged selection skips the write, the button refresh and the listener call.
        if (!changed) {
            return;
        }

        mSavedActiveCategories.clear();
        mSavedActiveCategories.addAll(mActiveCategories);
        // With an empty selection lastClicked keeps its old value, but the button gets true for
        // its empty argument.
        if (!mSavedActiveCategories.contains(lastClicked) && mSavedActiveCategories.size() > 0) {
            lastClicked = mSavedActiveCategories.get(0);
        }
        ((TypesView) mButton).update(lastClicked, mSavedActiveCategories.size() > 1, mSavedActiveCategories.size() == 0);

        // Builds "id;id;" and then drops the final separator, so ids 3 and 7 become "3;7", the
        // format the constructor splits.
        String resultString = "";
        for (RouteCategory category : mSavedActiveCategories) {
            resultString += category.getId() + ";";
        }

        if (resultString.length() > 0) {
            resultString = resultString.substring(0, resultString.length() - 1);
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("preference_filter_types", resultString);
        editor.apply();

        mListener.filterChanged();
    }

    /**
     * Fetches with the service's default cache mode and builds the dialog only if the response
     * holds categories.
     */
    private void loadCategories() {
        mProgress.addRequest();
        CategoriesService.getService().getCategories()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<EmbeddedResponse>() {
                    @Override
                    public void call(EmbeddedResponse embeddedResponse) {
                        if (embeddedResponse.getCategories() != null) {
                            showCategories(embeddedResponse.getCategories());
                        }
                        mProgress.removeRequest();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mProgress.removeRequest();
                        // On failure no dialog opens; the toast is the only feedback.
                        Toast.makeText(getContext(), "Network unreachable", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Builds the dialog from scratch on each call, so its icons always match the current applied
     * selection.
     */
    private void showCategories(List<RouteCategory> categories) {
        mCategories = categories;
        Analytics.logEvent(Analytics.Category.Discover, Analytics.Action.Press, "Filters - Activities - Open");
        if (mSavedActiveCategories == null) {
            mSavedActiveCategories = new ArrayList<>();
        }
        if (mActiveCategories == null) {
            mActiveCategories = new ArrayList<>();
        }
        // Resetting the working copy from the applied list discards toggles made in a cancelled
        // dialog.
        mActiveCategories.clear();
        mActiveCategories.addAll(mSavedActiveCategories);

        LinearLayout materialContent = new LinearLayout(getContext());
        materialContent.setOrientation(LinearLayout.VERTICAL);
        materialContent.setPadding(0, ScreenUtils.dp(8), 0, 0);

        LinearLayout materialCells = new LinearLayout(getContext());
        materialCells.setPadding(0, ScreenUtils.dp(2), 0, ScreenUtils.dp(2));
        int columns = 0;

        DisplayMetrics displaymetrics = getContext().getResources().getDisplayMetrics();
        // Icons are a seventh of the shorter screen side, so a 1080 by 1920 screen gives 154 pixel
        // squares.
        final int size = Math.min(displaymetrics.heightPixels, displaymetrics.widthPixels) / 7;

        int tag = 0;
        for (final RouteCategory category : mCategories) {
            SingleTypeView type = new SingleTypeView(getContext(), category);
            type.setActive(mActiveCategories.contains(category));
            type.setOnClickListener(this);
            // The tag is the category's position in mCategories, which onClick uses to look the
            // category up again.
            type.setTag(tag++);
            type.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press shows the category name, since the icons carry no text.
                    Toast.makeText(getContext(), category.getName(), Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
            LinearLayout cell = new LinearLayout(getContext());
            cell.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            cell.addView(type, size, size);
            materialCells.addView(cell, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            columns++;
            // After every fourth cell the current row is attached and a new row begun with extra
            // bottom padding.
            if (columns % 4 == 0) {
                materialContent.addView(materialCells, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                materialCells = new LinearLayout(getContext());
                materialCells.setPadding(0, 0, 0, ScreenUtils.dp(5));
                columns = 0;
            }
        }

        // Fills the rest of the last row with empty cells so its weighted cells stay as wide as
        // full rows; with 10 categories two rows of four are attached and the third gets two real
        // and two empty cells.
        for (int i = columns; i < 4; i++) {
            LinearLayout cell = new LinearLayout(getContext());
            cell.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            View emptyView = EmptyView.withHeight(getContext(), size);
            cell.addView(emptyView, size, size);
            materialCells.addView(cell, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

        // A row is attached here only when partly filled, since full rows were attached inside the
        // loop.
        if (columns % 4 != 0) {
            materialContent.addView(materialCells, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Closes a dialog left open by an earlier call before building the new one.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.title(mTitle);
        builder.customView(materialContent, true);
        builder.negativeText(R.string.dialog_button_cancel);
        builder.positiveText(R.string.dialog_button_apply);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                dialog.dismiss();
                // Apply commits the working selection; Cancel below does nothing to it, so the
                // next open resets it.
                updateSavedList();
                Analytics.logEvent(Analytics.Category.Discover, Analytics.Action.Press, "Filters - Activities - Apply");
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
                dialog.dismiss();
                Analytics.logEvent(Analytics.Category.Discover, Analytics.Action.Press, "Filters - Activities - Cancel");
            }
        });
        mDialog = builder.show();
    }
}
