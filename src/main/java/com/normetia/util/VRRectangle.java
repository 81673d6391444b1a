package com.normetia.util;

import com.normetia.viewranger.VRIntegerPoint;

/**
 * 
 * Very simple rectangle class, int based
 *
 */

public class VRRectangle
{	
	/**
	 * These three points are reused by getBottomRight, getTopLeft and getCenterPoint. Each call
	 * refills and returns the same instance, so a caller that keeps one must copy it before
	 * calling again.
	 */
	private VRIntegerPoint bottomRight = new VRIntegerPoint();
	private VRIntegerPoint topLeft = new VRIntegerPoint();
	private VRIntegerPoint centrePoint = new VRIntegerPoint();
	
	/**
	 * The edges are public and may be set in any order. Nothing here keeps left <= right or top <=
	 * bottom until normalizeRect is called.
	 */
	public int left;
	public	int top;
	public	int right;
	public int bottom;
	
	public VRRectangle( int left, int top, int right, int bottom )
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;			
	}

	// construct rect from centre point
	public VRRectangle(VRIntegerPoint centre_in, int width, int height ) {
		// Integer halving puts the odd pixel on the right and bottom: centre x 10 with width 5
		// gives left 8 and right 13.
		left = centre_in.x - width/2;
		top = centre_in.y - height/2;
		bottom = top+height;
		right = left+width;
	}
	
	public VRRectangle()
	{
		this( 0, 0, 0, 0 );
	}

	public VRRectangle( VRIntegerPoint top_left,  VRIntegerPoint bottom_right )
	{
		this( top_left.x, top_left.y, bottom_right.x, bottom_right.y );			
	}
	
	public VRRectangle( VRRectangle r )
	{
		this( r.left, r.top, r.right, r.bottom );		
	}

	public int width()
	{
		// The absolute value gives the correct size even when the rect is not normalized.
		int res = right - left;
		if( res < 0 )
			res = -res;
		return res;		
	}
	
	
	public int height()
	{
		int res = bottom - top;
		if( res < 0 )
			res = -res;
		return res;
	}

	/**
	 * @Function:		isRectZero
	 * @Description:	Checks whether all of the rectangle values are zero.
	 * @Input:			-
	 * @Output:			True if it is, false otherwise.
	 */
	public boolean isRectZero( )
	{
		return ( bottom == 0  && top == 0 && right == 0 && left == 0 );
	}
	
	/**
	 * @Function:		intersects
	 * @Description:	Checks whether the given rectangle intersects with this rectangle.
	 * @Input:			r2 - The rectangle to test intersection with.
	 * @Output:			-
	 */
	public boolean intersects( VRRectangle r2 )
	{
		// Edges are inclusive, so rects that only share a border count as intersecting. A null
		// argument returns false.
		return r2 != null  && left <= r2.right && r2.left <= right && top <= r2.bottom && r2.top <= bottom;
	}
	
	/**
	 * @Function:		SetRect
	 * @Description:	Sets all of the rectangle values.
	 * @Input:			-
	 * @Output:			-
	 */
	public void setRect( int left, int bottom, int right, int top )
	{
		// The parameter order is left, bottom, right, top, which is not the constructor's left,
		// top, right, bottom.
		this.left = left;
		this.bottom = bottom;
		this.right = right; 
		this.top = top;	
	}
	
	/**
	 * @Function:		SetRect
	 * @Description:	Sets all of the rectangle values.
	 * @Input:			-
	 * @Output:			-
	 */
	public void setRect( VRIntegerPoint top_left,  VRIntegerPoint bottom_right )
	{
		// argument order is left, bottom, right, top
		setRect( top_left.x, bottom_right.y, bottom_right.x, top_left.y );	
	}
	
	/**
	 * @Function:		SetRect
	 * @Description:	Sets all the of the rectangle values.
	 * @Input:			src_r - The rectangle to use as a source for the rectangle.
	 * @Output:			-
	 */
	public void setRect( VRRectangle src_r)
	{
		left 	= src_r.left;
		bottom 	= src_r.bottom;
		right	= src_r.right; 
		top 	= src_r.top;	
	}
	
		
	/**
	 * @Function:		SetToUnionRect
	 * @Description:	Sets this rectangle to contain the the maximum rectangle containing both this rectangle and the given rectangle.
	 * @Input:			r2 - The rectangle to create a maximum rectangle with.
	 * @Output:			-
	 */
	public void setToUnionRect( VRRectangle r2 )
	{
		// Each edge is read only from the same edge of both rects, so r2 may be this. An all-zero
		// rect is not skipped, so the union with it also covers (0,0).
		left 	= Math.min( left, r2.left );
		top 	= Math.min( top, r2.top );
		right 	= Math.max( right, r2.right );
		bottom 	= Math.max( bottom, r2.bottom );	
	}
	
	
	/**
	 * @Function:		SetToIntersectRect
	 * @Description:	Sets this rectangle to the intersection of two rectangles, if they intersect.
	 * @Input:			r1, r2 - The rectangles to check for intersection.
	 * @Output:			True if they do, false otherwise.
	 */	
	public boolean setToIntersectRect( VRRectangle r1, VRRectangle r2 )
	{
		boolean intersect = false;
		// This rect is left unchanged when there is no overlap. Touching edges still succeed and
		// give a zero-width or zero-height result. Each edge is read only from the same edge of r1
		// and r2, so this may be passed as either.
		if( r1.left <= r2.right && r2.left <= r1.right
			&& r1.top <= r2.bottom && r2.top <= r1.bottom)
		{
			left 	= Math.max( r1.left, r2.left );
			top 	= Math.max( r1.top, r2.top );
			right 	= Math.min( r1.right, r2.right );
			bottom 	= Math.min( r1.bottom, r2.bottom );
			intersect = true;
		}
		return intersect;
	}
	
	/**
	 * @Function:		GetTopLeft
	 * @Description:	Retrieves this rectangle top-left point.
	 * @Input:			-
	 * @Output:			The top left point of this rectangle.
	 */	
	public VRIntegerPoint	getTopLeft( )
	{
		topLeft.set( this.left, this.top );
		return topLeft;
	}
	
	/**
	 * @Function:		GetBottomRight
	 * @Description:	Retrieves this rectangle bottom-right point.
	 * @Input:			-
	 * @Output:			The bottom right point of this rectangle.
	 */	
	public VRIntegerPoint	getBottomRight( )
	{
		bottomRight.set( right, bottom );
		return bottomRight;
	}
	
	/**
	 * @Function:		GetCenterPoint
	 * @Description:	Retrieve the center point of this rectangle.
	 * @Input:			-
	 * @Output:			The center point of this rectangle.
	 */	
	public VRIntegerPoint getCenterPoint( )
	{
		
		// Halving each edge on its own avoids forming left+right, which can overflow int. The
		// remainder term adds back the lost half: left 3 and right 8 give 1 + 4 + (1+0)/2 = 5.
		centrePoint.set( (left==right)?left:(left/2)+(right/2) + (left%2+right%2)/2 , 
				(top == bottom)?top:(top/2)+(bottom/2) + (top%2+bottom%2)/2  );
		
		return centrePoint;
	}

	/**
	 * @Function:		NormalizeRect
	 * @Description:	Swaps left/right and top/bottom so that left <= right and top <= bottom.
	 * @Input:			-
	 * @Output:			-
	 */	
	public void normalizeRect()
	{
		// The intersect, contains and point tests compare edges directly and assume this
		// normalized form.
		int x;
		if( right < left )
		{
			x = right;
			right = left;
			left = x;
		}
		if( bottom < top )
		{
			x = bottom;
			bottom = top;
			top = x;
		}
	}
	
	
	/**
	 * @Function:		IsPointInRect
	 * @Description:	Determines whether the given point lies within the rectangle.
	 * @Input:			pt - The point to check membership of the rectangle.
	 * @Output:			True if the point is a member, false otherwise.	
	 */	
	public boolean isPointInRect( VRIntegerPoint pt )
	{
		return ((pt.x >= left) && (pt.x <= right)) && ((pt.y >= top ) && (pt.y <= bottom)); 
	}
	
	public boolean isPointInRect( int x, int y)
	{
		return (x >= left) && (x <= right) && (y >= top ) && (y <= bottom);
	}
	
	
	/**
	 * @Function:		ToString
	 * @Description:	Creates a string representation of the rectangle.
	 * @Input:			-
	 * @Output:			A string of the rectangle.
	 */	
	public String	toString( )
	{
		return "VRRectangle: Top=" + top + ", Left=" + left + ", Bottom=" + bottom + ", Right=" + right + ". Width=" + width() + ", Height" + height();	
	}
	
	
	public String	toShortString( )
	{
		return "{" + top +", " + left +", " + bottom +", " + right + "}";
	}
	
	/**
	 * @Function:		ExpandToContain
	 * @Description:	Modifies the rectangle to contain the given integer point if it falls outside the zone covered by the rect.
	 * @Input:			pt - The point to try to expand this rectangle to contain.
	 * @Output:			-
	 */	
	public void expandToContain( VRIntegerPoint pt )
	{
		// The else-if relies on left <= right. On an unnormalized rect, a point outside both edges
		// moves only one of them.
		if( pt.x < left )
			left = pt.x;
		else if( pt.x > right )
			right = pt.x;

		if( pt.y < top )
			top = pt.y;
		else if( pt.y > bottom )
			bottom = pt.y;
	}
	
	
	
	/**
	 * @Function:		ExpandToContain
	 * @Description:	Modifies the rectangle to contain the given integer point if it falls outside the zone covered by the rect.
	 * @Input:			x, y - The point to try to expand this rectangle to contain.
	 * @Output:			-
	 */	
	public void expandToContain( int x , int y)
	{
		if( x < left )
			left = x;
		else if( x > right )
			right = x;

		if( y < top )
			top = y;
		else if( y > bottom )
			bottom = y;
	}
	
	/**
	 * @Function:		IsRectEmpty
	 * @Description:	Checks whether this rectangle is empty or not.
	 * @Input:			-
	 * @Output:			True if empty, false otherwise.
	 */	
	public boolean isRectEmpty()
	{
		// True only when both width and height are zero. A line with zero width but some height is
		// not empty. Unlike isRectZero, the coordinates need not be zero.
		return bottom == top && right == left;
	}
	
	/**
	 * @Function:		Multiply
	 * @Description:	Returns a copy of this rectangle with its width and height multiplied by mulX and mulY, keeping the same centre. 
	 * @Input:			
	 * @Output:			-
	 */	
	public VRRectangle	multiply( double mulX, double mulY )
	{
		VRRectangle r = new VRRectangle( this );
		int width = r.right-r.left;
		int height = r.bottom-r.top;
		// The growth is split over both sides and truncated: width 100 with mulX 1.5 gives
		// (150-100)/2 = 25 per side, so the new width is 150.
		width = (int)((mulX*width - width) / 2.0);
		height = (int)((mulY*height - height) / 2.0);

		return expand(width,height);		
	}
	
	/**
	 * @Function:		Expand
	 * @Description:	This method expands the rect size by having the given additional offset. 
	 * @Input:			
	 * @Output:			-
	 */	
	public VRRectangle expand( int x, int y )
	{
		// Returns a new rect and leaves this one as it is. Negative offsets shrink it.
		VRRectangle r = new VRRectangle( this );
		r.left = r.left -x;
		r.right = r.right + x;
		r.top = r.top - y;
		r.bottom = r.bottom + y;
		return r;
	}
		
	
	/**
	 * @Function:		containsRect
	 * @Description:	Checks to see if this rect contains another rect. 
	 * @Input:		rect the object containing all of our rectangle data 
	 * @Output:			
	 */
	public boolean containsRect( VRRectangle rect )
	{
		// Edges are inclusive, so a rect contains itself.
		return ( rect.left >=left) && ( rect.right <= right) && ( rect.top >= top) && (rect.bottom <= bottom );
	}
	
	/**
	 * @Function:		containsPoint
	 * @Description:	Checks to see if this rect contains a given point. 
	 * @Input:			p object containing all of our point data 
	 * @Output:			True if this rectangle contains the point, false otherwise	
	 */
	public boolean containsPoint( VRIntegerPoint p )
	{
		return  ( p.x >= left ) && ( p.x <= right) && ( p.y >= top ) && (p.y <= bottom );				
	}
	
	/**
	 * @Function:		getArea
	 * @Description:	Gets the total area of this rectangle. 
	 */
	public double getArea(){
		// Widening before multiplying avoids int overflow: 70000 * 70000 exceeds the int range.
		return (double)width() * height();
	}
	
	
	/**
	 * @Function:		InflateRect
	 * @Description:	Inflates the rectangle. Adds(subtracts) from both ends of respective sides. 
	 * @Input:			
	 * @Output:			
	 */
	public void inflateRect( int x, int y )
	{
		// Modifies this rect in place, unlike expand.
		left-=x;
		top-=y;
		right+=x;
		bottom+=y;
	}
	
	@Override
	public boolean equals( Object obj )
	{		
		boolean res = false;
		if( obj != null && obj instanceof VRRectangle )
		{		
			VRRectangle other = (VRRectangle)obj;
			res = other.bottom == this.bottom && other.top == this.top && other.left == this.left &&  other.right == this.right;		
		}			
		return res;		
	}
}
