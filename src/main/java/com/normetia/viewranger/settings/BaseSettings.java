/*
 * Wraps one lazily opened SharedPreferences file per subclass with typed get and put helpers. When
 * no file can be opened, the getters return the caller's default and the puts do nothing.
 * Subclasses only name their file in createPreference(Context). The first getPref call opens that
 * file through the application context and registers this object as its change listener. From then
 * on, each changed key, except those containing a fixed package prefix, is pushed to subscribers
 * of getSettingsObservable.
 */
package com.normetia.viewranger.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.normetia.viewranger.android.VRApplication;

import rx.Observable;
import rx.subjects.PublishSubject;

public abstract class BaseSettings implements SharedPreferences.OnSharedPreferenceChangeListener {
    protected SharedPreferences mPref;

    protected abstract SharedPreferences createPreference(Context context);

    protected SharedPreferences createPreference() {
        return createPreference(VRApplication.getAppContext());
    }

    public SharedPreferences getPref() {
        // Opens the file on first use. While no context is available, mPref stays null and the
        // next call tries again. The listener is registered once, because mPref is set only after
        // a successful open.
        if (mPref == null) {
            mPref = createPreference();
            if (mPref != null) {
                mPref.registerOnSharedPreferenceChangeListener(this);
            }
        }
        return mPref;
    }

    /**
     * A PublishSubject emits only to its current subscribers. A subscriber therefore sees only
     * keys changed after it subscribed, and none before the first getPref call registers the
     * listener.
     */
    protected PublishSubject<String> mPublishSubject = PublishSubject.create();

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys containing this prefix are dropped here, while a null key is passed on to
        // subscribers.
        if (key != null && key.contains("com.facebook.appevents")) {
            return;
        }
        mPublishSubject.onNext(key);
    }

    protected SharedPreferences.Editor getEditor() {
        SharedPreferences sp = getPref();
        if (sp == null) {
            return null;
        }
        return sp.edit();
    }

    public boolean getBoolean(String key, boolean def) {
        SharedPreferences sp = getPref();
        if (sp == null) {
            return def;
        } else {
            return sp.getBoolean(key, def);
        }
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getEditor();
        if (editor == null) {
            return;
        }
        editor.putBoolean(key, value);
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // following get already sees the new value.
        editor.apply();
    }

    protected void remove(String key) {
        SharedPreferences.Editor editor = getEditor();
        if (editor == null) {
            return;
        }
        editor.remove(key);
        editor.apply();
    }

    protected String getString(String key, String def) {
        SharedPreferences sp = getPref();
        if (sp == null) {
            return def;
        } else {
            return sp.getString(key, def);
        }
    }

    protected void putString(String key, String value) {
        SharedPreferences.Editor editor = getEditor();
        if (editor == null) {
            return;
        }
        editor.putString(key, value);
        editor.apply();
    }

    protected long getLong(String key, long def) {
        SharedPreferences sp = getPref();
        if (sp == null) {
            return def;
        } else {
            return sp.getLong(key, def);
        }
    }

    protected void putLong(String key, long value) {
        SharedPreferences.Editor editor = getEditor();
        if (editor == null) {
            return;
        }
        editor.putLong(key, value);
        editor.apply();
    }

    public int getInt(String key, int def) {
        SharedPreferences sp = getPref();
        if (sp == null) {
            return def;
        } else {
            return sp.getInt(key, def);
        }
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = getEditor();
        if (editor == null) {
            return;
        }
        editor.putInt(key, value);
        editor.apply();
    }

    protected float getFloat(String key, float def) {
        SharedPreferences sp = getPref();
        if (sp == null) {
            return def;
        } else {
            return sp.getFloat(key, def);
        }
    }

    protected void putFloat(String key, float value) {
        SharedPreferences.Editor editor = getEditor();
        if (editor == null) {
            return;
        }
        editor.putFloat(key, value);
        editor.apply();
    }

    protected boolean contains(String key) {
        SharedPreferences sp = getPref();
        if (sp == null) {
            return false;
        } else {
            return sp.contains(key);
        }
    }


    public Observable<String> getSettingsObservable() {
        // asObservable hides the subject, so subscribers can listen but cannot emit keys
        // themselves.
        return mPublishSubject.asObservable();
    }
}
