/*
 * Minimal row binding: the text view is looked up once from the inflated layout, and each update
 * overwrites its text, so a recycled row keeps no earlier value.
 */
package com.normetia.viewranger.ui.maps.views.listitems;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.viewranger.models.ObservableModel;
import com.normetia.viewranger.android.R;

/**
 * List item to display only some text
 * (the model's toString(), or "null" if there is no model).
 */
public class SimpleModelView extends AbstractModelView<ObservableModel> {
    /**
     * Instance initializers run after the super constructor, so itemView is already inflated when
     * this lookup executes.
     */
    TextView mText = (TextView) itemView.findViewById(R.id.text);

    public SimpleModelView(Context context, ViewGroup parent) {
        super(context,
                parent,
                LayoutInflater.from(context).inflate(com.normetia.viewranger.android.R.layout.listitem_simple, parent, false));
    }

    @Override
    protected void update(ObservableModel item, Object args) {
        if (item == null) {
            mText.setText("null");
        } else {
            mText.setText(item.toString());
        }
    }
}
