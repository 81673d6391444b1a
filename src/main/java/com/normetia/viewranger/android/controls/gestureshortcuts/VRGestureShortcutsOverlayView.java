/*
 * Draws a full-screen radial gesture menu while the user drags from a paired trigger view. It dims
 * the screen and paints a disk centred on the trigger. Up to three shortcut targets sit on the
 * disk edge (left, right, up), and an optional configure target sits in a top panel; the target
 * near the finger is highlighted. The trigger drives it: start() computes all geometry through
 * prepareDraw(), touchMoved() maps each finger position into this view's coordinates and sets the
 * selected flags on the shortcut profiles, getSelected() reports the last hit, and stop() hides
 * the overlay. onDraw only reads the geometry and flags those calls leave behind, and it draws a
 * tiled shade bitmap that is loaded on attach and dropped on detach.
 */
package com.normetia.viewranger.android.controls.gestureshortcuts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;

import com.normetia.util.VRBoolean;
import com.normetia.viewranger.R;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRCorners;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;

public class VRGestureShortcutsOverlayView extends View
{
	/**
	 * Links the two views both ways. Each side first drops its previous partner, so an old partner
	 * no longer points back, and then stores the new one. Either argument may be null; a null
	 * overlay leaves the trigger pointing at null.
	 */
	public static void pairViews(VRGestureShortcutsTriggerView trigger, VRGestureShortcutsOverlayView overlay)
	{
		if(trigger != null) {
			trigger.unpairFromOverlayView();
			trigger.setOverlayView(overlay);
		}
		if(overlay != null) {
			overlay.unpairFromTriggerView();
			overlay.setTriggerView(trigger);
		}

	}

	/**
	 * Paints each visible target; its selected background colour is chosen in init().
	 */
	private OneShortcutDrawer mShortcutDrawer = null;
	private int mAppColor = 0;

	/**
	 * Guards init() so colours and sizes are computed once per instance.
	 */
	private boolean initialised = false;
	
	/**
	 * Side length in pixels of each square shortcut target; it also feeds the selection radius and
	 * the bottom of the text band.
	 */
	private int mTargetsWidth = 0;
	private int mTopBorderWidth = 0;
	private int mConfigBgPadding = 0;
	private int mTextBgPadding = 0;
	private int mTextBgBorderWidth = 0;
	
	/**
	 * Extra target supplied by the trigger and placed in the top-right corner; when null, no
	 * config panel is laid out or drawn.
	 */
	private VRGestureShortcutProfile mConfigureTarget = null;

 	private VRBitmapCache mBitmapCache = new VRBitmapCache();
 	private String mFirstTimePrompt = null;
 	/**
 	 * Cleared by the first selection during a gesture and reset by each start(), so the prompt
 	 * shows until the user first reaches a target.
 	 */
 	private boolean mShowFirstTimePrompt = true;
	
	// Daymode colors
	private int mColorCircle = 0xFF111111;
	/**
	 * Night mode replaces this border, the hint text, touch hint and panel border colours in
	 * init().
	 */
	private int mColorCircleBorder = 0xFFEEEEEE;
	private int mColorCircleBorderEdge = 0xFF111111;
	private int mColorTouchHint = 0xFF10F716;
	private int mColorHintText = 0xFFEEEEEE;
	private int mColorHintTextBg = 0xA5000000;
	private int mColorBackgroundDimm = 0x42000000;
	private int mColorConfigPanelTop = 0xCC001100;
	private int mColorConfigPanelBottom = 0xCC001100;
	private int mColorConfigPanelBorder = 0xFFFFFFFF;
	private int mColorConfigPanelEdge = 0xFF222222;
	
	private VRGestureShortcutsTriggerView mTriggerView = null;
	/**
	 * onDraw returns without painting anything unless this is true.
	 */
	private boolean mShortcutsVisible = false;

	/**
	 * Reused output holders for the circle-line intersection, so touchMoved allocates nothing for
	 * the clamp.
	 */
	private Point outCircleIntersection = new Point();
	private VRBoolean outCircleIntersectionFound = new VRBoolean(false);
	/**
	 * Null after prepareDraw until the first touchMoved of the gesture, which caches the
	 * trigger-to-overlay offset.
	 */
	private Point mDraggedViewOffset = null; // drag started at this point (since we get coordinates of the view, not parent container) 
	
	/**
	 * Result of the last touchMoved, or null. It is compared against to fire haptics only on a
	 * change, its title is drawn, and it stays readable after stop().
	 */
	private VRGestureShortcutProfile mLastSelected = null;
	/**
	 * Index 0 is placed left, 1 right and 2 up; entries beyond the third keep show false and are
	 * never drawn or selected.
	 */
	private List<VRGestureShortcutProfile> mShorctuts = null;
	
	/**
	 * Maximum pointer distance from a target centre that still selects it; computed in prepareDraw
	 * from the target spacing.
	 */
	private int mShortcutSelectRadius = 0;
	
	private Paint paint = new Paint();
	private Rect myRect = new Rect();
	private Rect myConfigBgRect = new Rect();
	private Rect myConfigBorderLineRect = new Rect();
	private Point mCircleCenter = new Point();
	private RectF mCircleRect = new RectF();
	private Rect mDiskRect = new Rect();
	private Point mPointer = new Point();
	private Path mDrawPath = null;
	
	private BitmapDrawable mHolesDrawable = null;
	private Rect mShadeRectSource = new Rect();
	
	/**
	 * -1 until the first onDraw sets the stroke widths of the two circle borders.
	 */
	private int mSizeBorderInner = -1;
	private int mSizeBorderOuter = -1;
	
	private boolean initialisedDraw = false;
	private boolean initialisedHolesDrawable = false;

	/**
	 * Horizontal band between the config panel and the up target where the title or prompt may
	 * appear; empty when there is no room.
	 */
	private Rect mTextAllowedRect = new Rect();
	private Paint textPaint = null;
	private Paint shadeImagePaint = null;
	private Rect mTextRect = new Rect();
	private Rect mTextBgRect = new Rect();
	private VRCorners mTextBgCorners = new VRCorners();
	private Paint.FontMetricsInt mFontMetrics = new Paint.FontMetricsInt();
	private int mTouchHintRadius = 0;
	private Paint mTouchHintPaintWithShader = null;
	private RectF mTouchHintRect = new RectF();
	/**
	 * Opacity applied in onDraw to every paint, the circle colour and the shade drawable.
	 */
	private int alpha = 255;
	
	public VRGestureShortcutsOverlayView(Context context)
	{
		super(context);
		init();
	}
	
	/**
	 * Night mode is read only here, once, so colours chosen now stay with this instance.
	 */
	public void init()
	{
		if(initialised)
			return;

		initialised = true;

		// Transparent background, so only what onDraw paints is visible over the content below.
		setBackgroundDrawable(new ColorDrawable(0x00000000));

		boolean nightMode = VRMapDocument.getDocument().isNightMode();
		
		mAppColor = getResources().getColor(nightMode ? R.color.vr_color_night : R.color.vr_color_day);
		
		mShortcutDrawer = new OneShortcutDrawer();
		// Selected targets get black at night, otherwise the app colour darkened through
		// Draw.getDarkerColor with factor 0.75.
		mShortcutDrawer.colorBackSelected = nightMode ? 0xFF000000 : Draw.getDarkerColor(mAppColor, 0.75f);

		mTargetsWidth = Draw.dp(80f);
		mTopBorderWidth = Draw.dp(1f);
		mConfigBgPadding = Draw.dp(2f);
		mTextBgPadding = Draw.dp(5f);
		mTextBgBorderWidth = Draw.dp(1f);
		
		mFirstTimePrompt = getResources().getString(R.string.vr_gestureshortcuts_prompt_instagram);

		// At night the circle border takes the app colour, and the hint text, touch hint and panel
		// border share the night text colour.
		if(nightMode)
		{
			final int hintColor = VRApplication.getAppContext().getColor(R.color.vr_color_night_text);
			mColorCircleBorder = mAppColor;
			mColorHintText = hintColor;
			mColorTouchHint = hintColor;
			mColorConfigPanelBorder = hintColor;
		}
	}
	
	/**
	 * Target rects are only laid out in prepareDraw, so a new width moves the targets at the next
	 * start(), not on this redraw.
	 */
	public void setTargetWidth(int width)
	{
		mTargetsWidth = width;
		postInvalidate();
	}
	
	/**
	 * Requests the shade bitmap from the cache; the callback only stores the drawable, and onDraw
	 * draws it once it is non-null.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		mBitmapCache.getBitmap(getContext(),
						   	   R.drawable.tut_shade_net_day,
						   	   new VRBitmapCache.BitmapPromise()
						   	   {
						   		@Override
						   		public void gotBitmapInBackground(Bitmap bmp)
						   		{
						   			if(bmp != null)
						   			{
										mHolesDrawable = new BitmapDrawable(getResources(),
																			bmp);
						   			}
						   		}
						   	   });
	}

	/**
	 * The drawable reference is cleared before the cache recycles its bitmaps, so onDraw skips the
	 * shade instead of drawing a recycled bitmap.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		mHolesDrawable = null;
		mBitmapCache.clearAndRecycle();
	}
	
	void setTriggerView(VRGestureShortcutsTriggerView view)
	{
		mTriggerView = view;
	}

	VRGestureShortcutsTriggerView getTriggerView() {
		return mTriggerView;
	}

	/**
	 * Clears the old trigger's link only if it still points here, so a trigger already paired with
	 * another overlay keeps that pairing.
	 */
	void unpairFromTriggerView()
	{
		VRGestureShortcutsTriggerView oldTriggerView = mTriggerView;
		mTriggerView = null;
		if(oldTriggerView != null && oldTriggerView.getOverlayView() == this)
			oldTriggerView.setOverlayView(null);
	}
	
	public boolean getShortcutsVisible()
	{
		return mShortcutsVisible;
	}

	/**
	 * The prompt is re-armed even when unpaired; without a trigger there is no geometry, so the
	 * overlay stays hidden.
	 */
	void start()
	{
		mShowFirstTimePrompt = true;
		
		if(mTriggerView == null)
			return;
		
        mShortcutsVisible = true;

        prepareDraw();
        invalidate();
	}
	
	/**
	 * Geometry and selection are kept, so getSelected() still returns the target chosen when the
	 * finger lifted.
	 */
	void stop()
	{
        mShortcutsVisible = false;

        invalidate();
	}
	
	/** Called when start @ trigger, in UI thread. */
	private void prepareDraw()
	{
        if(mTriggerView == null)
            return;

		// Targets are fetched fresh on each start and all flags cleared, so only targets placed
		// below become visible and selectable.
		mConfigureTarget = mTriggerView.getConfigure();
        mShorctuts = mTriggerView.getShortcuts();
        if(mShorctuts == null)
            mShorctuts = new ArrayList<VRGestureShortcutProfile>();
        
        for(VRGestureShortcutProfile s : mShorctuts)
        {
            s.show = false;
            s.selected = false;
        }

		// The circle centre is the trigger's centre in this view's coordinates, from the
		// difference of screen locations. Example: overlay at (0,50), 60x60 trigger at (100,600)
		// gives centre (130,580).
		int[] myLocation = new int[2];
		getLocationOnScreen(myLocation);
		
		int[] viewLocation = new int[2];
		mTriggerView.getLocationOnScreen(viewLocation);

		mCircleCenter.x = viewLocation[0] - myLocation[0] + mTriggerView.getWidth() / 2;
		mCircleCenter.y = viewLocation[1] - myLocation[1] + mTriggerView.getHeight() / 2;
		
		// The radius is the smaller of 180dp and 47% of the view width. Example: width 1080 and
		// 180dp = 540px gives min(540, 507.6) = 507.
		int wantedDiskRadius = Draw.dp(180f);
		int radius = (int)Math.min(wantedDiskRadius, getWidth() / 2 * 0.94);
		mCircleRect.left = mCircleCenter.x - radius;
		mCircleRect.right = mCircleCenter.x + radius;
		mCircleRect.top = mCircleCenter.y - radius;
		mCircleRect.bottom = mCircleCenter.y + radius;
		                
        // Shortcuts (side targets at 20 degrees above the horizontal)
        myRect.set(0, 0, getWidth(), getHeight());
        // 0.349 rad is the 20 degrees named above: cos is about 0.94 and sin about 0.342, so
        // radius 507 gives lenx 476 and leny 173.
        int lenx = (int)(Math.cos(0.3490658503988659) * radius);
        int leny = (int)(Math.sin(0.3490658503988659) * radius);

        // LEFT
        {
            RectF r = null;
            if(mShorctuts.size() > 0)
            {
                VRGestureShortcutProfile shrc = mShorctuts.get(0);
                shrc.show = true;
                r = shrc.rect;
            }
            if(r != null)
            {
                // The left target is centred on the disk edge 20 degrees above horizontal; only a
                // left overflow is pushed back, and the vertical position is never clamped.
                int centerX = mCircleCenter.x - lenx;
                int centerY = mCircleCenter.y - leny;
                
                r.left = centerX - mTargetsWidth / 2;
                r.top = centerY - mTargetsWidth / 2;
                r.right = r.left + mTargetsWidth;
                r.bottom = r.top + mTargetsWidth;
    
                // If target falls out of screen view, we'll bring it back
                if(r.left < myRect.left)
                    r.offset(Math.abs(r.left - myRect.left), 0);
            }
        }

        // RIGHT
        {
            RectF r = null;
            if(mShorctuts.size() > 1)
            {
                VRGestureShortcutProfile shrc = mShorctuts.get(1);
                shrc.show = true;
                r = shrc.rect;
            }
            if(r != null)
            {
                // Mirror of the left target; only an overflow past the right edge is shifted back.
                int centerX = mCircleCenter.x + lenx;
                int centerY = mCircleCenter.y - leny;
                
                r.left = centerX - mTargetsWidth / 2;
                r.top = centerY - mTargetsWidth / 2;
                r.right = r.left + mTargetsWidth;
                r.bottom = r.top + mTargetsWidth;
    
                // If target falls out of screen view, we'll bring it back
                if(r.right > myRect.right)
                    r.offset(-Math.abs(r.right - myRect.right), 0);
            }
        }

        
        // UP
        {
            RectF r = null;
            if(mShorctuts.size() > 2)
            {
                VRGestureShortcutProfile shrc = mShorctuts.get(2);
                shrc.show = true;
                r = shrc.rect;
            }
            if(r != null)
            {
                // The up target is centred on the top of the disk; it is pushed down only when it
                // crosses the top edge.
                int centerX = mCircleCenter.x;
                int centerY = mCircleCenter.y - radius;
                
                r.left = centerX - mTargetsWidth / 2;
                r.top = centerY - mTargetsWidth / 2;
                r.right = r.left + mTargetsWidth;
                r.bottom = r.top + mTargetsWidth;
    
                // If target falls out of screen view, we'll bring it back
                if(r.top < myRect.top)
                    r.offset(0, Math.abs(r.top - myRect.top));
            }
        }
        
        // CONFIGURE
        if(mConfigureTarget != null)
        {
            // The configure square is 80% of the target width, in the top-right corner. The panel
            // spans the full width down to its bottom plus padding, and the border band is 4x the
            // border width tall, centred on the panel bottom and overhanging both sides.
            mConfigureTarget.show = true;
            mConfigureTarget.configure = true;
            
            final int width = (int)(mTargetsWidth * 0.8);
            RectF r = mConfigureTarget.rect;
            
            r.left = myRect.right - width;
            r.right = myRect.right;
            r.top = myRect.top;
            r.bottom = myRect.top + width; 

            myConfigBgRect.set(myRect.left,
            				   myRect.top,
            				   myRect.right,
            				   (int)(r.bottom+mConfigBgPadding));

            int sp = (mTopBorderWidth * 2);
            myConfigBorderLineRect.set(myConfigBgRect.left - sp,
            						   myConfigBgRect.bottom - sp,
            						   myConfigBgRect.right + sp,
            						   myConfigBgRect.bottom + sp);
        }
        else
            myConfigBgRect.setEmpty();
        
        // Text allowed rect
        {
        	// Allowed rect top is position where config panel ends + 2px
        	final int bottom = mCircleCenter.y - radius - mTargetsWidth;
        	// The band ends a full target width above the disk top, clear of the up target.
        	// Example: centre y 1500, radius 507 and width 240 give bottom 753; with a panel
        	// bottom of 198 the band is 200..753.
        	final int top = myConfigBgRect.bottom + 2;
        	
        	// When the disk reaches too high the band is empty; onDraw then skips the title, and
        	// the prompt also fails its containment test and is not drawn.
        	if(bottom <= top)
        		mTextAllowedRect.setEmpty();
        	else
        		mTextAllowedRect.set(myRect.left, top, myRect.right, bottom);
        }
        
        // Selection radius
        {
            // Find the smallest distance between consecutive shown shortcuts and use it to calculate the selection radius
            int minDistance = Integer.MAX_VALUE;
            {
                // Only consecutive shown targets in list order are compared. With fewer than two
                // shown, minDistance stays Integer.MAX_VALUE and the radius becomes very large.
                VRGestureShortcutProfile last = null;
                for(VRGestureShortcutProfile s : mShorctuts)
                {
                    if(s.show)
                    {
                        if(last != null)
                            minDistance = (int)Math.min(minDistance, MiscUtils.getDistanceOfPoints(s.rect.centerX(), s.rect.centerY(),
                                                                                                   last.rect.centerX(), last.rect.centerY()));
                        last = s;
                    }
                }
            }
            
            // Example with radius 507 and width 240: left-right centres are 952 apart and right-up
            // about 581 apart, so the radius is 120 + 581/4 = 265.
            mShortcutSelectRadius = (mTargetsWidth / 2) + minDistance / 4;
        }
        
        // Trigger
        {
            // The disk rect is square, sized by the trigger width, and centred on the circle;
            // onDraw derives the touch hint size from it.
            int diskWH = mTriggerView.getWidth();
            mDiskRect.left = mCircleCenter.x - diskWH / 2;
            mDiskRect.right = mCircleCenter.x + diskWH / 2;
            mDiskRect.top = mCircleCenter.y - diskWH / 2;
            mDiskRect.bottom = mCircleCenter.y + diskWH / 2;

            mPointer.x = mCircleCenter.x;
            mPointer.y = mCircleCenter.y;
            // The pointer starts at the centre, and the offset is cleared so the first touchMoved
            // of this gesture recomputes it.
            mDraggedViewOffset = null;
        }
	}
	
	VRGestureShortcutProfile getSelected()
	{
		return mLastSelected;
	}

    /**
     * x and y are relative to the trigger view. The pointer is shifted into overlay coordinates,
     * the configure target is tested, the pointer is clamped to the disk rim, the shortcuts are
     * tested, and the flags, haptics and prompt are updated before redrawing.
     */
    void touchMoved(View trigger, int x, int y)
    {
    	if(mDraggedViewOffset == null)
    	{
    		// TODO: could be set on gesture start, instead in every touchMoved
			int[] myLocation = new int[2];
	        getLocationOnScreen(myLocation);
	        
	        int[] tvLocation = new int[2];
	        trigger.getLocationOnScreen(tvLocation);
	        
	        mDraggedViewOffset = new Point();
	        mDraggedViewOffset.x = tvLocation[0] - myLocation[0];
	        mDraggedViewOffset.y = tvLocation[1] - myLocation[1];
    	}
    	
        mPointer.x = mDraggedViewOffset.x + x;
        mPointer.y = mDraggedViewOffset.y + y;

        // TODO: take note - if multiple shortcuts overlap, then x; y of those points.. take the CLOSEST point, distances may lie
        
                
        // Now we have to find if we are near any of the shortcuts
        boolean configureSelected = false;
        {
            if(mConfigureTarget != null)
            {
                // The configure test uses the unclamped pointer and a strict comparison, so it can
                // fire outside the disk, where the clamped pointer never goes.
                final double dist = MiscUtils.getDistanceOfPoints(mPointer.x, mPointer.y, mConfigureTarget.rect.centerX(), mConfigureTarget.rect.centerY()); 
                if(dist < mShortcutSelectRadius)
                    configureSelected = true;
                else
                    configureSelected = false;
            }
        }
            
        // Only allow selecting shortcuts when the pointer is not too far from the circle
        boolean shortcutCanBeSelected = true;
        {
			final double distFromCircle = MiscUtils.getDistanceOfPoints(mPointer.x,
																		mPointer.y,
																		mCircleCenter.x,
																		mCircleCenter.y);
			// The limit is the circle width, i.e. twice the radius, so the finger may drift up to
			// one radius beyond the rim and still select.
			shortcutCanBeSelected = distFromCircle <= mCircleRect.width();
			
        }
 
        {
            // When the pointer leaves the disk, it is moved to the rim on the line through the
            // centre, as given by Draw.getCircleLineIntersectionPoint. The hint and the shortcut
            // tests then use that rim point; if no intersection is found the pointer stays put.
            final int radiusToCheck = (int)(mCircleRect.width() / 2.0f);

            // Clamp the pointer to the circle edge if it's outside of the circle
            double distance = MiscUtils.getDistanceOfPoints(mPointer, mCircleCenter);
            if(distance > radiusToCheck)
            {
            	Draw.getCircleLineIntersectionPoint(mPointer,
            										mCircleCenter,
            										mCircleCenter,
            										radiusToCheck,
            										mPointer,
            										outCircleIntersection,
            										outCircleIntersectionFound);
                if(outCircleIntersectionFound.getValue())
                    mPointer.set(outCircleIntersection.x, outCircleIntersection.y);
            }
        }
        
        // Configure wins over shortcuts; among shortcuts the first match in list order is taken,
        // not the nearest.
        VRGestureShortcutProfile selection = null;
        
        if(configureSelected)
            selection = mConfigureTarget;
        else if(shortcutCanBeSelected)
        {
            for(VRGestureShortcutProfile s : mShorctuts)
            {
                if(s.show)
                {
                    double pointerDistance = MiscUtils.getDistanceOfPoints(mPointer.x, mPointer.y, s.rect.centerX(), s.rect.centerY());
                    if(pointerDistance <= mShortcutSelectRadius)
                    {
                        selection = s;
                        break;
                    }
                }
            }
        }
        
        // Update selection booleans
        if(mConfigureTarget != null)
            mConfigureTarget.selected = mConfigureTarget == selection;
        // Every flag is rewritten, so at most one target is marked selected after each move.
        for(VRGestureShortcutProfile s : mShorctuts)
            s.selected = s == selection;

        // Haptic feedback if selection changed
        if(selection != null && mLastSelected != selection)
        	MiscUtils.hapticFeedback(this, true);

        // Updated only after the comparison above, so haptics fire on entering a different target
        // but not on leaving all targets.
        mLastSelected = selection;
        
        if(selection != null)
        	mShowFirstTimePrompt = false;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
    	// try/finally lets super.onDraw run even on the early return when hidden.
    	try 
    {
        if(!mShortcutsVisible)
            return;  // we do not need to draw
        
        // Path and border sizes are created on the first visible draw only.
        if(!initialisedDraw)
        {
            initialisedDraw = true;

            mDrawPath = new Path();
            
            mSizeBorderInner = Draw.dp(2);
            mSizeBorderOuter = mSizeBorderInner + Draw.dp(2);
        }
        
        // Built once. The radius is 1.5x the disk width at that time, so later gestures with a
        // different trigger size keep the first radius. The gradient is centred at (radius,
        // radius) inside a rect at the origin, fading from the hint colour to transparent.
        if(mTouchHintPaintWithShader == null)
        {
        	mTouchHintPaintWithShader = new Paint();
        	mTouchHintPaintWithShader.setAntiAlias(true);
        	mTouchHintPaintWithShader.setDither(true);
        	mTouchHintPaintWithShader.setStyle(Paint.Style.FILL_AND_STROKE);
        	mTouchHintRadius = (int)(mDiskRect.width() * 1.5);
        	Shader shader = new RadialGradient(mTouchHintRadius, mTouchHintRadius,
        										mTouchHintRadius,
        										mColorTouchHint,
        										Draw.colorChageAlpha(mColorTouchHint, 0),
        										Shader.TileMode.CLAMP);
        	mTouchHintPaintWithShader.setShader(shader);
        	mTouchHintRect.set(0, 0, mTouchHintRadius*2, mTouchHintRadius*2);
        }
        
        if(textPaint == null)
        {
        	textPaint = new Paint();
        	textPaint.setAntiAlias(true);
        	textPaint.setTextSize(Draw.dpToPixelF(20f));
        	textPaint.setTypeface(Typeface.DEFAULT);
        	textPaint.setTextAlign(Paint.Align.LEFT);
        	textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
        
        if(shadeImagePaint == null)
        {
        	shadeImagePaint = new Paint();
        	shadeImagePaint.setAntiAlias(true);
        }
        
        // Reset every frame because the same paint is restyled to strokes for the borders further
        // down.
        paint.reset();
        paint.setAntiAlias(true);
        final int alpha = this.alpha;
        paint.setAlpha(alpha);
        shadeImagePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        
        // Dim everything behind
        canvas.drawColor(mColorBackgroundDimm);

        // Draw config bar only if size is positive
        if(!myConfigBgRect.isEmpty())
        {
	        // Draw config area background
	        Draw.fillRectWith(canvas,
	        				  myConfigBgRect,
	        				  VRCorners.allZero(),
	        				  mColorConfigPanelTop,
	        				  mColorConfigPanelBottom,
	        				  Draw.GradientDirection.FromTop,
	        				  0,
	        				  0,
	        				  false,
	        				  false,
	        				  null,
	        				  null,
	        				  alpha);

	           // Draw top border at this point, so it will be above all backgrounds
	        Draw.fillRectWith(canvas,
	        				  myConfigBorderLineRect, 
	        				  VRCorners.allZero(),
	        				  mColorConfigPanelBorder,
	        				  mColorConfigPanelBorder,
	        				  Draw.GradientDirection.FromTop,
	        				  mColorConfigPanelEdge,
	        				  mTopBorderWidth,
	        				  false,
	        				  false,
	        				  null,
	        				  null,
	        				  alpha);
        }

        // Saved so the later restore drops the circle clip before the borders and targets are
        // drawn.
        canvas.save();
        
        // Construct the clipping path for the circle itself
        mDrawPath.rewind();
        // One closed full-circle path serves both as the clip and for the two border strokes.
        mDrawPath.addArc(mCircleRect, 0, 360);
        mDrawPath.close();

        // Clip circle
        boolean canClipPath = true;
        // On API 11+ with hardware acceleration the clip is skipped; the circle colour and shade
        // then cover the whole view rather than just the disk.
        if(Build.VERSION.SDK_INT >= 11)
        	canClipPath = !canvas.isHardwareAccelerated();
        if(canClipPath)
        	canvas.clipPath(mDrawPath);

        // The circle colour's own alpha is replaced by the current opacity.
        canvas.drawColor(Draw.colorChageAlpha(mColorCircle, alpha));
        
        // Draw touchpoint-hint
        if(mTouchHintPaintWithShader != null)
        {
	        // Translating by the pointer minus the radius centres the origin-based gradient rect
	        // on the pointer.
	        canvas.save();
	        canvas.translate(mPointer.x - mTouchHintRadius,
	        				 mPointer.y - mTouchHintRadius);
	        canvas.drawArc(mTouchHintRect,
	        			   0,
	        			   360,
	        			   true, 
	        			   mTouchHintPaintWithShader);
	        canvas.restore();
        }
        
        // Draw shade with holes
        if(mHolesDrawable != null)
        {
        	// Tiling and tint are set once. SRC_ATOP paints the circle colour only where the
        	// bitmap has pixels, keeping its transparency pattern.
        	if(!initialisedHolesDrawable)
        	{
        		initialisedHolesDrawable = true;
        		
        		// Tune holes drawable
	    		
	    		// 1) Tile the holes image
        		mHolesDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	    		// 2) Tint it with the circle color
        		// TODO: DAYNIGHTMODE: color
	    		mHolesDrawable.setColorFilter(new PorterDuffColorFilter(mColorCircle, PorterDuff.Mode.SRC_ATOP));
        	}
        	
        	// Draw holes drawable itself
            mHolesDrawable.setBounds(myRect);
            // Bounds cover the whole view; the clip, when applied, limits the shade to the disk.
            mHolesDrawable.setAlpha(alpha);
            mHolesDrawable.draw(canvas);
        }

        // Remove the circle clip
        canvas.restore();

        // Draw outer border
        paint.setColor(mColorCircleBorderEdge);
        // The wider edge-coloured stroke goes first and the narrower border on top; both are
        // centred on the path. With 4dp and 2dp, 1dp of edge shows on each side.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mSizeBorderOuter);
        canvas.drawPath(mDrawPath, paint);
        
        // inner
        paint.setColor(mColorCircleBorder);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mSizeBorderInner);
        canvas.drawPath(mDrawPath, paint);

        // All shortcuts, above background already
        for(VRGestureShortcutProfile s : mShorctuts)
            if(s.show)
                mShortcutDrawer.draw(canvas, s);
        
        // Drawn after the shortcuts so it sits above them.
        if(mConfigureTarget != null && mConfigureTarget.show)
            mShortcutDrawer.draw(canvas, mConfigureTarget);

        // Draw the text from the selected icon
        String text = null;
        // A selected target's title needs a non-empty band; the prompt appears only when nothing
        // is selected and no selection has happened this gesture.
        VRGestureShortcutProfile selection = mLastSelected;
        
        // Only show text if there is room for it
        if(selection != null && !mTextAllowedRect.isEmpty())
        	text = selection.getTitle();
        
        // If not selected to anything, and the prompt was not closed, show prompt
        if(text == null && selection == null && mShowFirstTimePrompt)
        	text = mFirstTimePrompt;
       
        // An empty title or prompt draws nothing.
        if(text != null && text.length() > 0)
        {
        	textPaint.getTextBounds(text, 0, text.length(), mTextRect);
        	// The bounds' left bearing is kept and added back at drawText, so glyphs land where
        	// the measured box says.
        	int textOffsetX = mTextRect.left;
        	
        	// Text rect
        	textPaint.getFontMetricsInt(mFontMetrics);
        	// The height comes from the font metrics (ascent to descent plus leading) plus 2px, so
        	// it is the same for every string.
        	final int textHeight = (mFontMetrics.descent - mFontMetrics.ascent) + mFontMetrics.leading + 2;
        	
        	final int w = mTextRect.width() + 1;	// (for shaky roundings) add 1
        	final int h = textHeight;
        	
        	// Centred in the band, with the left edge held at least two paddings in so the rounded
        	// background's left cap has room.
        	int l = mTextAllowedRect.centerX() - w/2;
        	final int t = mTextAllowedRect.centerY() - h/2;
        	
        	final int minL = mTextAllowedRect.left + mTextBgPadding*2;
        	if(l < minL)
        		l = minL;
        	
        	mTextRect.set(l,
        				  t,
        				  l + w,
        				  t + h);
        	
        	// Text that does not fit entirely inside the band is not drawn at all.
        	if(mTextAllowedRect.contains(mTextRect))
        	{
	        	// Text bg
	        	getRoundRectThatContainsTextRect(mTextRect, mTextBgRect, mTextBgPadding);
	        	// A corner radius of half the height turns the background into a pill shape.
	        	mTextBgCorners.setAll(mTextBgRect.height() / 2);
	        	
	        	final int color = mColorHintTextBg;
	        	Draw.fillRectWith(canvas,
	        					  mTextBgRect,
	        					  mTextBgCorners,
	        					  color, color,
	        					  Draw.GradientDirection.FromTop,
	        					  color,
	        					  mTextBgBorderWidth,
	        					  false,
	        					  false,
	        					  null,
	        					  null);
	        	
	        	textPaint.setColor(mColorHintText);
	        	// Baseline = centre minus half of (descent + ascent); ascent is negative, so the
	        	// line box is centred vertically on the rect.
	        	int yPos = (int)(mTextRect.centerY() - ((textPaint.descent() + textPaint.ascent()) / 2.0f)) ;
	        	canvas.drawText(text, mTextRect.left + textOffsetX, yPos, textPaint);
        	}
        }

    }
    finally
    {
        super.onDraw(canvas);
    }
    }
    
    /** Computes a rect with round ends (radius = half height) that contains the padded text rect. */
    private void getRoundRectThatContainsTextRect(Rect textR,
    											  Rect out,
    											  int padding)
    {
    	// Example: a 40px-high text rect with padding 15 gives h 70 and radius 35. The result
    	// grows 50px on each side horizontally and 15px vertically, so each end cap is a
    	// semicircle clear of the text.
    	final int h = textR.height() + padding*2;
    	final int radius = h/2;
    	
    	out.set(textR.left - padding - radius,
    			textR.top - padding,
    			textR.right + padding + radius,
    			textR.bottom + padding);
    }
}
