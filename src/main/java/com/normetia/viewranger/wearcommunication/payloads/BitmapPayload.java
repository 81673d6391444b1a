package com.normetia.viewranger.wearcommunication.payloads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

/**
 * An image (such as a map tile) sent between phone and watch, carried as PNG bytes.
 */
public class BitmapPayload implements Serializable {
   private static final long serialVersionUID = 1L;

   private byte[] data;

   /**
    * Compresses the bitmap to PNG; a null bitmap leaves the payload empty.
    */
   public void setImage(Bitmap bitmap) {
      if (bitmap == null) {
         data = null;
         return;
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      data = out.toByteArray();
   }

   /**
    * The encoded image, or null when there is none.
    */
   public byte[] getImageData() {
      return data;
   }

   /**
    * Decodes the image (on the calling thread); null when there is none.
    */
   public Bitmap getImageBlocking() {
      if (data == null) {
         return null;
      }
      return BitmapFactory.decodeByteArray(data, 0, data.length);
   }
}
