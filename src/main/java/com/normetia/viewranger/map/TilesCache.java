/*
 * Caches map tiles under a 64-bit key built from step, x and y, bounded by the total byte size of
 * the tiles' bitmaps and optionally expiring entries; put replaces a cached tile only when the new
 * one differs in whether it has a bitmap.
 */
package com.normetia.viewranger.map;

import android.graphics.Bitmap;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.Weigher;

import java.util.concurrent.TimeUnit;

public class TilesCache
{
  private final Cache<Long, MapTile> cache;
  
  public TilesCache(int maxWeight, int expireSeconds)
  {
    CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
    builder.maximumWeight(maxWeight);
    // Tiles without a bitmap weigh zero and so do not count toward maxWeight.
    builder.weigher(new Weigher<Long, MapTile>()
        {
            @Override
            public int weigh(Long key, MapTile tile)
            {
              Bitmap bitmap = tile.getBitmap();
              int i;
              if (bitmap != null)
                i = bitmap.getByteCount();
              else
                i = 0;
              return i;
            }
        });
    // Zero or negative expireSeconds means entries never expire by time.
    if (expireSeconds > 0)
    {
      long duration = expireSeconds;
      builder.expireAfterAccess(duration, TimeUnit.SECONDS);
      builder.expireAfterWrite(duration, TimeUnit.SECONDS);
    }
    this.cache = builder.build();
  }
  
  // Packs the step, the absolute tile coordinates and their signs into a single key
  public static Long getKey(int step, int x, int y)
  {
    int i;
    if (x < 0)
      i = 1;
    else
      i = 0;
    long xSign = (long) i << 62;
    int j;
    if (y < 0)
      j = 1;
    else
      j = 0;
    long ySign = (long) j << 63;
    long absX = Math.abs(x);
    // Layout: absX in the low bits, absY from bit 23, step from bit 46, the x sign at bit 62 and
    // the y sign at bit 63; step 2, x -3, y 5 gives 3 | 5<<23 | 2<<46 | 1<<62.
    long absY = (long) Math.abs(y) << 23;
    long stepBits = (long) step << 46;
    return Long.valueOf(absY | absX | stepBits | xSign | ySign);
  }
  
  private void put(Long key, MapTile tile)
  {
    this.cache.put(key, tile);
  }
  
  public void cleanup()
  {
    this.cache.cleanUp();
  }
  
  public void clear()
  {
    this.cache.invalidateAll();
  }
  
  public MapTile get(int step, int x, int y)
  {
    Long key = getKey(step, x, y);
    return this.cache.getIfPresent(key);
  }
  
  public Long getKey(MapTile tile)
  {
    return getKey(tile.step, tile.x, tile.y);
  }
  
  /** Drops this very tile; another tile kept since under its key stays */
  public void remove(MapTile tile)
  {
    this.cache.asMap().remove(getKey(tile), tile);
  }
  
  public void put(MapTile tile)
  {
    // Example: a cached tile without a bitmap is replaced by one with a bitmap, but a second
    // bitmap tile for the same key leaves the first in place.
    MapTile existing = get(tile.step, tile.x, tile.y);
    if (existing == null)
    {
      put(getKey(tile), tile);
      return;
    }
    boolean existingHasBitmap;
    if (existing.getBitmap() != null)
      existingHasBitmap = true;
    else
      existingHasBitmap = false;
    boolean newHasBitmap;
    if (tile.getBitmap() != null)
      newHasBitmap = true;
    else
      newHasBitmap = false;
    if (existingHasBitmap != newHasBitmap)
    {
      put(getKey(tile), tile);
      return;
    }
  }
}
