/*
 * Bottom bar for the map's create mode, with zoom in, zoom out, a pan-or-place toggle, delete,
 * edit and done buttons; each click is forwarded to a VRMapUIActionsListener. The listener must be
 * set before the bar is attached, because attaching subscribes to the map view's cursor panning
 * observable to keep the toggle's label and icon up to date. Detaching ends that subscription.
 */
package com.normetia.viewranger.android.map.ui;

import android.content.Context;
import android.view.View;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.map.VRMapUIActionsListener;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.overlay.VRRoute;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class VRButtonBarCreateMode extends VRButtonBarBasic implements View.OnClickListener {
	private Button mZoomIn;
	private Button mZoomOut;
	private Button mPanMove;
	private Button mDelete;
	private Button mEdit;
	private Button mDone;
	private boolean mForRoute = false;

	private VRMapUIActionsListener mListener = null;
	private Subscription mCursorPanningModeSubscription = null;

	public VRButtonBarCreateMode(Context c) {
		super(c);

		mZoomIn = addButton(this);
		mZoomOut = addButton(this);
		// mPanMove gets its image and text only from setPanMode, called from setButtonVisibility
		// or from the panning subscription.
		mPanMove = addButton(this);
		mDelete = addButton(this);
		mEdit = addButton(this);
		mDone = addButton(this);

		mZoomIn.setImage(R.drawable.ic_plus, true);
		mZoomIn.setText(R.string.POI_map_zoomIn);

		mZoomOut.setImage(R.drawable.ic_minus, true);
		mZoomOut.setText(R.string.POI_map_zoomOut);

		mDelete.setImage(R.drawable.delete, true);
		mDelete.setText(R.string.dialog_button_delete);

		mEdit.setImage(R.drawable.ic_btn_edit, true);
		mEdit.setText(R.string.generic_manual_location_button);

		mDone.setImage(R.drawable.done, true);
		mDone.setText(R.string.dialog_button_done);
	}

	@Override
	public void onAttachedToWindow() {
		// mListener is dereferenced here, so setListener must already have been called. Updates
		// are observed on the main thread because they change views.
		mCursorPanningModeSubscription = mListener
				.getMapView()
				.getCursorPanningModeObservable()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<Boolean>() {
					@Override
					public void call(final Boolean isPanning) {
						setPanMode(isPanning);
					}
				});
	}

	@Override
	public void onDetachedFromWindow() {
		if (mCursorPanningModeSubscription != null) {
			mCursorPanningModeSubscription.unsubscribe();
		}
	}

	public void setButtonVisibility(boolean forRoute, boolean panningCursor,
			boolean showDeleteButton, boolean showEditButton) {
		// Stored before setPanMode so the non-panning label uses route or object wording; later
		// updates from the subscription reuse it.
		mForRoute = forRoute;
		setPanMode(panningCursor);
		mDelete.setVisibility(showDeleteButton ? View.VISIBLE : View.GONE);
		mEdit.setVisibility(showEditButton ? View.VISIBLE : View.GONE);
	}

	private void setPanMode(boolean panMode) {
		// While panning, the button shows the pan label and the arrows icon. Otherwise the label
		// reads add point for a route or move object for anything else, and the untinted add-point
		// icon is used in both cases.
		int panResource = panMode ? R.string.generic_pan_map
				: (mForRoute ? R.string.routes_add_point
						: R.string.R_Q_HUDOPTION_MOVE_OBJECT);
		mPanMove.setText(panResource);
		mPanMove.setImage(panMode ? R.drawable.ic_btn_arrows : R.drawable.ic_btn_add_point_white, false); 
	}

	public VRMapUIActionsListener getListener() {
		return mListener;
	}

	public void setListener(VRMapUIActionsListener pListener) {
		mListener = pListener;
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored until a listener is set.
		if (mListener == null) {
			return;
		}

		if (v == mZoomIn) {
			mListener.actionsZoomButtonClicked(true);
		} else if (v == mZoomOut) {
			mListener.actionsZoomButtonClicked(false);
		} else if (v == mPanMove) {
			mListener.actionsCreateModePanModeToggle();
		} else if (v == mDelete) {
			mListener.actionsCreateModeDeleteWaypointClicked();
		} else if (v == mEdit) {
			mListener.actionsCreateModeEditPOIClicked();
		} else if (v == mDone) {
			VRMapView map = VRMapView.getVRMapView();
			if (map == null) {
				return;
			}

			int cursorMode = map.getMapCursorMode();
			VRRoute currentRoute = map.getCurrentRoute();
			// Done passes the current route when there is one, otherwise the map's selected
			// object, together with the cursor mode.
			if (currentRoute != null) {
				mListener.actionsCreateModeDoneClicked(cursorMode, currentRoute);
			} else {
				mListener.actionsCreateModeDoneClicked(cursorMode, map.getSelectedObject());
			}
		}
	}
}
