/*
 * Lets a model supply its own Android view. getViewSuggestion returns a factory, and each view
 * that factory builds wraps whatever the subclass's getView returns for the same context and
 * parent.
 */
package com.normetia.viewranger.models;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;

import rx.Observable;

public abstract class AbstractModelWithView implements ObservableModel, SuggestsView {
    protected abstract View getView(final Context context, final ViewGroup parent);

    @Override
    public Factory getViewSuggestion() {
        return new Factory() {
            @Override
            public AbstractModelView getView(Context context, ViewGroup parent) {
                return new MyView(context, parent);
            }
        };
    }

    private class MyView extends AbstractModelView<AbstractModelWithView> {
        public MyView(Context context, ViewGroup parent) {
            super(context, parent, AbstractModelWithView.this.getView(context, parent));
        }

        @Override
        protected void update(AbstractModelWithView model, Object selectedPayload) {

        }
    }

    @Override
    public Observable<Object> getModificationObservable() {
        // A null observable marks the model as never changing, so containers that merge child
        // events skip it.
        return null;
    }
}
