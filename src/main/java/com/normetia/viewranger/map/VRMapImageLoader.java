package com.normetia.viewranger.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.normetia.util.VRDebug;

/**
 * Loads map tile images in the background.
 */
public class VRMapImageLoader extends Thread
{
	private boolean mRunning = false;
	private VRMapController mController = null;
	
	public VRMapImageLoader(VRMapController controller)
	{
		super();
		mController = controller;
		this.setName("oldMapViewImageLoader");
	}
	
	public void setRunning(boolean running)
	{
		mRunning = running;
		if (!mRunning)
		{
			interrupt();
		}
	}
	
	protected VRMapSubTile decodeImage(VRMapPart mapPart, 
										int levelNo, 
										int partNoX, 
										int partNoY,
										byte[] imageData, 
										int sampleSize,
										byte state)
	{
		/// Do nothing if there is no image data
		if (imageData == null)
			return null;
		
		/// First, see if we need to do bitmap sampling
		Bitmap bitmap = null;
		BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
		sampleOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(imageData, 0, imageData.length, sampleOptions);
		boolean hasFractionalSize = !((sampleOptions.outHeight % sampleSize == 0) && (sampleOptions.outWidth % sampleSize == 0));

		/// Decode the bitmap. Override the source size
		/// if the bitmap size fits the sample size
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (!hasFractionalSize)
		{
			options.inSampleSize = sampleSize;
		}
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		try
		{
			bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
		}
		catch (OutOfMemoryError e)
		{
			VRDebug.logError("Out of memory decoding " + mapPart.getTitle() + ":\n" + e.toString());
		}
		
		
		if (mapPart != null && bitmap != null)
		{	
			return new VRMapSubTile(bitmap, partNoY, state);
		}
		
		return null;
	}
	
	protected boolean decodeImage(VROnlineMapTile tile,
								int levelNo,
								int partNoX,
								int partNoY, 
								int sampleSize, 
								String imageFileName,
								int drawHeight)
	{
		/// Do nothing if no tile is defined
		if (tile == null)
			return false;
		
		tile.isOnRetry();
		
		/// First, see if we need to do bitmap sampling
		Bitmap bitmap = null;
		BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
		sampleOptions.inJustDecodeBounds = true;
		try
		{
			BitmapFactory.decodeFile(imageFileName, sampleOptions);
			int height = sampleOptions.outHeight;
			int width = sampleOptions.outWidth;
			boolean hasFractionalSize = !((height % sampleSize == 0) && (width % sampleSize == 0));
	
			/// Decode the bitmap. Override the source size
			/// if the bitmap size fits the sample size
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (!hasFractionalSize)
			{
				options.inSampleSize = sampleSize;
			}
			else
			{
				options.inSampleSize = sampleSize;
			}
			options.inPurgeable = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmap = BitmapFactory.decodeFile(imageFileName, options);
		}
		catch (OutOfMemoryError e)
		{
			VRDebug.logError("Out of memory decoding " + tile.getFileName() + ":\n" + e.toString());
		}

		if (bitmap != null)
		{	
			tile.setBitmap(bitmap);
			return true;
		}
		
		return false;
	}
	
	@Override
	public void run()
	{
		while (mRunning)
		{
			try
			{
				/// Wait for a notice to start working
				mController.waitForNextLoadRequest();
			}
			catch (InterruptedException e)
			{
			}

			if (!mRunning)
				break;
			
			/// Now, start working until there is no work left to do
			while (mRunning && mController.startNextLoadRequest(this));
		}
	}
}
