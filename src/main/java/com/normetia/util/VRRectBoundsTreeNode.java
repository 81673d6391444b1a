/*
 * Both tree-walk entry points throw NullPointerException on every call; VRRectBoundsTree reaches
 * them only when it holds a node.
 */
package com.normetia.util;

import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.overlay.VRMarker;

public class VRRectBoundsTreeNode
{
  VRRectBoundsTreePosition getFirstInternal (VRIntegerPoint aPoint, VRRectangle aRect)
  {
    throw new NullPointerException ();
  }

  VRMarker getNextObjectInternal (VRRectBoundsTreePosition aPosition, VRIntegerPoint aPoint, VRRectangle aRect)
  {
    throw new NullPointerException ();
  }
}
