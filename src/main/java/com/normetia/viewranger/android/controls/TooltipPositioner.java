package com.normetia.viewranger.android.controls;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Places tooltip content beside an anchor rectangle inside a screen plane. Returned points are the
 * content's top-left corner.
 */
public class TooltipPositioner {
	/**
	 * Tooltip is positioned on the sides of the anchor in the given order.
	 * If it does not fit it's moved sideway untill it fits inside the screen area.
	 * At least directly to the edge if it does not fit as a whole.
	 * If no side fits, the anchor is empty or no order is given, it's centered on the plane.
	 * Returns null if the plane, content size or anchor is missing.
	 * @param screenPlane
	 * @param contentSize
	 * @param anchoredTo
	 * @param positionInOrderOf
	 */
	public static RPoint positionContentOnAnchor(Rect screenPlane,Size contentSize, AnchorRect anchoredTo,List<Side> positionInOrderOf)
	{
		PositionArgs a=new PositionArgs(screenPlane,contentSize,anchoredTo);
		
		if(screenPlane==null || contentSize==null || anchoredTo==null)
			return null;
		
		// Only the shared EMPTY_ANCHOR instance counts as empty. An AnchorRect built with zero
		// size still goes through side fitting.
		if(!anchoredTo.isEmpty())
		{
			// A null order skips side fitting and falls through to centering. So does an order
			// where every side returns null.
			if(positionInOrderOf!=null)
			{
				for (Side side : positionInOrderOf) {
					// The first side that returns a point wins, so list order is the preference.
					RPoint rPoint = side.positionContent(a);
					if(rPoint!=null)
						return rPoint;
				}
			}
		}
		
		//position by center
		RPoint res=new RPoint(
				(a.plane.left+a.plane.width()/2)-a.contentSize.w/2,
				(a.plane.top+a.plane.height()/2)-a.contentSize.h/2);
		// Lets callers tell a centered fallback from an anchored placement.
		res.falledBackToCenter=true;
		
		//still ensure visibility by getting left+top visable
		if(res.x < screenPlane.left || res.y<screenPlane.top)
		{
			// When the centered point starts left of or above the plane, as with content larger
			// than the plane, both coordinates are set to 0 together.
			res.y=0;
			res.x=0;
		}
		return res;
	}
	
	
	
	/**
	 * Builds a side order from where the anchor sits, then delegates. The checks run top, bottom,
	 * left, right, and the first match decides. The side facing the nearby edge is tried last.
	 */
	public static RPoint positionContentOnAnchor(Rect screenPlane,Size contentSize, AnchorRect anchoredTo)
	{
		//default ordering
		List<Side> orderTofit=new ArrayList<Side>();
				
		//distance as size of screen to specific direction (left vs right, top vs bottom) 
		{
			// Fractions of the plane height and width. For a plane 1000 high starting at 0, "top"
			// means the anchor's bottom edge is above y=200, and "bottom" means its top edge is
			// below y=800.
			float minTopBTmDistance=0.20f;
			float minLeftRightDistanc=0.14f;
			
			//top
			if(anchoredTo.y+anchoredTo.height<screenPlane.top+(minTopBTmDistance*screenPlane.height()))
			{
				orderTofit.add(BottomOfAnchor.instance);
				orderTofit.add(RightOfAnchor.instance);
				orderTofit.add(LeftOfAnchor.instance);
				orderTofit.add(TopOfAnchor.instance);
			} 
			//bottom
			else if(anchoredTo.y>screenPlane.bottom-(minTopBTmDistance*screenPlane.height()))
			{
				orderTofit.add(TopOfAnchor.instance);
				orderTofit.add(RightOfAnchor.instance);
				orderTofit.add(LeftOfAnchor.instance);
				orderTofit.add(BottomOfAnchor.instance);
			}
			//left
			else if(anchoredTo.x+anchoredTo.width<screenPlane.left+(minLeftRightDistanc*screenPlane.width()))
			{
				orderTofit.add(RightOfAnchor.instance);
				orderTofit.add(TopOfAnchor.instance);
				orderTofit.add(BottomOfAnchor.instance);
				orderTofit.add(LeftOfAnchor.instance);
			}
			//right
			else if(anchoredTo.x>screenPlane.right-(minLeftRightDistanc*screenPlane.width()))
			{
				orderTofit.add(LeftOfAnchor.instance);
				orderTofit.add(TopOfAnchor.instance);
				orderTofit.add(BottomOfAnchor.instance);
				orderTofit.add(RightOfAnchor.instance);
			}
			//anywhere
			else
			{
				orderTofit.add(BottomOfAnchor.instance);
				orderTofit.add(TopOfAnchor.instance);
				orderTofit.add(RightOfAnchor.instance);
				orderTofit.add(LeftOfAnchor.instance);
			}
		}	
		
		return positionContentOnAnchor(screenPlane, contentSize, anchoredTo,orderTofit);
	}
	
	public static class Size
	{
		public int w=0,h=0;

		public Size(int w,int h)
		{	this.w=w;this.h=h;
		}
		
	}
	
	public static class AnchorRect //position objects around this rect
	{
		public int x=0,y=0,width=0,height=0;
		public static final AnchorRect EMPTY_ANCHOR=new AnchorRect();
		
		
		public AnchorRect(Rect r)
		{
			this.x=r.left;
			this.y=r.top;
			width=r.width();
			height=r.height();
		}	
		public AnchorRect(){}
		public AnchorRect(int x, int y, int width, int height)
		{
			this.x=x;
			this.y=y;
			this.width=width;
			this.height=height;
		}
		
		/**
		 * Identity check only, not a size check.
		 */
		boolean isEmpty() {
			return this==EMPTY_ANCHOR;
		}
		
		public Point getMidTop()
		{
			return new Point(x+width/2,y);
		}
		public Point getMidRight()
		{
			return new Point(x+width,y+height/2);
		}
		public Point getMidBottom()
		{
			return new Point(x+width/2,y+height);
		}
		public Point getMidLeft()
		{
			return new Point(x,y+height/2);
		}
	}
	
	private static class PositionArgs
	{
		public Rect plane; 
		public Size contentSize;
		public AnchorRect anchor;
		public PositionArgs(Rect plane,Size contentSize,AnchorRect anchor)
		{
			this.plane=plane;
			this.contentSize=contentSize;
			this.anchor=anchor;
		}
		
	}
	
	public static class RPoint extends Point
	{ 
		boolean falledBackToCenter=false;  
		
		public RPoint(int x,int y)
		{
			super(x,y);
		}
	}
	
	protected static abstract class Side
	{
		private Side() {}
		
		public abstract RPoint positionContent(PositionArgs a);
	}
	
	public static class RightOfAnchor extends Side
	{

		public static final RightOfAnchor instance=new RightOfAnchor();
		
		/**
		 * Needs plane.right minus the anchor's right edge to be at least the content width, else
		 * null. Vertically it centers on the anchor's mid-right point when that stays strictly
		 * inside the plane. Otherwise it sits flush with the top or bottom edge, picked by the
		 * half of the plane the anchor's middle is in.
		 */
		@Override
		public RPoint positionContent(PositionArgs a) 
		{
			Point pAnchor=a.anchor.getMidRight();
	    	int availWidth=a.plane.right-pAnchor.x;
	    	if(availWidth<a.contentSize.w)
	    		return null; //too wide for this position
	    	
	    	int x=pAnchor.x;
    		//vertical middle 
	    	if(pAnchor.y-a.contentSize.h/2>a.plane.top 
	    			&& pAnchor.y+a.contentSize.h/2<a.plane.bottom)
	    		return new RPoint(x,pAnchor.y-a.contentSize.h/2);
	    	
			//top
    		if(onTopHalfOfPlane(pAnchor.y, a.plane))
    			return new RPoint(x,a.plane.top);
			
			//bottom
			return new RPoint(x,a.plane.bottom-a.contentSize.h);
		}
		
	}
	
	/**
	 * Uses integer halving. For plane left 0 and width 1081 the split is at 540.
	 */
	static boolean onLeftHalfOfPlane(int screenX,Rect plane)
	{
		return screenX<plane.left+plane.width()/2;
	}
	static boolean onTopHalfOfPlane(int screenY,Rect plane)
	{
		return screenY<plane.top+plane.height()/2;
	}
	
	public static class LeftOfAnchor extends Side
	{

		public static final LeftOfAnchor instance=new LeftOfAnchor();
		
		/**
		 * Mirror of RightOfAnchor. The content's right edge touches the anchor's left edge, so x
		 * is the anchor's left minus the content width.
		 */
		@Override
		public RPoint positionContent(PositionArgs a) 
		{
			Point pAnchor=a.anchor.getMidLeft();
	    	int availWidth=pAnchor.x-a.plane.left;
	    	if(availWidth<a.contentSize.w)
	    		return null; //too wide for this position
	    	
	    	int x=pAnchor.x-a.contentSize.w;
    		//vertical middle 
	    	if(pAnchor.y-a.contentSize.h/2>a.plane.top 
	    			&& pAnchor.y+a.contentSize.h/2<a.plane.bottom)
	    		return new RPoint(x,pAnchor.y-a.contentSize.h/2);
	    	
			//top
    		if(onTopHalfOfPlane(pAnchor.y, a.plane))
    			return new RPoint(x,a.plane.top);
			
			//bottom
			return new RPoint(x,a.plane.bottom-a.contentSize.h);
		}
		
	}
	public static final class BottomOfAnchor extends Side
	{

		public  static final BottomOfAnchor instance=new BottomOfAnchor();
		
		/**
		 * Needs plane.bottom minus the anchor's bottom edge to be at least the content height.
		 * Horizontal centering uses strict bounds, so content exactly touching a plane edge is
		 * pushed flush to the left or right edge instead.
		 */
		@Override
		public RPoint positionContent(PositionArgs a)
		{
			Point pAnchor=a.anchor.getMidBottom();
	    	int availHeight=a.plane.bottom-pAnchor.y;
	    	if(availHeight<a.contentSize.h)
	    		return null; //too high for this position
	    	
			//anchor above, bubble below anchor
	    	int y=pAnchor.y;
    		//horizontal middle 
	    	if(pAnchor.x-a.contentSize.w/2>a.plane.left 
	    			&& pAnchor.x+a.contentSize.w/2<a.plane.right)
	    		return new RPoint(pAnchor.x-a.contentSize.w/2,y);
	    	
			//left
    		if(onLeftHalfOfPlane(pAnchor.x, a.plane))
    			return new RPoint(a.plane.left,y);
			
			//right
			return new RPoint(a.plane.right-a.contentSize.w,y);
		}
		
	}
	
	public static class TopOfAnchor extends Side
	{

		public static final TopOfAnchor instance=new TopOfAnchor();
		
		/**
		 * Mirror of BottomOfAnchor. The content's bottom edge touches the anchor's top edge.
		 */
		@Override
		public RPoint positionContent(PositionArgs a) 
		{
			Point pAnchor=a.anchor.getMidTop();
	    	int availHeight=pAnchor.y-a.plane.top;
	    	if(availHeight<a.contentSize.h)
	    		return null; //too high for this position
	    	
	    	int y=pAnchor.y-a.contentSize.h;
    		//horizontal middle 
	    	if(pAnchor.x-a.contentSize.w/2>a.plane.left 
	    			&& pAnchor.x+a.contentSize.w/2<a.plane.right)
	    		return new RPoint(pAnchor.x-a.contentSize.w/2,y);
	    	
			//left
    		if(onLeftHalfOfPlane(pAnchor.x, a.plane))
    			return new RPoint(a.plane.left,y);
			
			//right
			return new RPoint(a.plane.right-a.contentSize.w,y);
		}
		
	}
	
}
