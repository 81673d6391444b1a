/*
 * Integer rectangle held as public left, top, right and bottom edges, built from edges, two
 * points, a centre and size, or another rectangle. Its containment and intersection tests include
 * the edges and assume left <= right and top <= bottom, which normalizeRect establishes. Some
 * methods change the rectangle in place, while multiply and expand return new copies. getTopLeft,
 * getBottomRight and getCenterPoint return cached point objects that the next call to the same
 * getter overwrites.
 */
package com.normetia.viewranger;

public class VRRectangle
{
    /**
     * These points are reused by the getters, so a point returned earlier changes when the same
     * getter is called again.
     */
    private VRIntegerPoint  bottomRight        = new VRIntegerPoint();
    private VRIntegerPoint  topLeft            = new VRIntegerPoint();
    private VRIntegerPoint  centrePoint        = new VRIntegerPoint();

    public int bottom, top, right, left;

    public VRRectangle( VRIntegerPoint centrePoint, int w, int h )
    {
        // w/2 rounds down, so an odd width puts the extra unit on the right: centre x 10 and w 5
        // give left 8 and right 13.
        left   = centrePoint.x - w/2;
        top    = centrePoint.y - h/2;
        bottom = top + h;
        right  = left + w;
    }
   
    public VRRectangle()
    {
    	this (0, 0, 0, 0);
    }
    
    public VRRectangle( int l, int t, int r, int b )
    {
        left = l;
        top = t;
        right = r;
        bottom = b;
    }
    
    public VRRectangle( VRIntegerPoint topLeft, VRIntegerPoint bottomRight )
    {
        this( topLeft.x, topLeft.y, bottomRight.x, bottomRight.y );
    }

    public VRRectangle( VRRectangle other )
    {
    	this (other.left, other.top, other.right, other.bottom);
    }
    
    public int width()
    {
    	int width = right - left;
    	// The sign is dropped so an unnormalized rectangle still reports a positive size.
    	return width < 0 ? -width : width;
    }
    
    public int height()
    {
    	int height = bottom - top;  
    	return height < 0 ? -height : height;
    }

    public boolean isRectZero()
    {
    	// True only for the all-zero default; isRectEmpty instead accepts any single point.
    	return (bottom==0 && top==0 && right==0 && left==0);
    }
    
    public boolean intersects(VRRectangle rect)
    {
    	if( rect == null )
    		return false;
    	// The comparisons are inclusive, so rectangles that only share an edge count as
    	// intersecting.
    	return( left <= rect.right && rect.left <= right &&
    			top <= rect.bottom &&rect. top <= bottom );
    }
    
    public void setRect(int l, int t, int r, int b)
    {
        left   = l;
        bottom = t;
        right  = r;
        top    = b;
    }
    
    public void setRect( VRIntegerPoint topLeft, VRIntegerPoint bottomRight )
    {
        setRect( topLeft.x, topLeft.y, bottomRight.x, bottomRight.y );
    }
    
    /**
     * Grows the rectangle in place by x on the left and right and by y on the top and bottom
     * (negative values shrink it).
     */
    public void inflateRect( int x, int y )
    {
        left -= x;
        top -= y;
        right += x;
        bottom += y;
    }

    public void setRect (VRRectangle other)
    {
    	this.left 		= other.left;
        this.bottom 	= other.bottom;
        this.right 		= other.right;
        this.top 		= other.top;
    }
    
    public void setToUnionRect( VRRectangle other )
    {
        // The union keeps this rectangle's edges too, so a zero rectangle unioned with
        // (10,10,20,20) gives (0,0,20,20), not the other rectangle.
        left   = Math.min( left,  other.left );
        top    = Math.min( top,   other.top );
        right  = Math.max( right, other.right );
        bottom = Math.max( bottom,other.bottom );
    }
    
    public boolean setToIntersectRect( VRRectangle a, VRRectangle b )
    {
        // With no overlap it returns false and leaves this rectangle unchanged.
        if( a.left <= b.right && b.left <= a.right &&
            a.top <= b.bottom && b.top <= a.bottom )
        {
        	left   = Math.max( a.left, b.left );
            top    = Math.max( a.top, b.top );
            right  = Math.min( a.right, b.right );
            bottom = Math.min( a.bottom, b.bottom );

            return true;
        }

        return false;
    }

    public VRIntegerPoint getTopLeft()
    {
        topLeft.set( left, top );
        return topLeft;
    }

    public VRIntegerPoint getTopRight()
    {
        // Unlike the other corner getters, this allocates a new point on each call.
        return new VRIntegerPoint( right, top );
    }

    public VRIntegerPoint getBottomRight()
    {
        bottomRight.set( right, bottom );
        return bottomRight;
    }
    
    public VRIntegerPoint getCenterPoint()
    {
        VRIntegerPoint point = centrePoint;

        int x = left;
        // Halving each edge before adding keeps the sum within int range; the remainder term
        // restores the unit lost when both are odd, e.g. 5 and 7 give 2 + 3 + 1 = 6.
        if( left != right )
            x = left/2 + right/2 + ( left%2 + right%2 )/2;
        int y = top;
        if( top != bottom )
            y = top/2 + bottom /2 + ( top%2 + bottom%2 )/2;

        point.set( x, y );

        return centrePoint;
    }


    public void normalizeRect()
    {
        int t;

        if (right < left) {
            t = left;
            left = right;
            right = t;
        }
        if (bottom < top) {
            t = top;
            top = bottom;
            bottom = t;
        }
    }

    public boolean isPointInRect(VRIntegerPoint point)
    {
        return (point.x>=left && point.x<=right && point.y>=top && point.y<=bottom);
    }

    public boolean isPointInRect(int x, int y)
    {
        return (x>=left && x<=right && y>=top && y<=bottom);
    }

    @Override
    public String toString()
    {
        return "VRRectangle: Top=" + top + ", Left=" + left + ", Bottom=" + bottom + ", Right=" + right + ". Width=" + width() + ", Height" + height();
    }
    
    public String toShortString()
    {
        return "{" + top + ", " + left + ", " + bottom + ", " + right + "}"; 
    }
    
    public void expandToContain( VRIntegerPoint p )
    {
        // The else branches assume a normalized rectangle, where a point can't lie both left of
        // left and right of right.
        if( p.x < left ) left = p.x;
        else if( p.x > right ) right = p.x;

        if( p.y < top ) top = p.y;
        else if( p.y > bottom ) bottom = p.y;
    }

    public boolean isRectEmpty() {
       
      // True only when width and height are both zero; a line with one zero dimension is not
      // empty.
      return (bottom == top && right == left);
      
    }
    
    public VRRectangle multiply (double multiplierX, double multiplierY)
    {
    	VRRectangle rect = new VRRectangle(this);
    	int width = rect.right - rect.left;
    	int height = rect.bottom - rect.top;
    	
    	// Each side moves by half the size times the multiplier, less half the size, so width 100
    	// with multiplierX 2 moves each side by 50 for a width of 200; a multiplier below 1
    	// shrinks the rectangle.
    	return expand ((int)((double)width/2 * multiplierX - (double)width/2), (int)((double)height/2 * multiplierY - ((double)height)/2));
    }
    
    public VRRectangle expand (int dx, int dy)
    {
    	VRRectangle ret = new VRRectangle (this);
    	// Widened to long so an edge near the int limits clamps instead of wrapping.
    	ret.left = (int)Math.max (Integer.MIN_VALUE, (long)ret.left - dx);
    	ret.right = (int)Math.min (Integer.MAX_VALUE, (long)ret.right + dx);
    	ret.top = (int)Math.max (Integer.MIN_VALUE, (long)ret.top - dy);
    	ret.bottom = (int)Math.min (Integer.MAX_VALUE, (long)ret.bottom + dy);
    	
    	return ret;
    }
    
    public boolean containsRect (VRRectangle r)
    {
    	return (r.left >= left && r.right <= right && r.top >= top && r.bottom <= bottom);
    }
    
    public boolean containsPoint (VRIntegerPoint pt)
    {
    	return (pt.x >= left && pt.x <= right && pt.y >= top && pt.y <= bottom);
    }
    
    public double getArea()
    {
    	// Converted to double before multiplying, so large sides such as 70000 by 70000 don't wrap
    	// in int.
    	return (double)width() * height();
    }
    
    @Override
    public boolean equals(Object other) {
		
    	if (other == null) {
			return false;
		}
		
		if (other instanceof VRRectangle) {
			VRRectangle rect = (VRRectangle)other;
			// Equality compares only the four edges; the cached point objects are ignored.
			return (rect.bottom == bottom && rect.top == top && rect.left == left && rect.right == right);
		}
		
		return false;
	}

}
