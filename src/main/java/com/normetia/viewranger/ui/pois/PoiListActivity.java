/*
 * Hosts one PoiListFragment in the content container of activity_poi_list, with the theme set
 * before the activity is created.
 */
package com.normetia.viewranger.ui.pois;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.BaseActivity;

public class PoiListActivity extends BaseActivity
{
    PoiListFragment mFragment;

    protected void onCreate( Bundle savedInstanceState ) 
    {
        super.setTheme(false);
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_poi_list );
        mFragment = (PoiListFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        // After recreation the fragment manager restores the attached fragment. A new one is added
        // only on first creation, so the fragments don't stack.
        if (mFragment == null) {
            mFragment = PoiListFragment.newInstance();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.content, mFragment);
            ft.commit();
        }
    }
}
