/*
 * Polygon marker made of an outer ring of points and optional interior rings, read from a file
 * stream and bounded by the union of all rings. Its category bucket starts at 5 and follows
 * getCategoryForClass whenever the classification changes.
 */
package com.normetia.viewranger.overlay;

import com.normetia.util.VRPointPoly;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRVrcFileUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Vector;

public class VRPolygonMarker extends VRMarker {
	private int my_category_type;
    private Vector<VRPointPoly>	  my_interior_list = null;
    private VRPointPoly my_points;

	public VRPolygonMarker() {
        my_points = new VRPointPoly();
		my_category_type = 5;
	}

	public VRPolygonMarker(int numPoints) {
        my_points = new VRPointPoly();
		my_points.allocatePoints(numPoints);
		my_category_type = 5;
    }
    
    @Override
    public void setClassification(int newClassification) {
		super.setClassification(newClassification);
		// Goes through the shared classification, which may reload categories if the map country
		// changed; an unknown class stores -1.
		my_category_type = VRPOIClassification.getClassification().getCategoryForClass(newClassification);
	}

	public void setPoint(int pointNum, VRIntegerPoint point) {
        if (my_points != null) {
            my_points.setPoint(pointNum, point);
        }
    }

	@Override
	public boolean isAPointType() {
		return false;
	}

	@Override
	public boolean isDisplayableOnMap() {
		return false;
	}

	@Override
	public boolean isNew() {
		return false;
	}

	//Tell the object to read itself from a file
    @Override
	public void readFromFile(FileChannel fChan, ByteBuffer bb, int fileVersion, boolean noBounds) throws IOException {
        // Field order after the base marker data: outer ring, one boolean discarded for file
        // versions up to 7, an int count of interior rings, then each ring. A count of zero or
        // less leaves the interior list as it was.
        super.readFromFile(fChan, bb, fileVersion, noBounds);
		if (my_points != null) {
            my_points.readFromFile(fChan, bb, fileVersion);
			if (fileVersion <= 7) {
				VRVrcFileUtils.readBoolean(fChan, bb);
			}

			int numInteriorPoly = VRVrcFileUtils.readInt(fChan, bb);
			if (numInteriorPoly > 0) {
				my_interior_list = new Vector<>();
				for (int i = 0; i < numInteriorPoly; i++) {
					VRPointPoly aPoly;
					aPoly = new VRPointPoly();
					aPoly.readFromFile(fChan, bb, fileVersion);
					my_interior_list.add(aPoly);
				}
			}
		}
	}

	public boolean recalcBounds() {
		if (my_points == null) {
			return false;
		}
        // The outer ring's bounds become the position, then each interior ring's recalculated
        // bounds are merged in; returns false only when there are no points.
        my_points.recalculateBounds();
        m_position = my_points.getBounds();

		if(my_interior_list != null){
			for (int i = 0; i < my_interior_list.size(); i++) {
				VRPointPoly vrPointPoly = my_interior_list.elementAt(i);
				vrPointPoly.recalculateBounds();
				m_position.setToUnionRect(vrPointPoly.getBounds());
			}
		}
		
		return true;
	}

	public void addToInteriorList(VRPolygonMarker poly1) {

		if (my_interior_list == null) {
			my_interior_list = new Vector<VRPointPoly>();
		}

		// Stores a reference to the other marker's ring rather than a copy, so later edits to that
		// marker change this interior.
		my_interior_list.add(poly1.my_points);
		recalcBounds();
	}

	@Override
	public int getTypeValue() {
		return 5;
	}

    @Override
    public Object[] distanceSqdFrom(VRIntegerPoint aPoint, double bestSqdSoFar) {
        Object[] result = new Object[2];
        //TODO: Calculate polygon.
        result[0] = -1;
        result[1] = null;
        return result;
    }
}
