package com.zenrerio.multiphotopicker.photopicker.model;

/**
 * One image on the device, by its file path.
 */
public class ImageModel
{
  private final String pathFile;
  
  public ImageModel(String pathFile)
  {
    this.pathFile = pathFile;
  }
  
  public String getPathFile()
  {
    return this.pathFile;
  }
}
