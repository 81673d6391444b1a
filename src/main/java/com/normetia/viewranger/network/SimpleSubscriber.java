package com.normetia.viewranger.network;

import android.content.Context;
import android.widget.Toast;

import com.normetia.viewranger.utils.ErrorUtils;

import rx.Subscriber;

/**
 * A Subscriber whose callbacks may be left out: onNext and onCompleted do nothing, and onError
 * shows the error's message as a toast on the given context (nothing when it is gone).
 */
public class SimpleSubscriber<T> extends Subscriber<T> {

    private final Context mContext;

    public SimpleSubscriber(Context context) {
        mContext = context;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        if (mContext != null) {
            ErrorUtils.ErrorMessage message = ErrorUtils.getErrorMessage(e, mContext);
            Toast.makeText(mContext, message.getShortMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onNext(T t) {
    }
}
