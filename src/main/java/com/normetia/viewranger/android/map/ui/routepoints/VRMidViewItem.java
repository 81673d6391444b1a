/*
 * Builds one row of a route-points list: the point's title and its distance from the route start,
 * a separator, and a strip of option buttons. The buttons act on the loaded point through the
 * EventsHandler callbacks. The constructor lays out all views once. loadInfo must then bind a
 * marker and its index; every click handler reads that bound state and does nothing until it is
 * set. The More button toggles the buttons between two pages, and showHideBtns recomputes labels,
 * icons and visibility from the current lock state. Unlocking saves the object on a background
 * task and then refreshes every row found under a nearby ancestor.
 */
package com.normetia.viewranger.android.map.ui.routepoints;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRBitmapCache.BitmapPromise;
import com.normetia.viewranger.android.VRBitmapGlobalCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRSeparatorView;
import com.normetia.viewranger.android.map.ui.VRPopupSelectedObjectCommon;
import com.normetia.viewranger.android.map.ui.VRPopupSelectedObjectCommon.OptionsButton;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;

/**
 * Vertical stack of three parts: a header row (name on the left, distance on the right), a one-dp
 * separator, and a centred strip of option buttons.
 */
public class VRMidViewItem extends LinearLayout {
    /**
     * Host callbacks that the buttons forward to. getCache supplies the icon cache to the
     * constructor and to refreshButtons. The index passed with a point is the value last given to
     * loadInfo.
     */
    public static interface EventsHandler {
        VRBitmapCache getCache();
    
        void selectRoute(VRRoute r);
        void followRoute(VRRoute r);
        /**
         * Receives the Edit/Unlock button as initiator. onCompleted is run by the host; here it
         * re-runs showHideBtns so the labels reflect any change the options made.
         */
        void showEditOptions(VRUserMarkerPoint p, int index, View initiator, Runnable onCompleted);
        void showDetails(VRUserMarkerPoint p, int index);
        void centerMapOnPoint(VRUserMarkerPoint p);
        void navigateTo(VRUserMarkerPoint point, int index);
    };
    
	/**
	 * Horizontal pair of a dimmer label and a value, both vertically centred, sized from the
	 * shared text-size integer times the factor.
	 */
	public static class DescripAndText extends LinearLayout {
		TextView mDescription;
		TextView mValue;
		
		public DescripAndText(Context context) {
			// A factor of 1.0 uses the resource size unchanged.
			this(context, 1.0f);
		}
		public DescripAndText(Context context, float textSizeFactor) {
			super(context);
			// The same integer serves as an sp text size and as a pixel margin. For example, a
			// value of 14 gives 14 sp text and a 14/4 = 3 px gap, because the division truncates.
			int txt_size = getResources().getInteger(R.integer.vr_selected_obj_text_size);
			
			mDescription = new TextView(getContext());
			mDescription.setTypeface(Typeface.DEFAULT);
			mDescription.setTextSize(txt_size * textSizeFactor);
			mDescription.setTextColor(getResources().getColor(R.color.vr_selected_obj_subtitle_color));
			addView(mDescription, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mDescription.getLayoutParams();
			lp.gravity = Gravity.CENTER_VERTICAL;
			lp.rightMargin = txt_size / 4;
			
            // Night mode is read only once, at construction, so an existing view keeps its colour
            // if the mode changes later. Only the value switches colour; the label keeps the
            // subtitle colour in both modes.
            int txt_Color = getResources().getColor(R.color.vr_selected_obj_text_color);
            VRMapDocument document = VRMapDocument.getDocument();
            if(document.isNightMode())
            {
                txt_Color = getResources().getColor( R.color.vr_night_mode_text );
            }
			mValue = new TextView(getContext());
			mValue.setTypeface(Typeface.DEFAULT);
			mValue.setTextSize(txt_size * textSizeFactor);
			mValue.setTextColor(txt_Color);
			addView(mValue, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams)mValue.getLayoutParams();
			lp1.gravity = Gravity.CENTER_VERTICAL;
		}
		public void setDescription(String descr) {
			mDescription.setText(descr);
			// The views are wrap_content, so a new string needs a relayout to resize them.
			requestLayout();
		}
		public void setValue(String val) {
			mValue.setText(val);
			requestLayout();
		}
	};
	
	private TextView mName;
	private DescripAndText mDistance;

	private VRPopupSelectedObjectCommon.OptionsButton mBtnFollowRoute;
	private VRPopupSelectedObjectCommon.OptionsButton mBtnEditOrUnlock;
	private VRPopupSelectedObjectCommon.OptionsButton mBtnDetails;
	private VRPopupSelectedObjectCommon.OptionsButton mBtnRoute;
	
	private VRPopupSelectedObjectCommon.OptionsButton mBtnEmpty1;
	private VRPopupSelectedObjectCommon.OptionsButton mBtnEmpty2;
	private VRPopupSelectedObjectCommon.OptionsButton mBtnRouteNavigateToPoint;
	private VRPopupSelectedObjectCommon.OptionsButton mBtnCenter;
	
	private VRPopupSelectedObjectCommon.OptionsButton mBtnMore;
	
	/**
	 * False means the first page (Follow, Edit/Unlock, Details, Route); true means the second page
	 * (blank slots, Navigate to, Centre).
	 */
	private boolean mBtnsMoreShown = false;
	private EventsHandler mEventsHandler;
	
    /**
     * These stay null and -1 until loadInfo receives a non-null marker. The click handlers test
     * them, so buttons on an unbound row do nothing.
     */
    private VRUserMarkerPoint mLoadedPoint = null;
    private int mLoadedPointPosition = -1;
    
	/**
	 * eventHandler must be non-null and must return a non-null cache here, because the constructor
	 * dereferences both without checks.
	 */
	public VRMidViewItem(Context context, EventsHandler eventHandler) {
		super(context);
		
		mEventsHandler = eventHandler;
		
        setOrientation(LinearLayout.VERTICAL);
        
        int txt_size = getResources().getInteger(R.integer.vr_selected_obj_text_size);
        int txt_Color = getResources().getColor(R.color.vr_selected_obj_text_color);
        
        VRMapDocument document = VRMapDocument.getDocument();
        if(document.isNightMode())
        {
            txt_Color = getResources().getColor( R.color.vr_night_mode_text );
        }
        // The horizontal padding equals the text-size integer, applied in pixels.
        setPadding(txt_size, 0, txt_size, 0);
       
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		{
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)row.getLayoutParams();
			
			mName = new TextView(getContext());
			mName.setTextColor(txt_Color);
			// The title is 25% larger than body text: a resource value of 16 gives 20.
			mName.setTextSize(txt_size * 1.25f);
			mName.setTypeface(Typeface.DEFAULT);
			mName.setGravity(Gravity.LEFT);
			mName.setSingleLine();
			mName.setEllipsize(TextUtils.TruncateAt.END);
			mName.setPadding(0, 0, txt_size * 2, 0);
			
            row.addView(mName, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            {
                LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams)mName.getLayoutParams();
                // Width 0 with weight 1 gives the name only the space left over by the distance
                // panel. The single-line ellipsis then truncates long names instead of pushing the
                // distance off the row.
                lp1.width = 0;
                lp1.weight = 1;
            }
            
            LinearLayout pnlRight = new LinearLayout(context);
            row.addView(pnlRight, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            {
                LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams)pnlRight.getLayoutParams();
                // Bottom gravity lines the smaller distance text up with the lower edge of the
                // larger title.
                lp1.gravity = Gravity.BOTTOM;
                lp1.rightMargin = txt_size/2;
            }
            {
                mDistance = new DescripAndText(getContext());
                pnlRight.addView(mDistance, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            }
		}
		
		{
            VRSeparatorView spl = new VRSeparatorView(context);
            // An alpha of 130 out of 255 makes the line roughly half-opaque white. Both colours
            // are set equal, so the separator is drawn as a single tone.
            spl.firstClr = spl.secondClr = Color.argb(130, 255, 255, 255);
            addView(spl, LayoutParams.MATCH_PARENT, Draw.dpToPixel(getResources(), 1.0f));
            {
                LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams)spl.getLayoutParams();
                lp1.topMargin = txt_size/2;
                lp1.bottomMargin = txt_size/2;
            }
		}
		
		LinearLayout pnlForFlow = new LinearLayout(context);
		pnlForFlow.setOrientation(LinearLayout.VERTICAL);
		addView(pnlForFlow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		{
		    // Buttons appear left to right in the order they are added: Follow, Edit, Details,
		    // Route, Empty1, Empty2, Navigate to, Centre, More. Visibility decides which of them
		    // show on each page.
		    LinearLayout flowPnl = new LinearLayout(getContext());
		    pnlForFlow.addView(flowPnl, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    {
                LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams)flowPnl.getLayoutParams();
                lp1.gravity = Gravity.CENTER_HORIZONTAL;
            }

		    // The constructor uses this cache only for the initial icons; refreshButtons asks the
		    // handler for it again each time.
		    VRBitmapCache cache = mEventsHandler.getCache();
		    
	        {
	            String title = getResources().getString(com.normetia.viewranger.android.R.string.q_follow_route);
	            mBtnFollowRoute = new OptionsButton(getContext(), title);
	            // The icon arrives later through the promise callback, so the button can appear
	            // without an image until the cache delivers it.
	            cache.getBitmap(context, R.drawable.ic_navigate, new BitmapPromise() {
	                @Override
	                public void gotBitmapInBackground(Bitmap obj) {
	                    mBtnFollowRoute.setImage(obj);
	                }
	            });
	            flowPnl.addView(mBtnFollowRoute);
	            mBtnFollowRoute.setOnClickListener(new OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    // A point without a route makes this button a no-op.
	                    if (mLoadedPoint != null) {
	                        VRRoute route = mLoadedPoint.getRoute(); 
	                        if (route != null) {
	                            mEventsHandler.followRoute(route);
	                        }
	                    }
	                }
	            });
	        }

	        {
	            String title = getResources().getString(com.normetia.viewranger.android.R.string.q_edit);
	            mBtnEditOrUnlock = new OptionsButton(getContext(), title);
	            cache.getBitmap(context, R.drawable.ic_edit, new BitmapPromise() {
	                @Override
	                public void gotBitmapInBackground(Bitmap obj) {
	                    mBtnEditOrUnlock.setImage(obj);
	                }
	            });
	            flowPnl.addView(mBtnEditOrUnlock);
	            mBtnEditOrUnlock.setOnClickListener(new OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    // Both guards require a bound point. editOrUnlockClicked checks the point
	                    // again itself.
	                    if (mLoadedPoint != null && mLoadedPointPosition >= 0) {
	                        if (mEventsHandler != null) {
	                            editOrUnlockClicked();
	                        }
	                    }
	                }
	            });
	        }
                
            {
                String title = getResources().getString(com.normetia.viewranger.android.R.string.q_details);
                mBtnDetails = new OptionsButton(getContext(), title);
                cache.getBitmap(context, R.drawable.ic_info, new BitmapPromise() {
                    @Override
                    public void gotBitmapInBackground(Bitmap obj) {
                        mBtnDetails.setImage(obj);
                    }
                });
                flowPnl.addView(mBtnDetails);
                mBtnDetails.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mLoadedPoint != null && mLoadedPointPosition >= 0) {
                            if (mEventsHandler != null) {
                                mEventsHandler.showDetails(mLoadedPoint, mLoadedPointPosition);
                            }
                        }
                    }
                });
            }

            {
                String title = getResources().getString(com.normetia.viewranger.android.R.string.q_route);
                mBtnRoute = new OptionsButton(getContext(), title);
                cache.getBitmap(context, R.drawable.ic_route, new BitmapPromise() {
                    @Override
                    public void gotBitmapInBackground(Bitmap obj) {
                        mBtnRoute.setImage(obj);
                    }
                });
                flowPnl.addView(mBtnRoute);
                mBtnRoute.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getRoute is called twice; the second call supplies the route that is
                        // passed on.
                        if (mLoadedPoint != null && mLoadedPoint.getRoute() != null) {
                            if (mEventsHandler != null) {
                                mEventsHandler.selectRoute(mLoadedPoint.getRoute());
                            }
                        }
                    }
                });
            }

            // The two blank buttons appear only on the second page. They have an empty title, a
            // transparent image, no focus colours and a click listener that does nothing, so they
            // take up slots but react to nothing.
            mBtnEmpty1 = new OptionsButton(context, "");
            mBtnEmpty1.setImage(VRBitmapGlobalCache.getTransparent(context));
            mBtnEmpty1.bg().clearFocusColors();
            flowPnl.addView(mBtnEmpty1);
            mBtnEmpty1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            mBtnEmpty2 = new OptionsButton(context, "");
            mBtnEmpty2.setImage(VRBitmapGlobalCache.getTransparent(context));
            mBtnEmpty2.bg().clearFocusColors();
            flowPnl.addView(mBtnEmpty2);
            mBtnEmpty2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            
            {
                String title = getResources().getString(com.normetia.viewranger.android.R.string.q_navigate_to);
                mBtnRouteNavigateToPoint = new OptionsButton(getContext(), title);
                // Navigate to reuses the same icon as Follow route.
                cache.getBitmap(context, R.drawable.ic_navigate, new BitmapPromise() {
                    @Override
                    public void gotBitmapInBackground(Bitmap obj) {
                        mBtnRouteNavigateToPoint.setImage(obj);
                    }
                });
                flowPnl.addView(mBtnRouteNavigateToPoint);
                mBtnRouteNavigateToPoint.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mLoadedPoint != null && mLoadedPointPosition >= 0) {
                            if (mEventsHandler != null) {
                                mEventsHandler.navigateTo(mLoadedPoint, mLoadedPointPosition);
                            }
                        }
                    }
                });
            }
            
            {
                String title = getResources().getString(com.normetia.viewranger.android.R.string.q_centre_on_map);
                mBtnCenter = new OptionsButton(getContext(), title);
                cache.getBitmap(context, R.drawable.ic_center_on_map, new BitmapPromise() {
                    @Override
                    public void gotBitmapInBackground(Bitmap obj) {
                        mBtnCenter.setImage(obj);
                    }
                });
                flowPnl.addView(mBtnCenter);
                mBtnCenter.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mLoadedPoint != null) {
                            if (mEventsHandler != null) {
                                mEventsHandler.centerMapOnPoint(mLoadedPoint);
                            }
                        }
                    }
                });
            }
            
            
		    {
		        String title = getResources().getString(com.normetia.viewranger.android.R.string.q_more);
		        mBtnMore = new OptionsButton(getContext(), title);
		        cache.getBitmap(context, R.drawable.ic_more, new BitmapPromise() {
                    @Override
                    public void gotBitmapInBackground(Bitmap obj) {
                        mBtnMore.setImage(obj);
                    }
                });
		        flowPnl.addView(mBtnMore);
		        mBtnMore.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // More never hides itself. It flips between the two pages, and
                        // refreshButtons changes its label to Back on the second page.
                        btnMoreClicked();
                    }
                });
		    }

		}
	}
	
    /**
     * A null marker is ignored and leaves the previous binding in place. A marker with no route is
     * still bound for the buttons, but the texts and button states are not refreshed.
     */
    public void loadInfo(VRUserMarkerPoint marker, int index) {
        if (marker != null) {
            mLoadedPoint = marker;
            mLoadedPointPosition = index;
            
            VRRoute route = marker.getRoute();
            if (route != null) {
                // The title comes from the shared popup helper, given the marker and its index in
                // the route.
                mName.setText(VRPopupSelectedObjectCommon.getWaypointDesciption(getContext(), marker, index));
                // The first point is the start, so the label is cleared and the value shows the
                // start string instead of a zero distance.
                if (index == 0) {
                    mDistance.setDescription("");
                    mDistance.setValue(getResources().getString(com.normetia.viewranger.android.R.string.q_start_the));
                } else {
                    // This branch writes only the value: the distance along the route up to this
                    // point's index, formatted in the document's current length unit.
                    mDistance.setValue(VRUnits.writeLengthToString(
                        route.getLengthFromStart(index),
                        VRMapDocument.getDocument().getLengthType(),
                        true
                    ));
                }
                // This runs the lock-state refresh, so a newly bound point shows Edit or Unlock
                // correctly on whichever page is current.
                showHideBtns();
            }
        }
    }

    /**
     * Acts as Unlock when the point or its route is locked, as reported by VRObjectEditor;
     * otherwise it opens the host's edit options. Both locks can be cleared in one click.
     */
    private void editOrUnlockClicked() {
        if (mLoadedPoint != null) {
            boolean pointLocked = VRObjectEditor.isObjectLocked(mLoadedPoint);
            
            VRRoute route = mLoadedPoint.getRoute();
            boolean routeLocked = false;
            if (route != null) {
                routeLocked = VRObjectEditor.isObjectLocked(route);
            }
            
            if (pointLocked || routeLocked) {
                if (route != null && routeLocked) {
                    // The object is unlocked in memory first, so showHideBtns below already sees
                    // it as unlocked. Saving runs on an AsyncTask, so the disk write may finish
                    // after the buttons have changed.
                    route.setLocked(false);
                    
                    // The anonymous AsyncTask needs a final copy to capture the route.
                    final VRRoute route_final = route;
                    AsyncTask<String, Integer, String> back = new AsyncTask<String, Integer, String>() {
                        @Override
                        protected String doInBackground(String... params) {
                            VRObjectPersistenceController.getObjectPersistenceController().saveObjectSynchronously(route_final);
                            return null;
                        }
                    };
                    back.execute("");
                }
                if (pointLocked && mLoadedPoint != null) {
                    mLoadedPoint.setLocked(false);
                    
                    // The point is captured as a final local, so the background save does not
                    // depend on the field.
                    final VRUserMarkerPoint point_final = mLoadedPoint;
                    AsyncTask<String, Integer, String> back = new AsyncTask<String, Integer, String>() {
                        @Override
                        protected String doInBackground(String... params) {
                            VRObjectPersistenceController.getObjectPersistenceController().saveObjectSynchronously(point_final);
                            return null;
                        }
                    };
                    back.execute("");
                }
                // Other rows can show points of the same route and so share its lock. Each row
                // found under the nearby ancestor is refreshed, not just this one.
                showHideBtns();
                showHideButtonsInOtherControls();
            } else {
                if (mEventsHandler != null) {
                    // Edit options are shown only when nothing is locked. The completion runnable
                    // refreshes only this row.
                    mEventsHandler.showEditOptions(mLoadedPoint, mLoadedPointPosition, mBtnEditOrUnlock, new Runnable() {
                        @Override
                        public void run() {
                            showHideBtns();
                        }
                    });
                }
            }
        }
    }
    
    private boolean showingMoreBtns() {
        return mBtnsMoreShown;
    }
	
	/**
	 * Each click flips the page; showHideBtns then applies it and relabels More.
	 */
	private void btnMoreClicked() {
        mBtnsMoreShown = !mBtnsMoreShown;
        showHideBtns();
    }
	
	/**
	 * refreshButtons runs first so labels and icons are current before the page's buttons become
	 * visible. More is never hidden here.
	 */
	private void showHideBtns() {
	    refreshButtons();
        boolean more = showingMoreBtns();
        mBtnFollowRoute.setVisibility(!more ? View.VISIBLE : View.GONE);
        mBtnEditOrUnlock.setVisibility(!more ? View.VISIBLE : View.GONE);
        mBtnDetails.setVisibility(!more ? View.VISIBLE : View.GONE);
        mBtnRoute.setVisibility(!more ? View.VISIBLE : View.GONE);
        mBtnEmpty1.setVisibility(more ? View.VISIBLE : View.GONE);
        mBtnEmpty2.setVisibility(more ? View.VISIBLE : View.GONE);
        mBtnCenter.setVisibility(more ? View.VISIBLE : View.GONE);
        // This has the same effect as "more ? VISIBLE : GONE": Navigate to shows only on the
        // second page.
        mBtnRouteNavigateToPoint.setVisibility(!more ? View.GONE : View.VISIBLE);
    }
	
	/**
	 * Does nothing until a point is bound, so the constructor's Edit label and More label stay
	 * until loadInfo runs.
	 */
	void refreshButtons() {
	    if (mLoadedPoint != null) {
	        boolean locked = VRObjectEditor.isObjectLocked(mLoadedPoint);
	        VRRoute route = mLoadedPoint.getRoute();
	        if (route != null) {
	            // A route counts as locked if either its own flag or the editor's check says so. A
	            // locked route turns the point's button into Unlock as well.
	            locked = locked || route.isLocked() || VRObjectEditor.isObjectLocked(route);
	        }
	        final int imgResource;
	        final int textResource;
	        // Example: a point that is unlocked but sits on a locked route gets the lock icon and
	        // the Unlock label.
	        if (locked) {
	            imgResource = R.drawable.ic_lock;
	            textResource = com.normetia.viewranger.android.R.string.q_unlock;
	        } else {
	            imgResource = R.drawable.ic_edit;
	            textResource = com.normetia.viewranger.android.R.string.q_edit;
	        }
	        
	        VRBitmapCache cache = mEventsHandler.getCache();
	        // With no cache the icon is cleared rather than left showing the previous lock state.
	        if (cache == null) {
	            mBtnEditOrUnlock.setImage(null);
	        } else {
	            cache.getBitmap(getContext(), imgResource, new BitmapPromise() {
	                @Override
	                public void gotBitmapInBackground(Bitmap obj) {
	                    mBtnEditOrUnlock.setImage(obj);
	                }
	            });
	        }
	        mBtnEditOrUnlock.setText(getResources().getString(textResource));
	        
	        // The label reads Back while the second page is shown, and More otherwise.
	        mBtnMore.setText(getResources().getString(showingMoreBtns() ? com.normetia.viewranger.android.R.string.q_back : com.normetia.viewranger.android.R.string.q_more));
	    }
	}
	
	// Walks up to six ancestors and refreshes the buttons of every VRMidViewItem below the topmost one.
	private void showHideButtonsInOtherControls() {
        // Any exception from the walk is swallowed, so a failed refresh of other rows never
        // reaches the click that triggered it.
        try {
            // The climb starts at the direct parent and then moves up to six more levels, stopping
            // early at the first parent that is not a View. The search then covers the whole
            // subtree under the highest view reached.
            ViewParent p = this.getParent();
            if (p instanceof View) {
                View parent = (View)p;
                for (int i = 0; i < 6; ++i) {
                    ViewParent par = parent.getParent();
                    if (par instanceof View) {
                        parent = (View)par;
                    } else {
                        break;
                    }
                }
                if (parent != null) {
                    showHideButtonsIfProperControl(parent);
                }
            }
        } catch (Exception e) {
            
        }
	}
	
	/**
	 * Depth-first search: every VRMidViewItem found, this one included, re-runs showHideBtns.
	 */
	private void showHideButtonsIfProperControl(View v) {
	    // The search does not descend into a matched row's own children.
	    if (v instanceof VRMidViewItem) {
	        ((VRMidViewItem)v).showHideBtns();
	    } else if (v instanceof ViewGroup) {
	        ViewGroup grp = (ViewGroup)v;
            int len = grp.getChildCount();
            for (int i = 0; i < len; ++i) {
                showHideButtonsIfProperControl(grp.getChildAt(i));
            }
        }
	}

}
