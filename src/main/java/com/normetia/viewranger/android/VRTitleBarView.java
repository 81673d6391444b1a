/*
 * Builds a title bar by inflating its own layout into this LinearLayout and wiring the activity
 * button, title icon, search button and title area to behaviour that depends on the hosting
 * Context. The constructor works out whether the host is the map, organizer or trip view activity,
 * reads two text sizes from styled attributes, inflates the layout, and applies night-mode colours
 * when the document is in night mode. Clicking the activity button or title icon runs an optional
 * hook, then builds a menu for moving to the other screens, with a tick on the current one. Title
 * listeners are kept in fields so they can be reapplied after inflation. The title text switches
 * between the two sizes depending on its measured width, and onLayout re-evaluates this once the
 * real width is known.
 */
package com.normetia.viewranger.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRBackground;
import com.normetia.viewranger.android.controls.VRMenu;
import com.normetia.viewranger.android.map.VRMapActivity;
import com.normetia.viewranger.android.organizer.VROrganizerActivity;
import com.normetia.viewranger.android.tripview.VRTripViewActivity;

public class VRTitleBarView extends LinearLayout {

    /**
     * getDimension returns pixels, so this fallback is 20 pixels, not scaled units.
     */
    private static final float DEFAULT_TEXT_SIZE = 20.0f;
    
    /**
     * Used when the host Context is none of the three known activities; then no menu item is
     * ticked and the activity button shows a transparent image.
     */
    public static final int PARENT_UNKNOWN = -1;
    public static final int PARENT_MAP = 0;
    public static final int PARENT_ORGANIZER = 1;
    public static final int PARENT_TRIPVIEW = 2;
    
    private static final int IMG_FOR_MAP = R.drawable.ic_btn_map;
    private static final int IMG_FOR_ORGANIZER = R.drawable.ic_btn_organizer;
    private static final int IMG_FOR_TRIPVIEW = R.drawable.ic_btn_stopwatch;
    
    /**
     * Always overwritten in the constructor; it decides which menu item gets the tick and which
     * icon the activity button shows.
     */
    private int mParentType = PARENT_MAP;
    /**
     * Run at the start of each activity-button or title-icon click, before the menu is built; null
     * means nothing runs.
     */
    private Runnable mOnAnyTouch = null;

    public VRTitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Must be set before layoutAndConfigure, since that method and every configure method
        // return early while mContext is null.
        mContext = context;
        if (mContext instanceof VRMapActivity) {
            mParentType = PARENT_MAP;
        } else if (mContext instanceof VROrganizerActivity) {
            mParentType = PARENT_ORGANIZER;
        } else if (mContext instanceof VRTripViewActivity) {
            mParentType = PARENT_TRIPVIEW;
        } else {
            mParentType = PARENT_UNKNOWN;
        }
        
        // The preferred (larger) text size, and the reduced text size for narrow titlebars
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.VRTitleBarView);
        mPreferredTextSize = array.getDimension(R.styleable.VRTitleBarView_titlebar_preferredTextSize, DEFAULT_TEXT_SIZE);
        // Zero doubles as "not specified", so an explicit 0 in XML also falls back to the default
        // below. For example, a preferred size of 30 px with no reduced size gives 30 * 2 / 3 = 20
        // px.
        mReducedTextSize = array.getDimension(R.styleable.VRTitleBarView_titlebar_reducedTextSize, 0.0f);
        if (mReducedTextSize == 0.0f) {
            // Default: make text 2/3 the preferred size if reduced size has not been specified
            mReducedTextSize = mPreferredTextSize * 2.0f / 3.0f;
        }
        array.recycle();

        // mTitleBarLayout starts at 0, so this first call always inflates.
        layoutAndConfigure(R.layout.vr_layout_titlebar);

        // Night mode is checked only here, so a later change in the document's mode is not applied
        // to an existing title bar.
        if (VRMapDocument.getDocument().isNightMode()) {
            setColorsFornightMode();
        }
    }

    private void setColorsFornightMode() {
        // The night text colour also tints both button icons and is the base for the darker
        // background of the button panel.
        int txtColor = getResources().getColor(R.color.vr_night_mode_text);
        TextView titleTxt = (TextView) findViewById(R.id.vr_titlebar_txt_title);
        if (titleTxt != null) {
            titleTxt.setTextColor(txtColor);
        }
        
        ImageButton imgBtn = (ImageButton) findViewById(R.id.vr_titlebar_btn_activity);
        if (imgBtn != null) {
            // SRC_ATOP paints the colour only over the icon's non-transparent pixels, so the icon
            // keeps its shape.
            imgBtn.setColorFilter(new PorterDuffColorFilter(txtColor, PorterDuff.Mode.SRC_ATOP));
        }
        imgBtn = (ImageButton) findViewById(R.id.vr_titlebar_btn_search);
        if (imgBtn != null) {
            imgBtn.setColorFilter(new PorterDuffColorFilter(txtColor, PorterDuff.Mode.SRC_ATOP));
        }
        
        nightViewSetBackgroundForView(findViewById(R.id.vr_titlebar_title_layout));
        nightViewSetBackgroundForView(findViewById(R.id.vr_titlebar_btn_search));
        nightViewSetBackgroundForView(findViewById(R.id.vr_titlebar_btn_activity));
        
        View btnsBack = findViewById(R.id.vr_titlebar_btn_layout);
        if (btnsBack != null) {
            btnsBack.setBackgroundColor(Draw.getDarkerColor(txtColor, 0.7f));
        }
    }
    
    private void nightViewSetBackgroundForView(View view) {
        if (view != null) {
            // The background is attached first and its colours are then changed in place through
            // colorsNormal(), so the view draws with the night colours.
            VRBackground bg = new VRBackground(view);
            view.setBackgroundDrawable(bg);
            
            bg.colorsNormal().topColor = getResources().getColor(R.color.vr_night_mode_back_top);
            bg.colorsNormal().btmColor = getResources().getColor(R.color.vr_night_mode_back_bottom);

            VRBackground.Colors focusClrs = new VRBackground.Colors();
            focusClrs.topColor = getResources().getColor(R.color.vr_night_mode_focus_top);
            // The focus bottom colour also serves as the border colour while the view has touch
            // focus.
            focusClrs.btmColor = focusClrs.borderColor = getResources().getColor(R.color.vr_night_mode_focus_bottom);
            bg.setColorsForTouchFocus(focusClrs);
        }
    }

    private Context mContext = null;
    /**
     * Preferred text size, for a wider titlebar
     */
    private float mPreferredTextSize = 0.0f;
    /**
     * Smaller text size, used if the titlebar is too narrow for preferred text size 
     */
    private float mReducedTextSize = 0.0f;
    
    /**
     * Resource id of the layout currently inflated; 0 means nothing has been inflated yet.
     */
    private int mTitleBarLayout = 0;
    
    /**
     * Re-inflates only when a different layout id is requested. removeAllViews clears the old
     * children first, and inflating with this as root attaches the new ones directly. Listeners
     * are configured on every call either way.
     */
    private  void layoutAndConfigure(int requestedLayout) {
        if (mContext == null) {
            return;
        }
        
        if (requestedLayout != mTitleBarLayout) {
            mTitleBarLayout = requestedLayout;
            removeAllViews();
            
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
            layoutInflater.inflate(mTitleBarLayout, this);
        }

        configureTitleBarButton();
        configureActivityButton();
        configureSearchButton();
    }

    /**
     * Configure the behavior of the title bar activity button.
     * 
     */
    private void configureActivityButton() {
        if (mContext == null) {
            return;
        }
        
        // One listener is shared by the activity button and the title icon. The menu is rebuilt on
        // each click, so the tick always follows the current mParentType.
        final OnClickListener activityListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mOnAnyTouch != null) {
                    mOnAnyTouch.run();
                }
                
                // Shown on the right of the item for the screen already open.
                int imgResourceSelected = R.drawable.ic_check_white;
                
                VRMenu mnu = new VRMenu();
                
                ///////////////////////////////////////////////////////////////////////////////////////
                VRMenu.MenuItem mni = mnu.add(mContext.getString(R.string.q_map), 
                    IMG_FOR_MAP, new Runnable() {
                        public void run() {
                            // Picking the current screen's item starts nothing.
                            if (mParentType != PARENT_MAP) {
                                mContext.startActivity(VRIntentBuilder.getMapIntent(mContext, 
                                    null, true, false, false, false, false));
                            }
                        }
                    });
                if (mParentType == PARENT_MAP) {
                    mni.setImageRightResource(imgResourceSelected);
                }
                
                ///////////////////////////////////////////////////////////////////////////////////////
                mni = mnu.add(mContext.getString(R.string.q_organizer), 
                    IMG_FOR_ORGANIZER, new Runnable() {                    
                        public void run() {
                            if (mParentType != PARENT_ORGANIZER) {
                                // A centre point exists only when the host is the map activity;
                                // from any other host null is passed to the organizer intent.
                                VRIntegerPoint centrePoint = null;
                                if (mContext instanceof VRMapActivity) {
                                    centrePoint = ((VRMapActivity) mContext).getMapView().getCenterPoint();
                                }
                                Intent viewOrganizer = VRIntentBuilder.getOrganizerIntent(mContext, 
                                    0, 
                                    VRMapDocument.getDocument().getCountry(), 
                                    centrePoint, 
                                    null, null);
                                mContext.startActivity(viewOrganizer);
                            }
                        }
                    });
                if (mParentType == PARENT_ORGANIZER) {
                    mni.setImageRightResource(imgResourceSelected);
                }

                ///////////////////////////////////////////////////////////////////////////////////////
                mni = mnu.add(mContext.getString(R.string.q_trip_view), 
                    IMG_FOR_TRIPVIEW, new Runnable() {                    
                        public void run() {
                            if (mParentType != PARENT_TRIPVIEW) {
                                // getContext() returns the same Context that the constructor
                                // passed to super and stored in mContext.
                                VRIntentBuilder.showTripView(getContext());
                            }
                        }
                    });
                if (mParentType == PARENT_TRIPVIEW) {
                    mni.setImageRightResource(imgResourceSelected);
                }

                ///////////////////////////////////////////////////////////////////////////////////////
                mnu.show(mContext);
            }
        };

        ImageButton activityButton;
        activityButton = getActivityButton();
        if (activityButton != null) {
            // Stays transparent when the parent type is PARENT_UNKNOWN.
            int resourceId = R.drawable.ic_transparent;
            if (mParentType == PARENT_MAP) {
                resourceId = IMG_FOR_MAP;
            } else if (mParentType == PARENT_ORGANIZER) {
                resourceId = IMG_FOR_ORGANIZER;
            } else if (mParentType == PARENT_TRIPVIEW) {
                resourceId = IMG_FOR_TRIPVIEW;
            }
            
            // The bitmap is fetched through the global cache on the calling thread, here the UI
            // thread during construction.
            activityButton.setImageBitmap(
                VRBitmapGlobalCache.getCache().getBitmapOnSameThread(mContext, 
                    resourceId));
            
            activityButton.setOnClickListener(activityListener);
        }

        // The title icon opens the same menu as the activity button.
        ImageButton iconButton = (ImageButton)findViewById(R.id.vr_titlebar_btn_title);
        if (iconButton != null) {
            iconButton.setOnClickListener(activityListener);
        }        
    }


    /**
     * Get the activity button.
     */
    public ImageButton getActivityButton() {
        // Returns null when the inflated layout has no view with this id; callers in this class
        // check for that.
        return (ImageButton)findViewById(R.id.vr_titlebar_btn_activity);
    }

    /**
     * Get the search button.
     */
    public ImageButton getSearchButton() {
        return (ImageButton)findViewById(R.id.vr_titlebar_btn_search);
    }

    /**
     * Configure the search button to request a search from the hosting activity.
     */
    private void configureSearchButton() {
        if (mContext == null) {
            return;
        }

        ImageButton b = getSearchButton();
        if (b != null) {
            b.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only an Activity host can take a search request; from any other Context the
                    // click is ignored.
                    if (mContext instanceof Activity) {
                        ((Activity)mContext).onSearchRequested();
                    }
                }
            });
        }
    }

    /**
     * Set a click listener for the search button.
     * 
     * @param listener click listener
     */
    public void setSearchButtonClickListener(View.OnClickListener listener) {
        // A null listener is ignored, so this cannot clear the search listener; the default one
        // set by configureSearchButton stays.
        if (mContext == null || listener == null) {
            return;
        }

        ImageButton b = getSearchButton();
        if (b != null) {
            b.setOnClickListener(listener);
        }
    }

    /**
     * Requires both buttons to be present in the inflated layout, since the results are used
     * without null checks.
     */
    public void hideButtons() {
        getActivityButton().setVisibility(View.GONE);
        getSearchButton().setVisibility(View.GONE);
    }

    /**
     * Remembered so that listeners set before inflation can be applied once the title layout
     * exists.
     */
    private OnClickListener mTitleTextOnClickListener = null;
    private OnLongClickListener mTitleTextOnLongClickListener = null;

    /**
     * Reapply any title listeners that were set before the layout was inflated.
     */
    private void configureTitleBarButton() {
        if (mContext == null) {
            return;
        }

        View titleLayout = findViewById(R.id.vr_titlebar_title_layout);
        if (titleLayout != null) {
            // Going through the setters attaches the listener to the view and stores the same
            // value again.
            if (mTitleTextOnClickListener != null) {
                setOnTitleClickListener(mTitleTextOnClickListener);
            }
            if (mTitleTextOnLongClickListener != null) {
                setOnTitleLongClickListener(mTitleTextOnLongClickListener);
            }
        }
    }

    /**
     * The listener is stored even when the title layout is not present yet, and
     * configureTitleBarButton applies it later.
     */
    public void setOnTitleClickListener(OnClickListener onClickListener) {
        mTitleTextOnClickListener = onClickListener;
        View titleLayout = findViewById(R.id.vr_titlebar_title_layout);
        if (titleLayout != null) {
            titleLayout.setOnClickListener(mTitleTextOnClickListener);
        }
    }

    public void setOnTitleLongClickListener(OnLongClickListener onLongClickListener) {
        mTitleTextOnLongClickListener = onLongClickListener;
        View titleLayout = findViewById(R.id.vr_titlebar_title_layout);
        if (titleLayout != null) {
            titleLayout.setOnLongClickListener(mTitleTextOnLongClickListener);
        }
    }

    /**
     * Sets the title bar text.
     *
     * @param title Title to use.
     */
    public void setTitleText(String title) {
        TextView titleTxt = (TextView) findViewById(R.id.vr_titlebar_txt_title);
        if (titleTxt != null) {

            titleTxt.setText(title);

            // The width is 0 before the first layout pass, so no size change happens then;
            // onLayout calls this method again once the width is set.
            int txtViewWidth = titleTxt.getWidth() - titleTxt.getPaddingLeft() - titleTxt.getPaddingRight();
            if (title != null && txtViewWidth > 0) {
                // The text is measured with the paint's current size, so the length depends on
                // which of the two sizes is active.
                float txtLength = titleTxt.getPaint().measureText(title);

                // Uses exact float comparison, so a size is switched only when the current size
                // equals one of the two stored sizes. With hysteresis, for example at 200 px of
                // room: a title measuring 250 px at the preferred size switches to reduced, and it
                // switches back only once it measures under 100 px at the reduced size.
                if (titleTxt.getTextSize() == mPreferredTextSize && txtLength > txtViewWidth) {

                    // switch to smaller text size
                    titleTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, mReducedTextSize);

                } else if (titleTxt.getTextSize() == mReducedTextSize && txtLength < txtViewWidth / 2) {

                    // switch to larger text size
                    titleTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, mPreferredTextSize);
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Calling setTitleText here can change the text size and cause another layout pass. With
        // the default 2/3 ratio, a title that overflowed at the preferred size measures more than
        // half the width at the reduced size, so it does not switch straight back.
        super.onLayout(changed, l, t, r, b);

        // Re-evaluate the title text size now that the view width is known
        TextView titleTxt = (TextView) findViewById(R.id.vr_titlebar_txt_title);
        if (titleTxt != null) {
            setTitleText(titleTxt.getText().toString());
        }

    }

    public void setProgressBarVisibility(boolean visible) {
        // Requires the inflated layout to contain the progress bar view, since the result is used
        // without a null check.
        View progress = findViewById(R.id.vr_titlebar_progressbar);
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    /**
     * Set a Runnable to be run when the activity button or title icon is
     * clicked, before the activity menu is displayed.
     */
    public void setOnAnyTouchRunnable(Runnable runnable) {
        // Each call replaces the previous hook; passing null turns it off.
        mOnAnyTouch = runnable;
    }

}
