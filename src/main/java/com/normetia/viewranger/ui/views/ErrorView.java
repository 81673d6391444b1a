/*
 * Shows an error message with an optional action button, inflating its layout on first use.
 * Throwables are mapped to an ErrorMessage by ErrorUtils. A null message hides the view, and
 * setting any text makes it visible. The button is shown only when the message supplies button
 * text, and a click subscribes to the message's resolve observable.
 */
package com.normetia.viewranger.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.utils.ErrorUtils;

public class ErrorView extends FrameLayout {

    private TextView mMessageView;
    private Button mButtonView;
    /**
     * Null until the layout is inflated or a view is passed to setView; mMessageView and
     * mButtonView are only set together with it.
     */
    private View mView = null;

    public ErrorView(Context context) {
        super(context);
    }

    private View getView() {
        if (mView == null) {
            // With attachToRoot true, inflate returns this view itself, so setView looks up the
            // message and button among the newly added children.
            setView(LayoutInflater.from(getContext()).inflate(R.layout.listitem_error, this, true));
        }
        return mView;
    }

    public void setView(View view) {
        mView = view;
        mMessageView = (TextView) view.findViewById(R.id.errorTitle);
        mButtonView = (Button) mView.findViewById(R.id.retry);
        // Attaching a layout leaves the view hidden; it becomes visible only through setText or a
        // non-null setError.
        setVisibility(GONE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void setError(Throwable throwable) {
        setError(ErrorUtils.getErrorMessage(throwable, getContext()));
    }

    public void setError(final ErrorUtils.ErrorMessage message) {
        if (message == null) {
            hide();
            return;
        }
        // setText runs first because it inflates the layout if needed and hides the button; the
        // branch below then decides the button's final state.
        setText(message.getShortMessage());
        if (message.getResolveButtonText() != null) {
            mButtonView.setVisibility(VISIBLE);
            mButtonView.setText(message.getResolveButtonText());
            mButtonView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (message.getResolveObservable() != null) {
                        // The subscription is not kept, so it cannot be cancelled from here.
                        message.getResolveObservable().subscribe();
                    }
                }
            });
        } else {
            mButtonView.setVisibility(GONE);
        }
    }

    public void setText(String str) {
        // Called for its lazy inflation, so mMessageView and mButtonView are non-null below.
        getView();
        setVisibility(VISIBLE);
        mMessageView.setText(str);
        mButtonView.setVisibility(GONE);
    }

    public void setText(int ID) {
        setText(getContext().getString(ID));
    }
}
