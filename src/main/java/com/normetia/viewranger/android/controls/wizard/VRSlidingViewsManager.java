package com.normetia.viewranger.android.controls.wizard;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.normetia.viewranger.android.VRHandlesBackButton;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.Stack;

/**
 * Sliding views stack manager
 * Client need to call showNextForm(View view) to change current view
 * backClickedByUser() will be called if user presses hardware back button (if current view implements SlidingViewEventsListener interface it can react)
 * finishWizard will be called if user is on first screen and presses back button
 * Use wizard view manager to simplify development of wizard-like screens.
 */
public class VRSlidingViewsManager extends RelativeLayout implements VRHandlesBackButton {

    private boolean mAnimateFirst = true;

    private Runnable mOnfinish = null;
    private ShouldCloseWizardListener mCloseWizardListener = null;
    private CurrentViewChanged mOnViewChanged = null;

    /**
     * History of previous forms; the top is what back shows next. The current form is never in it.
     */
    private Stack<View> pastForms = new Stack<View>();

    private View lastView = null;

    /**
     * Duration in milliseconds for all four slide animations.
     */
    private long animations_duration = 550;

    public VRSlidingViewsManager(Context context) {
        super(context);
    }

    @Override
    public boolean onBackButtonClicked(Activity a) {
        backClickedByUser();
        // Always consumed: the activity never sees back from here. Closing goes only through the
        // onFinish callback.
        return true;
    }

    /**
     * Called if user clicked hardware back button
     */
    public void backClickedByUser() {
        // The current view gets the first chance to consume back. Only if it returns false does
        // the manager pop a form or finish.
        if ((lastView != null) && (lastView instanceof SlidingViewEventsListener) && (((SlidingViewEventsListener) lastView).onUserBackClicked())) {
            //the view has handled the back click itself
            return;
        }

        closeCurrentForm();
    }

    /**
     * Sets next form (use key back to return back)
     *
     * @param view - Layout with form
     */
    public void showNextForm(View view, boolean instant) {
        setCurrentForm(view, true, instant);
    }

    public void showNextForm(View view) {
        setCurrentForm(view, true, false);
    }

    /**
     * Call this method, if you want to close wizard and return back
     */
    public void finishWizard() {
        if (mOnfinish != null) {
            mOnfinish.run();
        }
    }

    /**
     * Removes last form and shows it instead of current
     */
    public void closeCurrentForm() {
        // With an empty history, a null close listener means finish. A listener can veto by
        // returning false.
        if (!pastForms.isEmpty()) {
            setCurrentForm(pastForms.pop(), false, false);
        } else {
            if ((mCloseWizardListener == null) || (mCloseWizardListener.shouldCloseWizardFromBackKey())) {
                finishWizard();
            }
        }
    }

    /**
     * Sets callback, which will be called, when user backs from first form (e.g. wants to close wizard, which is open in the activity)
     *
     * @param onfinish - callback
     */
    public void setOnFinish(Runnable onfinish) {
        mOnfinish = onfinish;
    }

    /**
     * Sets listener which decides if wizard should be closed from back key
     */
    public void setCloseWizardListener(ShouldCloseWizardListener closeListener) {
        mCloseWizardListener = closeListener;
    }

    public void clearPastForms() {
        if (pastForms != null) {
            pastForms.clear();
        }
    }

    /**
     * Drops the most recent history entry so the next back skips it. Does nothing on an empty
     * stack.
     */
    public void removeLastPastForm() {
        if ((pastForms != null) && (!pastForms.isEmpty())) {
            pastForms.pop();
        }
    }

    /**
     * Switches the shown view. isBack is true from showNextForm and false from closeCurrentForm;
     * only when true is the outgoing view pushed on pastForms. Views are added and removed here,
     * so this must run on the UI thread.
     */
    private synchronized void setCurrentForm(View view, boolean isBack, boolean instant) {
        MiscUtils.dismissKeyboard(getContext(), this);
        boolean animate = true;

        // Only the very first view can skip its animation, when setAnimateFirst(false) was called.
        if (this.lastView == null) {
            animate = mAnimateFirst;
        }

        if (this.lastView != null) {
            // instant does not skip animation; it only makes a forward step use the same slide
            // directions as going back. The outgoing view is animated before removeView so it can
            // slide out.
            this.lastView.startAnimation(isBack && !instant ? outToLeft() : outToRight());
            removeView(this.lastView);
        }

        if (view instanceof SlidingViewEventsListener) {
            ((SlidingViewEventsListener) view).viewWillBeShown();
        }

        // -1, -1 is MATCH_PARENT for width and height, so each form fills this layout.
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if (animate) {
            view.startAnimation(isBack && !instant ? inFromRight() : inFromLeft());
        }

        if (isBack) {
            if (this.lastView != null) {
                // Views that don't implement SlidingViewEventsListener always go to history.
                // Listener views can opt out, and back then skips over them.
                if ((!(this.lastView instanceof SlidingViewEventsListener)) || (((SlidingViewEventsListener) this.lastView).shouldBeAddedToHistory()))
                    pastForms.push(this.lastView);
            }
        }
        this.lastView = view;

        if (mOnViewChanged != null && view != null)
            mOnViewChanged.viewChanged(view);

        invalidate();
        requestLayout();
    }


    private Interpolator getInterpolator() {
        return new DecelerateInterpolator(1.0f);
    }

    private Animation outToLeft() {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(animations_duration);
        animation.setInterpolator(getInterpolator());
        return animation;
    }

    private Animation outToRight() {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(animations_duration);
        animation.setInterpolator(getInterpolator());
        return animation;
    }

    private Animation inFromLeft() {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(animations_duration);
        animation.setInterpolator(getInterpolator());
        return animation;
    }

    private Animation inFromRight() {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(animations_duration);
        animation.setInterpolator(getInterpolator());
        return animation;
    }

    public void setAnimateFirst(boolean mAnimateFirst) {
        this.mAnimateFirst = mAnimateFirst;
    }

    /**
     * Should be implemented by views, which should be used in wizard and should listen events about current view on the forefront of this wizard
     */
    public interface SlidingViewEventsListener {

        /**
         * Called each time the view instance is about to become visible in the wizard
         */
        void viewWillBeShown();

        /**
         * Call to allow wizard ask if this view should go to the stack of wizard views (for forward/backward buttons behavior)
         *
         * @return - true if the object should be added to the stack and false otherwise
         */
        boolean shouldBeAddedToHistory();

        /**
         * Call to allow this view handle user back button click
         *
         * @return - true if the view has handled the click itself
         */
        boolean onUserBackClicked();
    }

    public interface ShouldCloseWizardListener {
        boolean shouldCloseWizardFromBackKey();
    }

    public interface CurrentViewChanged {
        void viewChanged(View newView);
    }
}
