/*
 * Shows a TrackStatsConfigListPreference's entries in a single-choice dialog. Group titles, stored
 * with the value -5, appear as headers that cannot be chosen. Tapping an ordinary row records it,
 * calls onClick and closes the dialog. onClick parses the entry value and passes that type id to
 * the preference's onStatsSelected, whose listener decides whether the value and summary change.
 */
package com.normetia.viewranger.ui.settings.items;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.ListPreferenceDialogFragment;

import com.normetia.viewranger.android.R;

public class TrackStatsConfigListPreferenceDialog extends ListPreferenceDialogFragment {

        /**
         * Starts as the index of the current value (-1 if none matches), then holds the last
         * accepted tap.
         */
        private int mClickedDialogEntryIndex;
        private TrackStatsConfigListPreference pref;

        /**
         * The base dialog fragment reads the "key" argument to find the preference returned by
         * getPreference.
         */
        public static TrackStatsConfigListPreferenceDialog newInstance(String key) {
            final TrackStatsConfigListPreferenceDialog fragment = new TrackStatsConfigListPreferenceDialog();
            final Bundle b = new Bundle(1);
            b.putString("key", key);
            fragment.setArguments(b);
            return fragment;
        }

        @Override
        protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
            pref = (TrackStatsConfigListPreference) getPreference();
            if (pref.getEntries() == null || pref.getEntryValues() == null) {
                throw new IllegalStateException("ListPreference requires an entries array and an entryValues array.");
            }

            mClickedDialogEntryIndex = pref.findIndexOfValue(pref.getValue());

            builder.setSingleChoiceItems(new StatsConfigListAdapter(pref.getEntryValues(), mClickedDialogEntryIndex),
                    mClickedDialogEntryIndex,
                    new DialogInterface.OnClickListener() {
                        // A tap on a -5 header returns before dismiss, so the dialog stays open on
                        // the list. -2 is DialogInterface.BUTTON_NEGATIVE.
                        public void onClick(DialogInterface dialog, int which) {
                            //disable categories name - cannot be selected
                            if (which == -2 || Integer.valueOf(pref.getEntryValues()[which].toString()) == -5){
                                return;
                            }
                            mClickedDialogEntryIndex = which;
                            TrackStatsConfigListPreferenceDialog.this.onClick(dialog, which);
                            dialog.dismiss();
                        }
                    });
            // No OK button: choosing a row applies it and dismisses.
            builder.setPositiveButton(null, null);
        }


        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            // Every entry value must be an integer string, since it is parsed here. For values -5,
            // 3 and 7, a tap on row 0 does nothing and a tap on row 2 calls onStatsSelected(7).
            // That method calls the listener from setStatsTypeListener without a null check.
            if (which == -2 || Integer.valueOf(pref.getEntryValues()[which].toString()) == -5){
                //disable categories name - cannot be selected
                return;
            }
            pref.onStatsSelected(Integer.valueOf(pref.getEntryValues()[which].toString()));
        }

        /**
         * Adapter over the entry values; selected is fixed when the dialog is built.
         */
        class StatsConfigListAdapter extends BaseAdapter {

            private final CharSequence[] statsTypeIds;
            private int selected = 0;

            public StatsConfigListAdapter(final CharSequence[] statsTypeIds, int _startSelection) {
                selected = _startSelection;
                this.statsTypeIds = statsTypeIds;
            }


            public int getCount() {
                return statsTypeIds.length;
            }

            public Object getItem(int position) {
                return statsTypeIds[position];
            }

            public long getItemId(int position) {
                return 0;
            }

            /**
             * Borrows the StorageItemView layout and hides its path, count and icon views. Rows
             * are recycled, so radio visibility and text colour are set on every bind. Headers get
             * no radio and the accent colour. Other rows get a visible radio, checked only at the
             * starting index, and the primary colour.
             */
            public View getView(int position, View convertView, ViewGroup parent) {

                StorageItemView item = null;
                if (convertView != null && convertView instanceof StorageItemView) {
                    item = (StorageItemView) convertView;
                }
                if (item == null) {
                    item = new StorageItemView(getActivity());
                }

                String typeId = (String) statsTypeIds[position];
                if (typeId != null){
                    if (Integer.valueOf(typeId) != -5){
                        ((RadioButton) item.findViewById(R.id.radio)).setVisibility(View.VISIBLE);
                        ((RadioButton) item.findViewById(R.id.radio)).setChecked(position == selected);
                        ((TextView) item.findViewById(R.id.text1)).setText(pref.getEntries()[position]);
                        ((TextView) item.findViewById(R.id.text1)).setTextColor(ContextCompat.getColor(getActivity(), R.color.textPrimary));
                    }
                    else {
                        ((RadioButton) item.findViewById(R.id.radio)).setVisibility(View.GONE);
                        ((TextView) item.findViewById(R.id.text1)).setText(pref.getEntries()[position]);
                        ((TextView) item.findViewById(R.id.text1)).setTextColor(ContextCompat.getColor(getActivity(), R.color.accentBlue));
                    }
                    ((TextView) item.findViewById(R.id.text2)).setVisibility(View.GONE);
                    ((TextView) item.findViewById(R.id.text3)).setVisibility(View.GONE);
                    ((ImageView) item.findViewById(R.id.image)).setVisibility(View.GONE);
                }
                return item;
            }
        }
    }
