/*
 * Wraps a content view in a bordered panel and draws two circles in its own padding that lead from
 * the panel toward an anchor rectangle given in screen coordinates. The constructor nests the
 * content in an inner frame inside a decorated outer frame, whose background holds the corners,
 * colours and border width. The wrapper's own padding is sized from the bubble settings so the
 * circles have room outside the panel. On the first draw, the Background drawable picks the far
 * circle's centre on this view's edge nearest the anchor, then the middle circle's centre halfway
 * to the panel. Both positions are cached after that, so they reflect the layout and screen
 * position at that first draw.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

public class BalloonWrapper extends FrameLayout {

	/**
	 * Replaced by the constructor argument; the Background drawable reads it in screen coordinates
	 * and draws no circles when it is empty.
	 */
	private TooltipPositioner.AnchorRect mAnchorScreenCoord=new TooltipPositioner.AnchorRect();

	private DecoratedFramelayout mOuterPanel;
	private FrameLayout mInnerPanel;

	public final VRBackground.Colors stylePinColors=new VRBackground.Colors(); 
	public int stylePinNearAlpha=255;
	public int stylePinFarAlpha=255;
	public int stylePinOuterBorderWidth=0;
	public int stylePinInnerBorderWidth=0;

	private int mBubbleMiddleDiameter=0;
	private int mBubbleFarDiameter=0;
	private int mBubbleSpace=0;

	public Runnable onAttachedRunOnce=null;


	public BalloonWrapper(View contentView, TooltipPositioner.AnchorRect anchorScreenLoc) {
		super(contentView.getContext());
		this.setClipChildren(false);
		
		mAnchorScreenCoord=anchorScreenLoc;
		
		mOuterPanel=new DecoratedFramelayout(getContext());
		mOuterPanel.setClipChildren(false);
		addView(mOuterPanel, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		
		mInnerPanel=new FrameLayout(getContext());
		mInnerPanel.setClipChildren(false);
		// Setting a listener, even an empty one, makes the inner panel clickable, so touches on
		// the content area are taken by it rather than passing to views behind.
		mInnerPanel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
			}
		});
		mOuterPanel.addView(mInnerPanel, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		mInnerPanel.addView(contentView, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		
		int darkColor=0xff494239;
		int lightColor=0xfffafafa;

		// The outer value becomes the background border width, and the outer panel's padding is
		// the sum, 2dp + 4dp = 6dp on each side.
		setBordersWidth(Draw.dpToPixel(getResources(),(float)2.0), Draw.dpToPixel(getResources(),(float)4.0) );
		setOuterBorderColor( darkColor );
		setInnerBorderColor( lightColor );

		this.stylePinColors.topColor=darkColor;
		this.stylePinColors.btmColor=Draw.getDarkerColor( this.stylePinColors.topColor, .3f);
		this.stylePinColors.borderColor=lightColor;
		this.stylePinOuterBorderWidth=Draw.dpToPixel(getResources(),1);
		this.stylePinInnerBorderWidth=Draw.dpToPixel(getResources(),2);
		
		styleSetCorners(Draw.getDefaultTextSize(getContext())/3);
		// The wrapper padding is the sum of all three values, 24 + 14 + 8 = 46dp on every side.
		setBubbleSize(Draw.dpToPixel(getResources(),24), Draw.dpToPixel(getResources(),14), Draw.dpToPixel(getResources(),8));
		
		setBackgroundDrawable(new Background());
	}
	
	
	public TooltipPositioner.AnchorRect getAnchorScreenCoords() {
		return mAnchorScreenCoord;
	}



	public void styleSetCorners(int radiusPixels) {
		//Set the new radius
		mOuterPanel.bg().getCorners().setAll(radiusPixels);
	}

	/**
	 * Uses only the bottom-left radius, since styleSetCorners sets all four corners to one value;
	 * a 12px radius gives 10.
	 */
	public int getRadiusForContent() {
		return (int) (mOuterPanel.bg().getCorners().btmL*.85);
	}

	public void setOuterBorderColor(int c) {
		mOuterPanel.bg().colorsNormal().borderColor=c;
	}
	public int getOuterBorderColor(){
		return mOuterPanel.bg().colorsNormal().borderColor;
	}


	/**
	 * The inner border colour is stored as both gradient colours of the outer panel's background;
	 * the circles read topColor back for their inner ring.
	 */
	public void setInnerBorderColor(int c) {
		VRBackground.Colors clrs=mOuterPanel.bg().colorsNormal();
		mOuterPanel.bg().colorsNormal().btmColor=c;
		clrs.topColor=c;
	}
	public int getInnerBorderColor(){
		return mOuterPanel.bg().colorsNormal().btmColor;
	}


	/**
	 * getInnerBorderWidth recovers the second value as padding minus border width, e.g. padding 6
	 * minus 2 gives 4; it relies on padding having been set only here.
	 */
	public void setBordersWidth(int wIfOuterCorner,int wIfInnerCorner) {
		mOuterPanel.bg().borderWidth=wIfOuterCorner;
		int padd=wIfOuterCorner+wIfInnerCorner;
		mOuterPanel.setPadding( padd,padd,padd,padd);
	}
	public int getOuterBorderWidth() {
		return mOuterPanel.bg().borderWidth;
	}

	public int getInnerBorderWidth() {
		return mOuterPanel.getPaddingBottom()-getOuterBorderWidth();
	}


	public void setBubbleSize(int diameterNear, int diameterFar, int space) {
		mBubbleMiddleDiameter=diameterNear;
		mBubbleFarDiameter=diameterFar;
		mBubbleSpace=space;
		int padd=getNeededPadding();
		setPadding(padd, padd, padd, padd);
		postInvalidate();
	}

	public int getBubbleDiameterMiddle() {
		return mBubbleMiddleDiameter;
	}
	public int getBubbleDiameterFar() {
		return mBubbleFarDiameter;
	}


	private int getNeededPadding() {
		return mBubbleMiddleDiameter+mBubbleFarDiameter+mBubbleSpace;
	}

	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The field is cleared before the action runs, so each assigned action runs at most once,
		// even if it triggers another attach.
		Runnable r=onAttachedRunOnce;
		onAttachedRunOnce=null;
		if(r!=null) r.run();
	}


	/**
	 * Keeps the candidate point closest to a reference point; distance holds the squared distance,
	 * and Double.MAX_VALUE marks that nothing has been recorded yet.
	 */
	private static class PointAndDist {
		public final Point point=new Point();
		private double distance=Double.MAX_VALUE;

		public boolean hasBeenSet(){
			return distance!=Double.MAX_VALUE;
		}
		public void setPointIfDistanceLess(Point p, Point distFrom) {
			setPointIfDistanceLess(p.x,p.y,distFrom);
		}
		public void setPointIfDistanceLess(int x, int y, Point distFrom) {
			if(distFrom!=null)
			{
				// Squared distance is enough because values are only compared, never reported.
				double dist=Math.pow(distFrom.x-x, 2)+ Math.pow(distFrom.y-y, 2);	
				// On an exact tie sharing x or y with the stored point, the stored point moves to
				// the midpoint, e.g. ties at (10,5) and (20,5) leave (15,5).
				if(dist<distance) {
					point.x=x;
					point.y=y;
					distance=dist;
				}
				else if(dist==distance){
					//Special cases for rects with 0 area, to point at the center of them
					if(point.x==x) point.y=(point.y+y)/2;
					else if(point.y==y) point.x=(point.x+x)/2;
				}
			}
		}
	}

	/**
	 * Returns whichever of the anchor's four edge midpoints lies closest to this view's centre in
	 * screen coordinates; an empty anchor gives (0,0).
	 */
	private Point closestMidEdgePointToMyCenter(int myScrLeft, int myScrTop,TooltipPositioner.AnchorRect rect) {
		if(rect.isEmpty()) return new Point();
		Point myCenter=new Point(myScrLeft+this.getWidth()/2,myScrTop+this.getHeight()/2);
		PointAndDist res=new PointAndDist();
		res.setPointIfDistanceLess( rect.getMidTop(), myCenter);
		res.setPointIfDistanceLess( rect.getMidRight(), myCenter);
		res.setPointIfDistanceLess( rect.getMidBottom(), myCenter);
		res.setPointIfDistanceLess( rect.getMidLeft(), myCenter);
		return res.point;
	}

	//Calculate where the bubble center is, to point at the avg point avaible
	private PointAndDist mFarBubbleCenter=new PointAndDist(); //Will have point be relative to our location
	/**
	 * Filled once in draw as the midpoint between the far circle centre and the panel edge point.
	 */
	private Point mMiddleBubbleCenter=new Point();
	/**
	 * Samples candidate far-circle centres along a frame inset by the far radius on all four sides
	 * and keeps the one nearest the anchor's midpoint. The step is 1.5% of the smaller side, at
	 * least 1px: a 400x200 view steps by 3px. The do-while loops take at least one sample per edge
	 * even when the view is narrower than the circle.
	 */
	private void calculateBubbleCenter() 
	{
		int[] myLocInScreen= new int[2];
		this.getLocationOnScreen(myLocInScreen);
		int myScrX=myLocInScreen[0];
		int myScrY=myLocInScreen[1];
		Point distFrom=closestMidEdgePointToMyCenter(myScrX,myScrY,mAnchorScreenCoord); 
		
		int w=this.getWidth();
		int h=this.getHeight();
		int rad=(int) (mBubbleFarDiameter*.5);
		int step=(int) (Math.min(w, h)*.015);
		if(step<1) step=1;
		int x=rad; do {
			mFarBubbleCenter.setPointIfDistanceLess(myScrX+x, myScrY+rad, distFrom);	//Top edge
			mFarBubbleCenter.setPointIfDistanceLess(myScrX+x, myScrY+h-rad, distFrom);	//Bottom edge
			x+=step;
		} while (x<=w-rad);
		int y=rad; do {
			mFarBubbleCenter.setPointIfDistanceLess(myScrX+rad, myScrY+y, distFrom);	//Left edge
			mFarBubbleCenter.setPointIfDistanceLess(myScrX+w-rad, myScrY+y, distFrom);	//Right edge
			y+=step;
		} while (y<=h-rad);
		// Converts the chosen screen point to view-local coordinates, which the canvas in draw
		// uses.
		mFarBubbleCenter.point.x-=myScrX;
		mFarBubbleCenter.point.y-=myScrY;
	}


	/**
	 * bg() creates the VRBackground on first call and installs it as this frame's background, so
	 * every style setter shares one instance.
	 */
	private class DecoratedFramelayout extends FrameLayout {
		private VRBackground	mBackGround=null;
		public DecoratedFramelayout(Context context){
			super(context);
		}
		public VRBackground bg() {
			if(mBackGround==null){
				mBackGround=new VRBackground(this);
				setBackgroundDrawable(mBackGround);
			}
			return mBackGround;
		}
	}

	private Rect mRectBox=new Rect();
	private Point mBubbleLineTo=null;
	/**
	 * Walks every integer pixel along the rectangle's four edges, so the cost grows with its
	 * perimeter; ties on a shared row or column move the result to their midpoint.
	 */
	private Point nearestPointOnRectFrom(Rect r, Point from) {
		PointAndDist res=new PointAndDist();
		int w=r.width();
		int h=r.height();
		int x=r.left; do {
			res.setPointIfDistanceLess(x,r.top, from);
			res.setPointIfDistanceLess(x,r.bottom, from);
		} while(++x<=r.left+w);
		int y=r.top; do {
			res.setPointIfDistanceLess(r.left,y, from);
			res.setPointIfDistanceLess(r.right,y, from);
		} while(++y<=r.top+h);
		return res.point;
	}

	
	private class Background extends Drawable {

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}
		
		
		@Override
		public int getOpacity() {
			return 0;
		}

		@Override
		public void draw(Canvas canvas) {
			try {
				// hasBeenSet stays false until a sample is stored, so the far centre is computed
				// on the first draw and reused afterwards.
				if(!mFarBubbleCenter.hasBeenSet()) {
					calculateBubbleCenter();
				}
				
				int padd=getNeededPadding();
				Rect r=mRectBox;
				mRectBox.top=padd;
				r.left=padd;
				mRectBox.right=getWidth()-padd;
				mRectBox.bottom=getHeight()-padd;
				
				// The target point is taken from the outer panel's bounds inset by its border
				// width, padding and one pixel, so it lies inside the border; the middle circle is
				// centred halfway between it and the far circle.
				if(mBubbleLineTo==null) 
				{
					Rect rr=new Rect( mOuterPanel.getLeft(), mOuterPanel.getTop(),
							mOuterPanel.getRight(),mOuterPanel.getBottom());
					int padding=mOuterPanel.bg().borderWidth+mOuterPanel.getPaddingLeft()+1;
					rr.left+=padding;
					rr.right-=padding;
					rr.top+=padding;
					rr.bottom-=padding;
					mBubbleLineTo=nearestPointOnRectFrom(rr,mFarBubbleCenter.point);
					mMiddleBubbleCenter.x=(mBubbleLineTo.x+mFarBubbleCenter.point.x)/2;
					mMiddleBubbleCenter.y=(mBubbleLineTo.y+mFarBubbleCenter.point.y)/2;
				}
				// The middle circle is drawn before the far one, so the far circle paints over it
				// where they overlap.
				if(!mAnchorScreenCoord.isEmpty()) {
					Draw.fillTwoBordersCircleWith(canvas, mMiddleBubbleCenter, mBubbleMiddleDiameter/2, 
							stylePinColors.topColor, stylePinColors.btmColor, Draw.GradientDirection.FromBtmL_to_TopR, 
							mOuterPanel.bg().colorsNormal().borderColor, stylePinOuterBorderWidth,
							mOuterPanel.bg().colorsNormal().topColor, stylePinInnerBorderWidth, stylePinNearAlpha); 
					Draw.fillTwoBordersCircleWith(canvas, mFarBubbleCenter.point, mBubbleFarDiameter/2, 
							stylePinColors.topColor, stylePinColors.btmColor, Draw.GradientDirection.FromBtmL_to_TopR, 
							mOuterPanel.bg().colorsNormal().borderColor, stylePinOuterBorderWidth,
							mOuterPanel.bg().colorsNormal().topColor, stylePinInnerBorderWidth, stylePinFarAlpha); 
				}
			} catch (Exception e) {
			}
		}

	};
	

	public void animateNowIfShould() {
	}
	private void animateContentsFlip() {
		//Animates flipping the content
		Flip3dAnimation an=new Flip3dAnimation(400, 470, 0, mOuterPanel.getWidth()/2,  mOuterPanel.getHeight()/2);
		an.setAxis(0);
		mOuterPanel.startAnimation(an);
	}

}
