package com.normetia.viewranger.utils;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMapInfo;
import com.normetia.viewranger.models.ObservableCollection;
import com.normetia.viewranger.models.ObservableModel;
import com.normetia.viewranger.models.SuggestsView;
import com.normetia.viewranger.network.api.models.maps.PremiumMapApiModel;
import com.normetia.viewranger.network.api.models.maps.SavedOnlineMapApiModel;
import com.normetia.viewranger.ui.maps.data.PremiumMapsCollection;
import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;
import com.normetia.viewranger.ui.maps.views.listitems.SimpleModelView;
import com.normetia.viewranger.utils.rx.AppVisibleFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Provides basic RecyclerView.Adapter functionality for an ObservableCollection
 */
public class CollectionAdapter extends RecyclerView.Adapter<AbstractModelView>
{

    /**
     * View types are assigned lazily and never cleared: viewType2Model maps a type index to its
     * model class, model2viewType is the reverse map, and viewType2view holds the factory a
     * SuggestsView model offered for that type.
     */
    private ArrayList<Class<? extends ObservableModel>> viewType2Model = new ArrayList<>();
    private HashMap<Integer, SuggestsView.Factory> viewType2view = new HashMap<>();
    private HashMap<Class<? extends ObservableModel>, Integer> model2viewType = new HashMap<>();

    protected ObservableCollection mCollection = null;
    private ViewFactory mViewFactory = null;
    private Subscription subscription = null;
    private Set<AbstractModelView> boundViews = new HashSet<>();


    /**
     * Set the collection that will provide data for this adapter
     *
     * @param mCollection
     */
    public void setCollection(ObservableCollection mCollection) {

        // Drop the previous collection's subscription first, so changes in a collection no longer
        // shown cannot trigger refreshes.
        if (subscription != null)
        {
            subscription.unsubscribe();
        }

        Observable<Object> modificationObservable = mCollection.getModificationObservable();
        if (modificationObservable != null)
        {
            // sample(500 ms) limits refreshes to at most one per half second, however many changes
            // arrive. observeOn moves the refresh to the main thread, where RecyclerView expects
            // notifyDataSetChanged.
            subscription = modificationObservable
                    .sample(500, TimeUnit.MILLISECONDS)
                    .compose(new AppVisibleFilter<>())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object o) {
                            notifyDataSetChanged();
                        }
                    });
        }

        // Refresh at once for the new collection, because the sampled stream only emits after a
        // window has passed.
        this.mCollection = mCollection;
        notifyDataSetChanged();
    }

    /**
     * Allows to set factory, which then decides what views should be created for each model object
     * If no factory set, or view is not provided by factory, the default behavior applies
     * (view suggested by the model, or a simple default view)
     * @param mViewFactory
     */
    public void setViewFactory(ViewFactory mViewFactory) {
        this.mViewFactory = mViewFactory;
    }

    @Override
    public AbstractModelView onCreateViewHolder(ViewGroup parent, int viewType) {

        // -1 is what getItemViewType returns for a null model. Handling it here avoids calling
        // viewType2Model.get(-1), which would throw.
        if (viewType == -1)
        {
            return new SimpleModelView(parent.getContext(), parent);
        }

        // The index is always valid here, since getItemViewType added the class before
        // RecyclerView asked for this type.
        Class<? extends ObservableModel> aClass = viewType2Model.get(viewType);

        // Precedence: the user factory first, then the model's suggested factory, then a plain
        // SimpleModelView.
        if (aClass != null && mViewFactory != null)
        {
            AbstractModelView modelView = mViewFactory.getModelView(aClass, parent.getContext(), parent);
            if (modelView != null) return modelView;
        }

        SuggestsView.Factory factory = viewType2view.get(viewType);
        if (factory != null)
        {
            return factory.getView(parent.getContext(), parent);
        }

        return new SimpleModelView(parent.getContext(), parent);

    }

    @Override
    public void onBindViewHolder(AbstractModelView holder, int position) {
        ObservableModel observableModel = mCollection.get(position);
        // Bound holders are remembered so destroy can unbind those that RecyclerView never
        // recycled.
        boundViews.add(holder);

        // A divider is drawn only when a next item exists and belongs to the same group. The last
        // item therefore never gets one.
        int nextPosition = (position + 1);
        ObservableModel nextModel = nextPosition >= getItemCount() ? null : mCollection.get(nextPosition);
        holder.setDivider(findLastIndex(observableModel, position, nextModel));

            holder.bindData(observableModel);

    }

    /**
     * Returns true when the current and next models share a class or a special-case group. Returns
     * false for the last item.
     */
    private boolean findLastIndex(ObservableModel curentModel, int curentIndex,ObservableModel nextModel) {
        if (nextModel == null) {
            return false;
        } else if (curentModel.getClass() == nextModel.getClass() || checkSpecialCases(curentModel,nextModel)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Groups that count as one for dividers: saved online maps in either of their two
     * representations, and the premium map kinds together with folders.
     */
    private boolean checkSpecialCases(ObservableModel curentModel, ObservableModel nextModel) {
        if (curentModel instanceof SavedOnlineMapInfo && nextModel instanceof SavedOnlineMapApiModel) {
            return true;
        } else if (curentModel instanceof SavedOnlineMapApiModel && nextModel instanceof SavedOnlineMapInfo) {
            return true;
        }
        if (curentModel instanceof PremiumMapApiModel.AvailableMapInfo || curentModel instanceof PremiumMapApiModel.MapZipEntry
                || curentModel instanceof PremiumMapApiModel.MapTilesInfo
                || curentModel instanceof PremiumMapsCollection.FolderModel) {
            if (nextModel instanceof PremiumMapApiModel.AvailableMapInfo || nextModel instanceof PremiumMapApiModel.MapZipEntry || nextModel instanceof PremiumMapApiModel.MapTilesInfo
                    || nextModel instanceof PremiumMapsCollection.FolderModel) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onViewRecycled(AbstractModelView holder) {
        // Unbind on recycle so a reused holder no longer reacts to its old model.
        holder.unBind();
        boundViews.remove(holder);
    }

    @Override
    public int getItemViewType(int position) {

        ObservableModel model = mCollection.get(position);
        // Null models get type -1, which onCreateViewHolder turns into a SimpleModelView.
        if (model == null) return -1;

        // Keyed by runtime class, so each subclass gets its own view type.
        Class<? extends ObservableModel> modelClass = model.getClass();

        if (model2viewType.containsKey(modelClass))
        {
            return model2viewType.get(modelClass);
        }
        else
        {
            // New types are the current list size, giving 0, 1, 2… so a type can be used directly
            // as a list index. The suggested factory is taken from the first instance seen of each
            // class.
            int newType = viewType2Model.size();
            model2viewType.put(modelClass, newType);
            viewType2Model.add(newType, modelClass);

            if (model instanceof SuggestsView)
            {
                SuggestsView.Factory viewSuggestion = ((SuggestsView) model).getViewSuggestion();
                viewType2view.put(newType, viewSuggestion);
            }

            return newType;
        }

    }

    @Override
    public int getItemCount() {
        // Zero items until setCollection is called.
        return mCollection == null ? 0 : mCollection.size();
    }


    /**
     * Must be called when the adapter is no longer used
     */
    public void destroy()
    {
        // Unsubscribing stops further refreshes. Unbinding releases the holders that are still
        // bound.
        if (subscription != null)
        {
            subscription.unsubscribe();
        }

        for (AbstractModelView boundView : boundViews) {
            boundView.unBind();
        }
    }



    // ------------------------------------------------------------------------------------------------------------
    // The collection adapter can use a factory to allow creation of custom view for a model object class or instance
    // User can set a factory which should be able to return a view for a given model object (eg. by class or even
    // specific object instance
    // It will be allowed to return null. If it does, the collection adapter will look for a suggestion and if it does not
    // find it, will apply default behavior
    // ------------------------------------------------------------------------------------------------------------
    public interface ViewFactory
    {
        /**
         * May return null; the adapter then falls back to the model's suggestion or a
         * SimpleModelView.
         */
        AbstractModelView getModelView(Class modelClass, Context context, ViewGroup parent);
    }


}
