package com.zenrerio.multiphotopicker.photopicker.myinterface;

import com.zenrerio.multiphotopicker.photopicker.model.ImageModel;

/**
 * Told which image of the grid was tapped.
 */
public interface OnListAlbum
{
  void OnItemListAlbumClick(ImageModel imageModel);
}
