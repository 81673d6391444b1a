/*
 * Shows what3words suggestions as a vertical list under a placeholder header. The parent
 * What3WordsFragment calls showSuggestions with a response, and the list is rebuilt with a leading
 * placeholder row followed by each suggestion. The adapter's view factory gives each
 * What3WordsModel a clickable row. A tap is handed back to the parent's onSuggestionClick and the
 * list returns to its top. Once the fragment resumes, its scroll events go to the parent if the
 * parent accepts them.
 */
package com.normetia.viewranger.ui.main.tabs.search.what3words;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.models.AbstractModelWithView;
import com.normetia.viewranger.models.ObservableModel;
import com.normetia.viewranger.models.SimpleObservableCollection;
import com.normetia.viewranger.network.api.models.What3WordsModel;
import com.normetia.viewranger.ui.frag_with_header.FragmentWithPlaceholder;
import com.normetia.viewranger.ui.frag_with_header.RecyclerFragmentWithPlaceholder;
import com.normetia.viewranger.ui.main.views.EmptyView;
import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;
import com.normetia.viewranger.ui.track_details.tabs.images.RecyclerViewDecoration;
import com.normetia.viewranger.ui.views.ObservableRecyclerView;
import com.normetia.viewranger.utils.CollectionAdapter;

public class What3WordsContentFragment extends RecyclerFragmentWithPlaceholder {

    CollectionAdapter mAdapter = new CollectionAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The larger header size is the map preview height plus the progress bar height, so the
        // header covers both; the smaller one is the placeholder height.
        int headerHeightPreview = getResources().getDimensionPixelSize(R.dimen.track_header_map_height);
        int headerHeightPx = headerHeightPreview + getResources().getDimensionPixelSize(R.dimen.track_header_progress_height);
        setHeaderSize(getResources().getDimensionPixelSize(R.dimen.track_header_placeholder_height), headerHeightPx);

        mView = inflater.inflate(R.layout.fragment_what3words_content, container, false);

        // image collection
        mRecyclerView = (ObservableRecyclerView) mView.findViewById(R.id.imageCollection);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.addItemDecoration(new RecyclerViewDecoration());
        // Item decorations are recomputed after every layout change of the list, such as a resize.
        mRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                mRecyclerView.invalidateItemDecorations();
            }
        });

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setOnScrollListener(this);

        mAdapter.setViewFactory(new CollectionAdapter.ViewFactory() {
            @Override
            public AbstractModelView getModelView(final Class modelClass, Context context, ViewGroup parent) {
                // Only What3WordsModel rows get a view from this factory; any other model class
                // gets null here.
                if (modelClass == What3WordsModel.class) {
                    return new What3WordsListItemView(context, parent, new OnModelClick() {
                        @Override
                        public void onModelClick(What3WordsModel model) {
                            // The click is forwarded only when this fragment is nested in a
                            // What3WordsFragment; otherwise only the scroll below happens.
                            Fragment parent = getParentFragment();
                            if (parent != null && parent instanceof What3WordsFragment) {
                                ((What3WordsFragment)parent).onSuggestionClick(model);
                            }
                            // Returns the list to its first row, the placeholder, so the header is
                            // fully in view again.
                            mRecyclerView.scrollToPosition(0);
                        }
                    });
                }
                return null;
            }
        });

        return mView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The arguments are not stored, because this fragment's content arrives later through
     * showSuggestions.
     */
    public static What3WordsContentFragment newInstance(Bundle arguments) {
        What3WordsContentFragment fragment = new What3WordsContentFragment();
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The parent is checked each time the fragment resumes. A parent that does not implement
        // the listener, or a missing parent, gets no scroll events.
        if(getParentFragment() != null && getParentFragment() instanceof FragmentWithPlaceholder.OnScrollListener) {
            setScrollListener((FragmentWithPlaceholder.OnScrollListener) getParentFragment());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replaces the whole collection on each call instead of appending, so earlier suggestions
     * disappear. A null suggestions array leaves only the placeholder row. Three suggestions give
     * four rows, with the placeholder first.
     */
    public void showSuggestions(What3WordsModel model) {
        SimpleObservableCollection collection = new SimpleObservableCollection();
        collection.add(getPlaceholder());
        What3WordsModel[] suggestions = model.suggestions;
        if (suggestions != null) {
            for (What3WordsModel suggestion : suggestions) {
                collection.add(suggestion);

            }
        }

        mAdapter.setCollection(collection);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Waits 500 ms before recomputing decorations, which gives the layout for the new
        // configuration time to settle.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.invalidateItemDecorations();
            }
        }, 500);
    }

    /**
     * Each call builds a new model. Its view is an empty spacer as tall as the header image,
     * tagged as the placeholder so the header logic can recognise it.
     */
    public ObservableModel getPlaceholder() {

        return new AbstractModelWithView() {
            @Override
            protected View getView(Context context, ViewGroup parent) {
                View placeholder = EmptyView.withDimens(parent.getContext(), R.dimen.localroute_header_image_height);
                placeholder.setTag(FragmentWithPlaceholder.TAG_PLACEHOLDER);
                return placeholder;
            }
        };
    }

    public interface OnModelClick {
        void onModelClick(What3WordsModel model);
    }

}
