/*
 * Keeps an ordered list of overlays without duplicates, with add and remove guarded by a lock on
 * the list itself.
 */
package com.normetia.viewranger.map;

import com.normetia.viewranger.map.overlays.Overlay;

import java.util.ArrayList;
import java.util.Iterator;

public class SimpleOverlayProvider implements IOverlayProvider
{
  private ArrayList<Overlay> overlays = new ArrayList();
  
  public void addOverlay(Overlay overlay)
  {
    synchronized (this.overlays)
    {
      // An equal overlay is skipped, so adding one twice keeps a single entry and one removal
      // takes it out.
      if (!this.overlays.contains(overlay))
        this.overlays.add(overlay);
      return;
    }
  }
  
  @Override
  public Iterator<Overlay> iterator()
  {
    // The iterator walks the live list directly, outside the lock.
    return this.overlays.iterator();
  }
  
  @Override
  public void onMapRectChanged(int x, int y, int width, int height, int step)
  {
    synchronized (this.overlays)
    {
      for (int i = 0; i < this.overlays.size(); i++)
      {
        Overlay overlay = this.overlays.get(i);
      }
    }
  }
  
  public void removeOverlay(Overlay overlay)
  {
    synchronized (this.overlays)
    {
      this.overlays.remove(overlay);
      return;
    }
  }
}
