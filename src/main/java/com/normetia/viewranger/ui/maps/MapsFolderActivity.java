/*
 * Shows the maps of one category. The category id and device-only flag from the intent build a
 * PremiumMapsCollection, which backs a RecyclerView through a CollectionAdapter. The toolbar title
 * is filled in asynchronously from the matching subcategory in the map tree. A subscription to the
 * collection's modification stream closes the screen once loading is over and no maps remain, and
 * onDestroy calls destroy on the adapter.
 */
package com.normetia.viewranger.ui.maps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.maps.PremiumMapApiModel;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.maps.data.PremiumMapsCollection;
import com.normetia.viewranger.ui.maps.maptree.MapTreeProvider;
import com.normetia.viewranger.ui.maps.maptree.MapsDefaultViewFactory;
import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;
import com.normetia.viewranger.utils.CollectionAdapter;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class MapsFolderActivity extends BaseActivity {
    CollectionAdapter mAdapter = null;
    /**
     * Stays -1 when the intent carries no categoryId extra; the same value is then passed to both
     * the subcategory lookup and the collection.
     */
    int mCategoryId = -1;
    boolean mDeviceOnly = false;
    PremiumMapsCollection mPremiumMapsCollection = null;
    /**
     * Captured from the tree emission inside the map step in onCreate, on whatever thread that
     * emission arrives.
     */
    PremiumMapApiModel mPremiumMapApiModel;

    public static Intent createIntent(Context context, int categoryId, boolean deviceOnly) {
        Intent i = new Intent(context, MapsFolderActivity.class);
        i.putExtra("categoryId", categoryId);
        i.putExtra("deviceOnly", deviceOnly);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setTheme(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps_folder);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mCategoryId = getIntent().getIntExtra("categoryId", -1);
        mDeviceOnly = getIntent().getBooleanExtra("deviceOnly", false);

        // The map step turns the tree into the subcategory's title, or null when no subcategory
        // matches the id; errors from the tree open the error details dialog instead of a title.
        MapTreeProvider.getInstance()
                .get(false)
                .map(new Func1<PremiumMapApiModel, String>() {
                    @Override
                    public String call(PremiumMapApiModel premiumMapApiModel) {
                        mPremiumMapApiModel = premiumMapApiModel;
                        PremiumMapApiModel.CategoryItem item = premiumMapApiModel.findSubCategory(mCategoryId);
                        if (item != null) {
                            return item.getTitle();
                        }
                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() { }

                    @Override
                    public void onError(Throwable e) {
                        UnknownErrorDetailsDialog.show(MapsFolderActivity.this, e);
                    }

                    @Override
                    public void onNext(String title) {
                        // A null title keeps whatever title the toolbar already has.
                        if (title != null) {
                            mToolbar.setTitle(title);
                        }
                    }
                });

        mAdapter = new CollectionAdapter();

        mPremiumMapsCollection = new PremiumMapsCollection(mCategoryId, mDeviceOnly);
        mAdapter.setCollection(mPremiumMapsCollection);

        // close activity when last map deleted
        registerSubscription(mPremiumMapsCollection.getModificationObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        // The loading check stops the screen from closing while the first load
                        // still reports size 0, and the isFinishing check stops repeated finish
                        // calls when further modifications arrive.
                        if (!mPremiumMapsCollection.isLoading()
                            && mPremiumMapsCollection.size() == 0
                            && !isFinishing()) {
                            finish();
                        }
                    }
                }));

        // The override only delegates, so item views come from the default MapsDefaultViewFactory
        // mapping.
        mAdapter.setViewFactory(new MapsDefaultViewFactory() {
            @Override
            public AbstractModelView getModelView(Class clazz, Context context, ViewGroup parent) {
                return super.getModelView(clazz, context, parent);
            }
        });

        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdapter != null){
            mAdapter.destroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returns true for every item, so only home has an effect and no item reaches the base class
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
