/*
 * A circular map panel that shows one trip field, keyed in the shared map document by
 * mTripFieldNo. resetField reads the stored field type, builds and installs the matching field
 * view, and, when that view is a shortcut view, attaches the shortcut stored for the same slot. A
 * long press opens either the shortcut-or-field dialog (for shortcut views) or the field type
 * picker, and each picker writes the choice back to the document and refreshes the view. A tap on
 * a shortcut view passes the slot's stored shortcut id to the actions listener and then refreshes
 * the shortcut on a later handler turn.
 */
package com.normetia.viewranger.android.map.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.map.VRMapGestureShortcutsMgr;
import com.normetia.viewranger.android.map.VRMapUIActionsListener;
import com.normetia.viewranger.android.map.VRMapUIActionsListenerGetter;
import com.normetia.viewranger.android.tripview.VRTripShortcutOrFieldTypeDialog;
import com.normetia.viewranger.android.tripview.fields.VRTripFieldShortcutView;
import com.normetia.viewranger.android.tripview.fields.VRTripFieldView;
import com.normetia.viewranger.android.tripview.picker.VRTripViewPicker;
import com.normetia.viewranger.android.tripview.picker.VRTripViewPickerListener;
import com.normetia.viewranger.android.utils.VRUtils;

public class VRMapTripField extends VRMapCircleFieldPanel implements View.OnLongClickListener, VRTripFieldShortcutView.ShortcutProvider, VRTripShortcutOrFieldTypeDialog.VRTripTargetSpeedDialogListener, View.OnClickListener {

	/**
	 * Slot index used as the key for every document read and write of this panel's field type and
	 * shortcut type.
	 */
	private int mTripFieldNo = 0;
	
	/**
	 * The view last passed to setView; clicks, long clicks and resetShortcut test it to decide
	 * whether the panel acts as a shortcut.
	 */
	private VRTripFieldView mLastField = null;
	
	/**
	 * Optional; when it is null or returns no listener, shortcut taps are not forwarded.
	 */
	private VRMapUIActionsListenerGetter mActionsListenerGetter;
	
	public VRMapTripField(Context context, int tripFieldNo) {
		super(context, true);
		
		mTripFieldNo = tripFieldNo;
		
		// Must come after mTripFieldNo is assigned, because resetField reads the type stored for
		// that slot.
		resetField();
		
		setOnLongClickListener( this );
		setOnClickListener( this );
	}

	public void setActionsListenerGetter( VRMapUIActionsListenerGetter actionsListenerGetter ) {
		this.mActionsListenerGetter = actionsListenerGetter;
	}
	
	int dp(float widthDp) {
		return Draw.dpToPixel(getResources(), widthDp);
	}	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// On press the parent is told not to intercept, so the whole gesture stays with this
		// field; the block is lifted again on release or cancel.
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			getParent().requestDisallowInterceptTouchEvent(false);
			break;
		}
		return super.onTouchEvent(event);
	}

	public boolean onLongClick(View v) {
		
		if( mLastField != null && mLastField instanceof VRTripFieldShortcutView ) {
			VRTripShortcutOrFieldTypeDialog.show(getContext(), this);
		} else {
			showFieldTypePicker();
		}
		
		VRUtils.hapticFeedback(this);
		
		// Returning true consumes the long press, so the platform does not also deliver a click.
		return true;
	}

	@Override
	public void onClick( View v ) {
		if( mLastField != null && mLastField instanceof VRTripFieldShortcutView ) {
			// Reads the shortcut id for this slot, which is stored apart from the field type.
			int currentType = VRMapDocument.getDocument().getMapFieldShortcutType( mTripFieldNo );
			VRMapUIActionsListener al = null;
			if( mActionsListenerGetter != null ) {
				al = mActionsListenerGetter.getActionsListener();
			}
			if( al != null ) {
				al.action_handleShortcutClick( currentType );
			}

			// The refresh is posted so it runs after the action handler has returned.
			getHandler().post( new Runnable() {
				
				@Override
				public void run() {
					resetShortcut();
				}
			});
		}
	}
	
	@Override
	public void showShortcutTypePicker() {
		int currentType = VRMapDocument.getDocument().getMapTripViewFieldType( mTripFieldNo );
		VRMapGestureShortcutsMgr.showShortcutTypePicker(
				getContext(),
				currentType,
				new VRMapGestureShortcutsMgr.OnShortcutTypeSelected() {
					
					@Override
					public void shortcutTypeSelected( int shortcutType ) {
						// The new shortcut is stored first so that resetShortcut, which reads the
						// document, picks it up.
						VRMapDocument.getDocument().setMapFieldShortcutType(mTripFieldNo, shortcutType );
						resetShortcut();
					}
				});
	}

	@Override
	public void showFieldTypePicker() {
		// The listener reads the slot's type from the document on every getSelectedTypeId call
		// rather than caching it.
		VRTripViewPicker.show(getContext(), com.normetia.viewranger.ui.tripfields.fields.VRTripFieldView.ContainerType.MapDisplay, new VRTripViewPickerListener() {
			
			@Override
			public void itemSelected( int newType ) {
				VRMapDocument.getDocument().setMapTripViewFieldType( mTripFieldNo, newType );
				resetField();
			}

			@Override
			public int getSelectedTypeId() {
				return VRMapDocument.getDocument().getMapTripViewFieldType( mTripFieldNo );
			}
			
		});
		
	}
	
	public void resetField() {
		int t = VRMapDocument.getDocument().getMapTripViewFieldType( mTripFieldNo );
		//no type stored yet, fall back to the default field type
		if( t == -1 ) {
			// A value of -1 means nothing is stored for the slot.
			t = 8;
		}
		// A new view is built on every call and replaces the previous one.
		VRTripFieldView fieldView = VRTripFieldView.getViewForType( getContext(), t, VRTripFieldView.ContainerType.MapDisplay  );
		setView( fieldView );
		// Recorded before resetShortcut, which relies on it to find a shortcut view.
		mLastField = fieldView;
		
		resetShortcut();
	}

	public void resetShortcut() {
		if( mLastField != null && mLastField instanceof VRTripFieldShortcutView ) {
			((VRTripFieldShortcutView) mLastField).setShortcut( getShortcut() );			
		}
	}
	
	@Override
	public VRMapGestureShortcutsMgr.Shortcut getShortcut() {
		// The stored id is resolved to a shortcut object by the shortcut manager.
		int shortcutId = VRMapDocument.getDocument().getMapFieldShortcutType( mTripFieldNo );
		VRMapGestureShortcutsMgr.Shortcut shortcut = VRMapGestureShortcutsMgr.getShortcutForId( shortcutId );
		return shortcut;
	}

}
