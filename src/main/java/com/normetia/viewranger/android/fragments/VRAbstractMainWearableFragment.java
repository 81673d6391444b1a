/*
 * Base for the main wearable screens. onCreateView inflates a shared frame with a content
 * container and builds a StateLayoutHandler, and subclasses supply the normal and ambient views, a
 * data status and an updateContent hook. Resume, pause and the ambient callbacks drive setState,
 * which swaps the content view, sets the background and the screensaver flag, and re-subscribes to
 * the data status observable for that state. Each emission calls update, which compares the data's
 * age with its valid time, tells the handler whether to show the no-data layout, and then calls
 * updateContent. setState relies on fields that onCreateView creates, so it must only run after
 * the view exists.
 */
package com.normetia.viewranger.android.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normetia.viewranger.android.VRAbstractWearableActivity;
import com.normetia.viewranger.utilsandroid.R;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public abstract class VRAbstractMainWearableFragment extends VRAbstractWearableFragment
 {
     protected StateLayoutHandler mStateLayoutHandler = null;
     /**
      * Cached once in onCreateView and used only to choose the observable to subscribe to; update
      * calls getDataStatus afresh each time.
      */
     protected ScreenDataStatus mScreenDataStatus = null;

     /**
      * The subscription for the current state; setState unsubscribes it before making a new one,
      * so only one feeds update at a time.
      */
     private Subscription mModelSubscription = null;

     /**
      * STATE_NONE while paused or after the view is destroyed, so the next setState with a real
      * state is never skipped as unchanged.
      */
     private int mState = STATE_NONE;

    protected ViewGroup mMainView;
    private ViewGroup mContentContainer;
    private View mCurrentView = null;
    private static final int STATE_NONE = 0;
    private static final int STATE_NORMAL = 1;
    private static final int STATE_AMBIENT = 2;
    /**
     * Ambient mode when the subclass has no ambient view; the state handler then shows its
     * screensaver layout instead of content.
     */
    private static final int STATE_AMBIENT_SCREENSAVER = 4;
    /**
     * May return null; update then treats the screen as always having data.
     */
    public abstract ScreenDataStatus getDataStatus();

    private boolean mSelected = false;

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null (which
     * is the default implementation).  This will be called between
     * {@link #onCreate(android.os.Bundle)} and {@link #onViewCreated(android.view.View, android.os.Bundle)}.
     * <p/>
     * <p>If you return a View from here, you will later be called in
     * {@link #onDestroyView} when the view is being released.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mMainView = (ViewGroup) inflater.inflate(R.layout.fragment_common_wear_main, container, false);

        mContentContainer = (ViewGroup) mMainView.findViewById(R.id.wearable_fragment_content_container);
        // The hosting activity must be a VRAbstractWearableActivity, otherwise these casts throw
        // ClassCastException.
        mStateLayoutHandler = new StateLayoutHandler(mMainView, (VRAbstractWearableActivity) getActivity(), ((VRAbstractWearableActivity) getActivity()).getGoogleApiClient());
        mScreenDataStatus = getDataStatus();
        return mMainView;
    }

    @Override
    public void onDestroyView() {
        // Detaching the view lets a subclass that returns the same instance again add it to a
        // freshly inflated container; addView rejects a child that still has a parent.
        if (mCurrentView != null) {
            if (mCurrentView.getParent() != null && mCurrentView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mCurrentView.getParent()).removeView(mCurrentView);
            }
            mCurrentView = null;
        }
        // Resetting the state makes the setState call in the next onResume do its full work
        // instead of returning early.
        mState = STATE_NONE;
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Chooses the mode from the activity's own ambient flag, so a fragment resumed while the
        // watch is in ambient mode starts in an ambient state.
        setState(isAmbient() ? STATE_AMBIENT : STATE_NORMAL, false);
        if (mState != STATE_NONE) {
            updateContent();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Going to STATE_NONE cancels the update subscription but leaves the current content view
        // in its container.
        setState(STATE_NONE, false);
    }




    public void setSelected(boolean b) {
        mSelected = b;
    }

    public boolean isSelected() {
        return mSelected;
    }

    protected abstract View getNormalView();

    /**
     * Returning null makes setState use STATE_AMBIENT_SCREENSAVER.
     */
    protected abstract View getAmbientView();

     /**
      * With force false, a call for the current state does nothing. For example, entering
      * STATE_AMBIENT with a null ambient view becomes STATE_AMBIENT_SCREENSAVER. The container is
      * then cleared, the screensaver layout and black background are shown, and no observable is
      * subscribed.
      */
     protected void setState(int newState, boolean force) {

         if (!force && newState == mState) {
             return;
         }

         View newView;
         Observable<Object> model = null;

         if (newState == STATE_NONE) {
             newView = null;
         } else if(newState == STATE_AMBIENT || newState == STATE_AMBIENT_SCREENSAVER) {
             newView = getAmbientView();
             if (newView == null) {
                 newState = STATE_AMBIENT_SCREENSAVER;
             }
         } else {
             newView = getNormalView();
         }

         boolean screensaver;
         if (newState == STATE_AMBIENT_SCREENSAVER) {
             screensaver = true;
         } else {
             screensaver = false;
         }

         mStateLayoutHandler.setScreensaver(screensaver);
         mState = newState;

         // The container is rebuilt only when the view object changes or either view is null, so
         // the same instance returned twice stays in place. A null new view simply empties the
         // container.
         if (newState != STATE_NONE && (mCurrentView == null || newView == null || newView != mCurrentView)) {
             mContentContainer.removeAllViews();
             if (newView != null) {
                 mContentContainer.addView(newView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
             }

             mCurrentView = newView;
         }

         // Both ambient states use a black background; the others use the dark theme colour.
         if (newState == STATE_AMBIENT || newState == STATE_AMBIENT_SCREENSAVER) {
             mMainView.findViewById(R.id.wear_main_background).setBackgroundColor(Color.BLACK);
         } else {
             mMainView.findViewById(R.id.wear_main_background).setBackgroundColor(getResources().getColor(R.color.background_dark));
         }

         if (mModelSubscription != null) {
             mModelSubscription.unsubscribe();
         }

             if (mScreenDataStatus != null) {
                 if (newState == STATE_NONE) {
                     model = null;
                 } else if (newState == STATE_AMBIENT) {
                     model = mScreenDataStatus.getUpdateObservableAmbient();
                 } else if (newState == STATE_AMBIENT_SCREENSAVER) {
                     model = null;
                 } else if (newState == STATE_NORMAL) {
                     model = mScreenDataStatus.getUpdateObservable();
                 }

                 if (model != null) {
                     // observeOn delivers emissions on the main thread because update changes
                     // views. The empty error action makes a failing observable stop delivering
                     // updates instead of raising OnErrorNotImplementedException.
                     mModelSubscription = model.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
                         @Override
                         public void call(Object o) {
                             VRAbstractMainWearableFragment.this.update();
                         }
                     }, new Action1<Throwable>() {
                         @Override
                         public void call(Throwable throwable) {
                         }
                     });
                 }
             }

         // Refreshes the layout at once for the new state, without waiting for the first emission.
         update();
     }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        // Ambient callbacks can arrive before onCreateView has built the views; setState would
        // then fail on the null container.
        if (mMainView == null) {
            return;
        }

        setState(STATE_AMBIENT, false);
        updateContent();
    }

    @Override
    public void onExitAmbient() {
        if (mMainView == null) {
            return;
        }

        setState(STATE_NORMAL, false);
        updateContent();
     }

     /**
      * Reflects this fragment's state, whereas isAmbient asks the hosting activity.
      */
     protected boolean isAmbientState() {
         return mState == STATE_AMBIENT || mState == STATE_AMBIENT_SCREENSAVER;
     }

     protected boolean isAmbient() {
         // Returns false when detached or when the activity is not a WearableActivity.
         if (getActivity() != null && getActivity() instanceof WearableActivity) {
             WearableActivity wearableActivity = (WearableActivity) getActivity();

             return wearableActivity.isAmbient();
        }
         return false;
     }


    /**
     * Ends by calling updateContent unless the state is STATE_NONE. For example, a valid time of
     * 120000 ms and a last update 150000 ms ago give 150000 ≥ 120000. The no-data layout then
     * shows ds.getNoDataMessage().
     */
    public final void update() {
        if (mStateLayoutHandler != null) {
            ScreenDataStatus ds = getDataStatus();

            long timeValid;
            if (ds != null) {
                // Only STATE_NORMAL uses the normal valid time; every other state, including
                // STATE_NONE, uses the ambient one.
                if (mState == STATE_NORMAL) {
                    timeValid = ds.getValidTime();
                } else {
                    timeValid = ds.getAmbientValidTime();
                }
            } else {
                timeValid = 3 * 60000;
            }

            // Marks the handler active on every update, so the screen leaves the all-hidden
            // layout.
            mStateLayoutHandler.setActive(true);
            // a valid time of -1 means the data never expires
            boolean hasData = !(ds != null && timeValid != -1 && System.currentTimeMillis() - ds.getUpdateTimestamp() >= timeValid);

            if (hasData) {
                mStateLayoutHandler.setHasData(true, null);
            } else {
                mStateLayoutHandler.setHasData(false, ds != null ? ds.getNoDataMessage() : null);
            }
        }

        if (mState != STATE_NONE) {
            updateContent();
        }
    }

    /**
     * Called after each update while a state is set; subclasses refresh their views here.
     */
    protected abstract void updateContent();
}
