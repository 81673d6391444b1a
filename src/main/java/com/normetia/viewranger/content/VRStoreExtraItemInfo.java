/*
 * Holds the id, type, optional coordinate and icon strings for an extra store item, such as a
 * route or map. Icon setters turn blank input into null.
 */
package com.normetia.viewranger.content;

import com.normetia.util.VRDoublePoint;

public class VRStoreExtraItemInfo
   {
   /**
    * Values expected by setType, although setType itself accepts any string.
    */
   public static final String TYPE_ROUTE = "route";
   public static final String TYPE_MAP   = "map";
   
   private String mInfoId = null;
   private String mInfoType = null;
   /**
    * Created lazily by the first XY setter, so getXY returns null until one of them has been
    * called.
    */
   private VRDoublePoint mXY = null;
   private String mIconName = null;
   private String mIconLink = null;
   
   public VRStoreExtraItemInfo(String id)
      {
      mInfoId = id;
      }
   
   public void setId(String id)
      {
      mInfoId = id;
      }
   public String getId()
      {
      return mInfoId;
      }
   public void setType(String type)
      {
      mInfoType = type;
      }
   
   public String getType()
      {
      return mInfoType;
      }

   public void setXY(double x,double y)
      {
      if (mXY == null)
         {
         mXY = new VRDoublePoint();
         }
      mXY.set(x, y);
      }
   public void setX(double x)
      {
      if (mXY == null)
         {
         mXY = new VRDoublePoint();
         }
      mXY.x = x;
      }
   public void setY(double y)
      {
      if (mXY == null)
         {
         mXY = new VRDoublePoint();
         }
      mXY.y = y;
      }
   
   public VRDoublePoint getXY()
      {
      return mXY;
      }
   
   public void setIconName(String name)
      {
      // An empty or whitespace-only name such as "  " is stored as null, while null itself stays
      // null. setIconLink applies the same rule.
      mIconName = (name != null && name.trim().length() == 0) ? null : name;
      }
   
   public String getIconName()
      {
      return mIconName;
      }
   
   public void setIconLink(String link)
      {
      mIconLink = (link != null && link.trim().length() == 0) ? null : link;
      }
   
   public String getIconLink()
      {
      return mIconLink;
      }
   }
