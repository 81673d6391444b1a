/*
 * Represents a map annotation carrying a server id, tile name, integer type and an optional sparse
 * set of numeric prominence fields. Setting its coordinate also stores the original position as an
 * EN rectangle. drawInto chooses a marker icon from the type and draws it only when the centre
 * point lies in the clip rectangle and the object is displayable.
 */
package com.normetia.viewranger.overlay;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.map.VRMapViewState;

import java.util.HashMap;

public class VRMapAnnotation extends VRBaseObject
{
  private String mServerId;
  private String mTileName;
  
  private int mType = 0;

  /**
   * Created on the first setProminenceField; null means no fields are set.
   */
  private HashMap<Integer,Double> mProminenceFields = null;

  public VRMapAnnotation()
  {
    super();
  }

  @Override
  public String getServerId()
  {
    return mServerId;
  }
  
  public void setServerId(String uuid)
  {
    mServerId = uuid;
  }
  
  public void setTileName(String is)
  {
    mTileName = is;
  }
  
  public String getTileName()
  {
    return mTileName;
  }
  public int getType()
  {
    return mType;
  }
  public void setType(int type)
  {
    mType = type;
  }

  public void setProminenceField( int field, double value )
  {
    if (mProminenceFields == null)
    {
      mProminenceFields = new HashMap<Integer, Double>();
    }
    
    mProminenceFields.put(field, Double.valueOf(value));
  }
  
  /**
   * NaN when no field map exists or the field was never set, so a stored NaN cannot be told apart
   * from a missing one.
   */
  public double getProminenceField( int field )
  {
    if (mProminenceFields == null)
    {
      return Double.NaN;
    }
    
    if (mProminenceFields.get(field) == null)
    {
      return Double.NaN;
    }
    
    return mProminenceFields.get(field).doubleValue();  
  }

  @Override
  public void setCoordinate(VRCoordinate coordinate)
  {
    super.setCoordinate(coordinate);
    // The original position is computed for country code 17, the same code stored in
    // mPositionOriginalCountry.
    mPositionOriginalCountry = 17;
    m_positionOriginal = VRCoordinateRect.fromCoordinates(coordinate).getENRect((short)17);
  }

  @Override
  public void drawInto(VRObjectDrawer vrObjectDrawer, VRMapViewState vrMapView, VRRectangle clip_rect, VRBaseObject user_context)
  {
    VRIntegerPoint pt = getCenterPoint();
    // Drawn as selected when this object is the user_context.
    boolean bSelected = this.equals(user_context);

    if (!clip_rect.isPointInRect(pt) || !isDisplayableOnMap())
    {
      return;
    }

    String icon_name;
    // Types 1 to 3 pick named icons; 0 and every other value fall through to "Skull".
    switch ( getType() )
    {
      case 1:
        icon_name = "Hill";
        break;
      case 2:
        icon_name = "House";
        break;
      case 3:
        icon_name = "Water";
        break;
      case 0:
      default:
        icon_name = "Skull";
        break;
    
    }

    // Directions are shown only when a route is attached.
    boolean bDisplayDirections = (getRoute() != null);
    vrObjectDrawer.drawMarkerIcon(icon_name, vrMapView, pt, bSelected, bDisplayDirections);
  }



}
