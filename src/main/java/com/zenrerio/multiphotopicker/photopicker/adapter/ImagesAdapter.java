/*
 * Fills a grid of square photo thumbnails from a list of ImageModel items. The constructor sizes
 * the cells once from screen width and orientation. getView inflates a new cell or reuses an old
 * one, sizes its views only when it inflates them, and loads the image with Glide. It sends clicks
 * to the listener set by setOnListAlbum, if one is set.
 */
package com.zenrerio.multiphotopicker.photopicker.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.zenrerio.multiphotopicker.R;
import com.zenrerio.multiphotopicker.photopicker.model.ImageModel;
import com.zenrerio.multiphotopicker.photopicker.myinterface.OnListAlbum;

import java.util.ArrayList;

public class ImagesAdapter
  extends ArrayAdapter<ImageModel>
{
  /**
   * Must be an Activity, because adjustItemHeight and getView cast it to get display metrics and
   * an inflater.
   */
  Context context;
  ArrayList<ImageModel> data = new ArrayList<ImageModel>();
  int layoutResourceId;
  OnListAlbum onListAlbum;
  /**
   * Side length of each square cell in pixels, set by adjustItemHeight; it is zero until the
   * constructor calls that method.
   */
  int pHeightItem = 0;
  
  public ImagesAdapter(Context context, int layoutResourceId, ArrayList<ImageModel> data)
  {
    super(context, layoutResourceId, data);
    this.layoutResourceId = layoutResourceId;
    this.context = context;
    this.data = data;
    adjustItemHeight();
  }
  
  /**
   * Divides the screen width by the column count, so 1080 px in portrait over 3 columns gives 360
   * px, and 1920 px in landscape over 4 gives 480 px.
   */
  public void adjustItemHeight()
  {
    int columns = 3;
    if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      columns = 4;
    }
    // Integer division drops the remainder, so 1081 / 3 gives 360 and leaves one pixel unused.
    this.pHeightItem = (getDisplayInfo((Activity)this.context).widthPixels / columns);
  }
  
  public View getView(int position, View view, ViewGroup parent)
  {
    RecordHolder holder;
    if (view == null)
    {
      view = ((Activity)this.context).getLayoutInflater().inflate(this.layoutResourceId, parent, false);
      holder = new RecordHolder();
      holder.imageItem = ((ImageView)view.findViewById(R.id.imageItem));
      holder.click = ((ImageView)view.findViewById(R.id.click));
      holder.layoutRoot = ((RelativeLayout)view.findViewById(R.id.layoutRoot));
      // Sizes are applied only on inflation, so recycled cells keep the pHeightItem value from
      // when they were created.
      holder.layoutRoot.getLayoutParams().height = this.pHeightItem;
      holder.imageItem.getLayoutParams().width = this.pHeightItem;
      holder.imageItem.getLayoutParams().height = this.pHeightItem;
      holder.click.getLayoutParams().width = this.pHeightItem;
      holder.click.getLayoutParams().height = this.pHeightItem;
      view.setTag(holder);
    }
    else
    {
      // The holder was stored with setTag on inflation, so reuse skips the findViewById lookups.
      holder = (RecordHolder)view.getTag();
    }
    final ImageModel item = this.data.get(position);
    Glide.with(this.context).load(item.getPathFile()).into(holder.imageItem);
    // A new listener is set on every bind so that it captures this position's item, not the item
    // the recycled view showed before.
    view.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View clickedView)
      {
        // The field is read at click time, so a listener set after the cells were bound still gets
        // clicks; when none is set, clicks are ignored.
        OnListAlbum onListAlbum = ImagesAdapter.this.onListAlbum;
        if (onListAlbum != null) {
          onListAlbum.OnItemListAlbumClick(item);
        }
      }
    });
    return view;
  }
  
  public void setOnListAlbum(OnListAlbum onListAlbum)
  {
    this.onListAlbum = onListAlbum;
  }
  
  static class RecordHolder
  {
    ImageView click;
    ImageView imageItem;
    RelativeLayout layoutRoot;
  }
  
  public static DisplayMetrics getDisplayInfo(Activity activity)
  {
    DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    return metrics;
  }
}
