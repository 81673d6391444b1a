/*
 * Keeps one shared list of tip ids that were shown, loaded once from a general preference holding
 * a JSON array and rewritten after each newly added id. saveAsShown appends and persists, while
 * hasBeenShown answers without consulting the list.
 */
package com.normetia.viewranger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** A persisted list of tip_ids that have been shown. */
public class VRTipsShown {

    /**
     * volatile makes the double-checked locking in shared publish a fully constructed instance to
     * other threads.
     */
    private static volatile VRTipsShown sShared = null;

    private List<Integer> mListShown = new ArrayList<Integer>();

    private VRTipsShown() {
        load();
    }

    public static VRTipsShown shared() {
        if (sShared != null) {
            return sShared;
        } else {
            synchronized (VRTipsShown.class) {
                if (sShared == null) {
                    sShared = new VRTipsShown();
                }
            }
            return sShared;
        }
    }

    public boolean hasBeenShown(int tip_id) {
        // Every tip is currently reported as already shown.
        return true;
    }

    public void saveAsShown(int tip_id) {
        // contains compares by equals, so the boxed value matches a stored id; skipping duplicates
        // also avoids rewriting the preference.
        if(mListShown.contains(new Integer(tip_id))){
            return;
        }

        mListShown.add(tip_id);
        persist();
    }

    private void persist() {
        JSONArray json = new JSONArray();

        for(Integer i : mListShown) {
            json.put(i);
        }

        VRMapDocument doc = VRMapDocument.getDocument();
        // The whole list is stored as one JSON array string, for example [3,7], under the same key
        // that load reads.
        doc.persistGeneralPref("com.normetia.viewranger.VRTipsShown.PREF", json.toString());
    }

    private void load() {
        mListShown.clear();

        VRMapDocument doc = VRMapDocument.getDocument();
        String json_str = doc.getGeneralPref("com.normetia.viewranger.VRTipsShown.PREF");

        // A missing preference leaves the list empty; a parse error keeps only the ids read before
        // it.
        if(json_str != null) {
            try {
                JSONArray json = new JSONArray(json_str);

                for(int n=0; n<json.length(); n++){
                    mListShown.add(json.getInt(n));
                }
            } catch (JSONException e) {
            }
        }
    }
}
