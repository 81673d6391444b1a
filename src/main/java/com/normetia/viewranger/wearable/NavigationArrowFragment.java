/*
 * Shows navigation progress on the watch: a VRNaviArrowView plus waypoint distance, goal distance
 * and unit text, all read from the shared VRNaviModel singleton. onCreateView inflates the layout,
 * hooks a round-screen layout adjustment, registers for Wearable messages and subscribes to the
 * model. onStart then builds a StateLayoutHandler over the same view, which chooses between the
 * navigating panel and the start-navigating prompt. Model changes reach Observer.update and are
 * applied on the UI thread, and a '/opened_routes' message completes a pending start-button
 * request. onDestroyView unsubscribes from the model.
 */
package com.normetia.viewranger.wearable;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.wearable.view.BoxInsetLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.wearable.controls.Draw;
import com.normetia.viewranger.wearable.model.VRNaviModel;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import java.util.Observable;
import java.util.Observer;

public class NavigationArrowFragment extends Fragment implements Observer, MessageApi.MessageListener {
    private VRNaviArrowView mNaviArrowView;
    private TextView wpDistance, units, goalDistance;
    private VRNaviModel mModel = null;
    private StateLayoutHandler mStateLayoutHandler = null;
    private View mView = null;

    public static NavigationArrowFragment newInstance() {
        NavigationArrowFragment myFragment = new NavigationArrowFragment();
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_naviarrow, container, false);

        mNaviArrowView = (VRNaviArrowView) rootView.findViewById(R.id.naviarrow);
        wpDistance = (TextView) rootView.findViewById(R.id.wpdistance);
        units = (TextView) rootView.findViewById(R.id.units);
        goalDistance = (TextView) rootView.findViewById(R.id.goaldistance);

        final BoxInsetLayout boxInset = (BoxInsetLayout) rootView.findViewById(R.id.box);

        // adjust margins, paddings and text sizes on round screens
        final ViewTreeObserver treeObserver = boxInset.getViewTreeObserver();
        // The listener fires on every global layout pass, so the round-screen values are applied
        // again each time; they are fixed numbers, so repeating them gives the same result. It
        // reads mView, which is assigned before onCreateView returns and so is set before any
        // layout pass runs.
        treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (boxInset.isRound())
                {
                    // On round screens the waypoint text moves inward with an 18 dp left margin
                    // plus 13 dp left padding and drops to 22 dp text, and the goal text mirrors
                    // this on the right with a 15 dp margin and 16 dp padding.
                    RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) mView.findViewById(R.id.wpdistance).getLayoutParams());
                    params.leftMargin = Draw.dpToPixel(getResources(), 18);

                    mView.findViewById(R.id.wpdistance).setPadding(Draw.dpToPixel(getResources(), 13), 0, 0, 0);
                    ((TextView)mView.findViewById(R.id.wpdistance)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);

                    RelativeLayout.LayoutParams params2 = ((RelativeLayout.LayoutParams) mView.findViewById(R.id.goaldistance).getLayoutParams());
                    params2.rightMargin = Draw.dpToPixel(getResources(), 15);
                    mView.findViewById(R.id.goaldistance).setPadding(0, 0, Draw.dpToPixel(getResources(), 16), 0);
                    ((TextView)mView.findViewById(R.id.goaldistance)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                }
            }
        });

        // The cast requires the host activity to be a VRAbstractWearableActivity; messages
        // arriving through its GoogleApiClient are delivered to onMessageReceived.
        Wearable.MessageApi.addListener(((VRAbstractWearableActivity) getActivity()).getGoogleApiClient(), this);

        setDataModels();
        // Cleared so that onStart builds a fresh handler bound to this newly inflated view rather
        // than reusing one bound to an earlier view.
        mStateLayoutHandler = null;
        mView = rootView;

        return rootView;
    }

    public void onStart() {
        super.onStart();

        // The handler is built once per fragment view. Later onStart calls reuse it and,
        // because update() sits inside this check, do not refresh the views.
        if (mStateLayoutHandler == null) {
            Activity activity = getActivity();
            if (activity != null) {
                mStateLayoutHandler = new StateLayoutHandler(mView, (VRAbstractWearableActivity)activity, ((VRAbstractWearableActivity)activity).getGoogleApiClient());

                mStateLayoutHandler.setButtonCommandPath("/start_navigating");
                mStateLayoutHandler.setDisabledFooter("You are currently not navigating");
                mStateLayoutHandler.setEnablingFooter("Opening routes on handset...");
                mStateLayoutHandler.setActivatedMessage("Please select route on your handset");
                mStateLayoutHandler.setButtonResource(R.drawable.ic_navigation);
            }

            update();
        }
    }

    /**
     * Points the arrow view and this fragment at the same singleton model, so both redraw from one
     * source of data.
     */
    private void setDataModels() {
        mModel = VRNaviModel.getInstance();
        mNaviArrowView.setDataModel(mModel);
        mModel.addObserver(this);
    }

    @Override
    public void onDestroyView() {
        // Removes both the fragment and the arrow view from the singleton's observers, so model
        // changes no longer reach the destroyed views.
        mModel.delObserver(this);
        mModel.delObserver(mNaviArrowView);
        super.onDestroyView();
    }

    /**
     * Reads isNavigating and the distance strings from the model, with the unit falling back to an
     * empty string when absent. The work is posted with runOnUiThread so views are only touched on
     * the UI thread, whichever thread calls update, and it is skipped while the fragment has no
     * activity.
     */
    private void update() {
        
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                
            // setActive(true) goes through actionIsSuccess, so a pending start-button press is
            // also completed here.
            mStateLayoutHandler.setActive(mModel.getBoolean("isNavigating"));

            wpDistance.setText(mModel.getString("wpDistance"));
            goalDistance.setText(mModel.getString("endDistance"));
            units.setText(mModel.getString("distances_unit", ""));
            }});
        }
    }

    public void update(Observable observable, Object data) {
        update();
    }
    
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // This path is taken as confirmation of the '/start_navigating' request; actionIsSuccess
        // clears the pending press, shows the success toast if the button started it, and redraws
        // the panels.
        if (messageEvent.getPath().equals("/opened_routes")) {

            mStateLayoutHandler.actionIsSuccess();
        }
    }
}
