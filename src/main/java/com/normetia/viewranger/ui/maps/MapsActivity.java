/*
 * Hosts the list of owned maps in its content container. On creation it reuses an
 * OwnedMapsFragment that the fragment manager already holds there, as after the activity is
 * recreated, or adds a new one. Either way it then calls SyncManager.syncModules(1).
 */
package com.normetia.viewranger.ui.maps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.sync.SyncManager;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.maps.fragments.OwnedMapsFragment;

public class MapsActivity extends BaseActivity {

    private OwnedMapsFragment mFragment;

    public static Intent createIntent(Context context){
        return new Intent(context, MapsActivity.class);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setTheme(false);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_maps);

        mFragment = (OwnedMapsFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        // Only adds a fragment when none is restored, otherwise recreation would stack a second
        // copy in the same container.
        if (mFragment == null){
            mFragment = OwnedMapsFragment.newInstance();

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(R.id.content, mFragment);
            transaction.commit();
        }

        SyncManager.syncModules(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
