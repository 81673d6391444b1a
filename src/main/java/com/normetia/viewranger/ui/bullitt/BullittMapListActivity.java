/*
 * Lists the products that an activation code unlocked. onCreate reads the model and the code from
 * the intent extras set by BullittActivationDialog and copies each product into an observable
 * collection. That collection is bound to a RecyclerView through CollectionAdapter, with
 * MapListViewFactory creating one row per product. The code is kept on the activity so that each
 * row can read it through getCode when the user activates a product.
 */
package com.normetia.viewranger.ui.bullitt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.models.SimpleObservableCollection;
import com.normetia.viewranger.network.api.BullittService;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.utils.CollectionAdapter;

public class BullittMapListActivity extends BaseActivity {

    /**
     * Backs the adapter; it is filled once in onCreate, before the adapter is attached.
     */
    private SimpleObservableCollection mCollection = new SimpleObservableCollection();
    private BullittService.BullittActivationApiGetModel model;
    private String code;

    /**
     * The caller must add the "layers" and "code" extras itself; this only sets the target class.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, BullittMapListActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bullitt_map_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle(getString(R.string.bullitt_activation_product_title));

        // If either extra is missing, the matching field stays null; with no model the list is
        // shown empty.
        if (getIntent().hasExtra("layers")) {
            model = (BullittService.BullittActivationApiGetModel) getIntent().getSerializableExtra("layers");
        }

        if (getIntent().hasExtra("code")) {
            code = getIntent().getStringExtra("code");
        }
        if (model != null) {
            // When a model is present, _embedded and code_activation are read without null checks.
            if (model._embedded.code_activation.size() > 0) {
                for (BullittService.BullittActivationApiProduct dto : model._embedded.code_activation) {
                    mCollection.add(dto);
                }
            }
        }

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        CollectionAdapter adapter = new CollectionAdapter();
        adapter.setViewFactory(new MapListViewFactory());
        adapter.setCollection(mCollection);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Read by each MapListItemView when it binds, and later sent with the activation request; it
     * is null if the "code" extra was absent.
     */
    public String getCode() {
        return code;
    }
}
