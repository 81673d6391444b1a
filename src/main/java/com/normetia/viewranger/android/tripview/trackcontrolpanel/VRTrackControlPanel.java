/*
 * Builds a black, scrolling panel that holds a MainPanel above a ButtonList, with one bitmap cache
 * shared by both, and acts as the button list's listener. While attached to a window it listens
 * for track-recording events and, when recording starts, opens the main activity on the map tab.
 * Detaching cancels that subscription and clears the shared cache. Choosing a track type opens a
 * route category picker. Its progress dialog and error toast are posted to the panel's handler. A
 * chosen category is saved to user settings and to the track being recorded on a background
 * thread, and then the button list is refreshed through the handler.
 */
package com.normetia.viewranger.android.tripview.trackcontrolpanel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.VRLinearLayoutMaxWidth;
import com.normetia.viewranger.android.overlay.VRRouteCategoryPicker;
import com.normetia.viewranger.overlay.RecordTrackObservable;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRRouteCategory;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

@SuppressLint("ViewConstructor")
public class VRTrackControlPanel extends LinearLayout implements ButtonList.ButtonListListener {
    /**
     * Both child panels are built with this cache, and onDetachedFromWindow clears and recycles
     * it.
     */
    private VRBitmapCache mBitmapCache = new VRBitmapCache();
    private MainPanel mMainPanel;
    private ButtonList mButtonList;
    /**
     * Bound to the looper of the thread that constructs the view; the picker callbacks post
     * through it to get back onto that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Set in onAttachedToWindow and unsubscribed in onDetachedFromWindow.
     */
    private Subscription mTrackRecorderSubscription = null;
    private ScrollView mScroll;
    /**
     * Holds at most one dialog, because dismissDialog clears it before a new one is created.
     */
    private ProgressDialog mProgressDialog = null;

    public VRTrackControlPanel(Context context) {
        super(context);

        setBackgroundColor(Style.backColor());
        setOrientation(VERTICAL);

        // The scroll view fills the panel, so content taller than the screen can scroll.
        mScroll = new ScrollView(context);
        mScroll.setVerticalScrollBarEnabled(false);
        addView(mScroll, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        int maxWidth = 0;
        MiscUtils.getScreenMinWidth(context);

        if (ScreenUtils.isTablet()) {
            // On tablets the content is capped at the smaller of dp(450) and 90% of the shortest
            // screen side. For example, if dp(450) is 675 px and the shortest side is 800 px, then
            // 0.9 * 800 = 720, so the cap is 675.
            maxWidth = (int) Math.min(ScreenUtils.dp(450), 0.90d * MiscUtils.getScreenMinWidth(context));
        }

        VRLinearLayoutMaxWidth mainContainer = new VRLinearLayoutMaxWidth(context);
        mainContainer.setOrientation(LinearLayout.VERTICAL);
        mainContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        mainContainer.setMaxWidth(maxWidth);
        mainContainer.setPadding(ScreenUtils.dp(12), ScreenUtils.dp(12), ScreenUtils.dp(12), ScreenUtils.dp(12));
        mScroll.addView(mainContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // ScrollView is a FrameLayout, so after addView the container's params are
        // FrameLayout.LayoutParams, which makes this cast valid.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mainContainer.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        mMainPanel = new MainPanel(context, mBitmapCache);
        mButtonList = new ButtonList(context, mBitmapCache, this);
        mainContainer.addView(mMainPanel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainContainer.addView(mButtonList, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The button list gets the leftover height (weight 1) and half the row gap as its top
        // margin.
        LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) mButtonList.getLayoutParams();
        layoutParams1.weight = 1;
        layoutParams1.topMargin = Style.sizesSpaceBetweenTwoRows(context) / 2;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Events arrive on the main thread. Only Start events act, by sending the user to the map
        // tab of the main activity.
        mTrackRecorderSubscription = RecordTrackObservable.getObservable(false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<RecordTrackObservable.TrackEvent>() {
            @Override
            public void call(RecordTrackObservable.TrackEvent trackEvent) {
                if (trackEvent.type == RecordTrackObservable.TrackEvent.EventType.Start) {
                    Intent intent = MainActivity.createIntent(getContext());
                    MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
                    getContext().startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // The field stays null if the view was never attached.
        if (mTrackRecorderSubscription != null) {
            mTrackRecorderSubscription.unsubscribe();
        }
        super.onDetachedFromWindow();
        mBitmapCache.clearAndRecycle();
    }

    @Override
    public void selectTrackTypeClicked() {
        new VRRouteCategoryPicker(getContext()).show(
                UserSettings.getInstance().getTrackRecordingCategoryId(),
                true,
                new VRRouteCategoryPicker.VRRouteCategoryPickerListener() {
            @Override
            public void routeCategoryPickerShowWaitMessage(final boolean show) {
                // Posted to the handler so the dialog work runs on its thread, whichever thread
                // the picker calls from.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (show) {
                            // A dialog cannot be shown for an activity that is finishing, so the
                            // show request is dropped.
                            if ((getContext() instanceof Activity) && ((Activity) getContext()).isFinishing()) {
                                return;
                            }

                            // Any earlier dialog is closed first, so only the newest one is
                            // tracked.
                            dismissDialog();
                            ProgressDialog progressDialog = new ProgressDialog(getContext());
                            progressDialog.setIndeterminate(true);
                            progressDialog.setCancelable(true);
                            progressDialog.setMessage(getContext().getString(R.string.maps_working_popup));
                            // The dialog is stored before show so that a later hide request finds
                            // it.
                            mProgressDialog = progressDialog;
                            progressDialog.show();
                        } else {
                            dismissDialog();
                        }
                    }
                });
            }

            @Override
            public void routeCategoryPickerResult(final VRRouteCategory category) {
                // A null category, meaning nothing was chosen, changes nothing.
                if (category == null) return;

                // The settings and object save run off the calling thread; only the button refresh
                // is posted back through the handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        UserSettings.getInstance().setTrackRecordingCategoryId(category.getId());
                        VRRecordTrackController controller = VRRecordTrackControllerKeeper.getInstance(getContext());
                        // With no controller or no track being recorded, only the default category
                        // in user settings changes.
                        VRBaseObject recordTrack = controller != null? controller.getRecordTrack() : null;
                        if (recordTrack != null) {
                            recordTrack.setRouteCategory(category.getId());
                            VRObjectEditor.saveObject(recordTrack);
                        }

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mButtonList.refreshRouteCategory();
                            }
                        });
                    }
                }).start();
            }

            @Override
            public void routeCategoryPickerDialogFailed() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), R.string.errorcontent_unknownError, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // The field is cleared before dismiss, so a second call does nothing; any exception
            // from dismiss is ignored.
            private void dismissDialog() {
                ProgressDialog dialog = mProgressDialog;
                mProgressDialog = null;
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {}
                }
            }
        });
    }
}
