package com.normetia.viewranger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** Requires a physical persistence location (user or map). It's a list of stuff as identified as strings,
    if it's in the list, then it's true. It's like a generalized set of bools - and not normally persisted elsewhere */
public class VRBooleanStore {
    private List<String> mListDontShow = new ArrayList<String>();
    private String mPrefName = null;

    public VRBooleanStore(String pref_name) {
        mPrefName = pref_name;
        load();
    }

    public boolean get(String key) {
        // A null key is always false.
        return key == null ? false : mListDontShow.contains(key);
    }

    /**
     * Adding a present key or removing an absent one changes nothing. Even so, every call rewrites
     * the whole list as a JSON array under the pref name.
     */
    public void set(String key, boolean value) {
        if(value){
            if(!mListDontShow.contains(key)){
                mListDontShow.add(key);
            }
        } else {
            if(mListDontShow.contains(key)){
                mListDontShow.remove(key);
            }
        }

        persist();
    }

    private void persist() {
        JSONArray json = new JSONArray();

        for(String s : mListDontShow) {
            json.put(s);
        }

        VRMapDocument doc = VRMapDocument.getDocument();
        doc.persistGeneralPref(mPrefName, json.toString());
    }

    /**
     * A missing pref gives an empty store. On malformed JSON, entries read before the error are
     * kept.
     */
    private void load() {
        mListDontShow.clear();

        VRMapDocument doc = VRMapDocument.getDocument();
        String json_str = doc.getGeneralPref(mPrefName);

        if(json_str != null) {
            try {
                JSONArray json = new JSONArray(json_str);

                for(int n=0; n<json.length(); n++){
                    mListDontShow.add(json.getString(n));
                }
            } catch (JSONException e) {}
        }
    }
}
