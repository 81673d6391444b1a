/*
 * Callers put limits into the intent through IntentBuilder's static helpers, and onCreate reads
 * them back, queries the media store once and fills the grid. Grid taps reach toggle through the
 * adapter's OnListAlbum listener; toggle edits one shared set of paths and redraws the counter.
 * Done copies that set into the result. The counter view is looked up only after the query finds
 * images, so on the empty path showTotal finds it null and does nothing.
 */
package com.zenrerio.multiphotopicker.photopicker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zenrerio.multiphotopicker.R;
import com.zenrerio.multiphotopicker.photopicker.adapter.ImagesAdapter;
import com.zenrerio.multiphotopicker.photopicker.model.ImageModel;
import com.zenrerio.multiphotopicker.photopicker.myinterface.OnListAlbum;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Shows the device's photos taken between the minimum and maximum time (newest first) in a grid.
 * A tap selects or unselects a photo, up to the maximum count; Done returns the selected file paths
 * under KEY_DATA_RESULT once at least the minimum count is selected. With no photos in the time
 * range, the "no images" message is shown and the activity closes without a result.
 */
public class PickImageActivity
  extends Activity
{
  public static final String KEY_DATA_RESULT = "KEY_DATA_RESULT";
  static final String KEY_LIMIT_MAX_IMAGE = "KEY_LIMIT_MAX_IMAGE";
  static final String KEY_LIMIT_MIN_IMAGE = "KEY_LIMIT_MIN_IMAGE";
  static final String KEY_MIN_TIME_TAKEN = "KEY_MIN_TIME_TAKEN";
  static final String KEY_MAX_TIME_TAKEN = "KEY_MAX_TIME_TAKEN";
  static final String KEY_TITLE = "KEY_TITLE";
  static final String KEY_NO_IMAGES_TITLE = "KEY_NO_IMAGES_TITLE";
  static final String KEY_NO_IMAGES_MESSAGE = "KEY_NO_IMAGES_MESSAGE";
  
  private int maxImages;
  private int minImages;
  /**
   * Insertion order makes the returned list follow tap order, and set semantics mean a second tap
   * on a path removes it instead of adding a duplicate.
   */
  private final LinkedHashSet<String> selected = new LinkedHashSet<String>();
  private TextView totalText;
  
  public static Intent createIntent(Context context)
  {
    return new Intent(context, PickImageActivity.class);
  }
  
  public static class IntentBuilder
  {
    public static void maximumImages(Intent intent, int count)
    {
      intent.putExtra(KEY_LIMIT_MAX_IMAGE, count);
    }
    
    public static void minimumImages(Intent intent, int count)
    {
      intent.putExtra(KEY_LIMIT_MIN_IMAGE, count);
    }
    
    /** Milliseconds since the epoch, as MediaStore's date taken. */
    public static void minimumTimeTaken(Intent intent, long time)
    {
      intent.putExtra(KEY_MIN_TIME_TAKEN, time);
    }
    
    /** Milliseconds since the epoch; 0 or less means no upper limit. */
    public static void maximumTimeTaken(Intent intent, long time)
    {
      intent.putExtra(KEY_MAX_TIME_TAKEN, time);
    }
    
    public static void title(Intent intent, String title)
    {
      intent.putExtra(KEY_TITLE, title);
    }
    
    public static void noImagesError(Intent intent, String title, String message)
    {
      intent.putExtra(KEY_NO_IMAGES_TITLE, title);
      intent.putExtra(KEY_NO_IMAGES_MESSAGE, message);
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    // With no max extra the limit is Integer.MAX_VALUE, which showTotal treats as unlimited. With
    // no min extra it is 0, so Done accepts even an empty selection.
    this.maxImages = intent.getIntExtra(KEY_LIMIT_MAX_IMAGE, Integer.MAX_VALUE);
    this.minImages = intent.getIntExtra(KEY_LIMIT_MIN_IMAGE, 0);
    String title = intent.getStringExtra(KEY_TITLE);
    setTitle(title != null ? title : getString(R.string.track_select_photos_title));
    setContentView(R.layout.piclist_activity_album);
    
    // A missing max time arrives as 0, which queryImages takes as no upper bound. A missing min
    // time of 0 admits every date taken of 0 or more.
    ArrayList<ImageModel> images = queryImages(intent.getLongExtra(KEY_MIN_TIME_TAKEN, 0), intent.getLongExtra(KEY_MAX_TIME_TAKEN, 0));
    if (images.isEmpty())
    {
      // The dismiss listener runs whether the user presses OK or closes the dialog another way, so
      // the activity finishes without calling setResult. The return skips all grid and button
      // setup.
      new AlertDialog.Builder(this)
        .setTitle(intent.getStringExtra(KEY_NO_IMAGES_TITLE))
        .setMessage(intent.getStringExtra(KEY_NO_IMAGES_MESSAGE))
        .setPositiveButton(android.R.string.ok, null)
        .setOnDismissListener(new DialogInterface.OnDismissListener()
        {
          public void onDismiss(DialogInterface dialog)
          {
            finish();
          }
        })
        .show();
      return;
    }
    
    this.totalText = ((TextView)findViewById(R.id.txtTotalImage));
    ImagesAdapter adapter = new ImagesAdapter(this, R.layout.piclist_row_album, images);
    adapter.setOnListAlbum(new OnListAlbum()
    {
      public void OnItemListAlbumClick(ImageModel imageModel)
      {
        toggle(imageModel.getPathFile());
      }
    });
    ((GridView)findViewById(R.id.gridViewAlbum)).setAdapter(adapter);
    findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        done();
      }
    });
    showTotal();
  }
  
  private ArrayList<ImageModel> queryImages(long minTime, long maxTime)
  {
    ArrayList<ImageModel> images = new ArrayList<ImageModel>();
    // Both bounds are inclusive. For example, min 1000 and max 2000 give "DATE_TAKEN >= ? AND
    // DATE_TAKEN <= ?" with args ["1000", "2000"]. With max 0 only the first clause and one arg
    // remain.
    String selection = MediaStore.Images.Media.DATE_TAKEN + " >= ?";
    String[] args;
    if (maxTime > 0)
    {
      selection += " AND " + MediaStore.Images.Media.DATE_TAKEN + " <= ?";
      args = new String[] { String.valueOf(minTime), String.valueOf(maxTime) };
    }
    else
    {
      args = new String[] { String.valueOf(minTime) };
    }
    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
      new String[] { MediaStore.Images.Media.DATA }, selection, args, MediaStore.Images.Media.DATE_TAKEN + " DESC");
    if (cursor != null)
    {
      try
      {
        while (cursor.moveToNext())
        {
          // Index 0 is DATA, the only projected column. Rows whose path is null are skipped, so
          // neither the grid nor the result ever holds a null path.
          String path = cursor.getString(0);
          if (path != null) {
            images.add(new ImageModel(path));
          }
        }
      }
      finally
      {
        cursor.close();
      }
    }
    return images;
  }
  
  /** With a maximum of one, a new tap replaces the selection. */
  private void toggle(String path)
  {
    // Removing first lets a tap unselect a photo even when the maximum is reached.
    if (this.selected.remove(path))
    {
      showTotal();
      return;
    }
    // Clearing first leaves the size at 0, so the size check below admits the new path and it
    // replaces the old one.
    if (this.maxImages == 1) {
      this.selected.clear();
    }
    // At any other maximum a new tap is silently ignored once the limit is reached. For example,
    // with max 3 and 3 selected, a fourth path is not added, but the counter is still redrawn.
    if (this.selected.size() < this.maxImages) {
      this.selected.add(path);
    }
    showTotal();
  }
  
  private void showTotal()
  {
    if (this.totalText != null) {
      // For example, 2 selected with max 5 shows "2/5"; with no maximum it shows just "2".
      this.totalText.setText(this.maxImages == Integer.MAX_VALUE ? String.valueOf(this.selected.size()) : this.selected.size() + "/" + this.maxImages);
    }
  }
  
  private void done()
  {
    // Below the minimum, Done does nothing and shows no message to the user.
    if (this.selected.size() < this.minImages) {
      return;
    }
    Intent result = new Intent();
    // Copies the set into a list, so the paths come back in the order they were tapped.
    result.putStringArrayListExtra(KEY_DATA_RESULT, new ArrayList<String>(this.selected));
    setResult(RESULT_OK, result);
    finish();
  }
}
