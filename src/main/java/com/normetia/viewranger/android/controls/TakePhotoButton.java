/*
 * A framed image button that lets the user take or pick a photo, crop it to a square, and keeps
 * the result as a base64 JPEG for the caller to read. A click opens a two-item chooser, and each
 * choice registers a result handler on the VRActivity before starting an activity with request
 * code 1331. The returned image is read from its file path, or from the intent's thumbnail, and
 * handed to CropImage with code 1332 through a shared static bitmap. The crop result is scaled to
 * 800x800 and encoded on a background thread. The bitmap and string are then set on the UI thread,
 * where getNewImageBase64 and getHasANewImage report them.
 */
package com.normetia.viewranger.android.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.normetia.util.VRBase64B;
import com.normetia.util.VRDebug;
import com.normetia.viewranger.R;
import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.android.VRActivityResultClasses;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.cropimage.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

public class TakePhotoButton extends FrameLayout{
    
    private VRActivity vrActivity;
    private VRImageView imgView;
    private String photoPickedBase64 = null;
    private VRBitmapCache mBitmapCache = new VRBitmapCache();
    private int forceImgWH = -1;

    public TakePhotoButton(VRActivity vrActivity, int imgWH_dp){
        super(vrActivity);
        // Any failure during construction is logged, not thrown, so the button may end up only
        // partly built.
        try{
            this.vrActivity = vrActivity;
            
            int radius = Draw.dp(5);
            
            VRBackground background = new VRBackground(this);
            setBackgroundDrawable(background);
            background.borderWidth = Draw.dp(2);
            background.colorsNormal().set(Color.WHITE);
            background.colorsNormal().borderColor = 0xFF222222;
            background.getCorners().setAll(radius);
            background.setDefaultFocusColors();
            
            FrameLayout pnl2 = new FrameLayout(vrActivity);
            addView(pnl2);
            
            // The image is square: imgWH_dp is converted to pixels and used for both width and
            // height.
            int imgWH = Draw.dp(imgWH_dp);
            
            imgView = new VRImageView(vrActivity);
            // The inner image copies the outer frame's border width, border colour and corner
            // radius so the two borders line up.
            imgView.bg().borderWidth = background.borderWidth;
            imgView.bg().colorsNormal().set( Color.argb( 20, 0,0,0 ) );
            imgView.bg().colorsNormal().borderColor = background.colorsNormal().borderColor;
            imgView.bg().getCorners().setAll(radius);
            // The image mirrors the button's pressed and focused state, so a press also shows on
            // the image.
            imgView.setDuplicateParentStateEnabled(true);
            pnl2.addView(imgView, imgWH, imgWH);

            // The placeholder is shown until a photo has been chosen.
            setUsersImage(null);
            
            setOnClickListener(new View.OnClickListener(){
                public void onClick(View view) {
                    selectPhoto();
                }});
            
            int padd = Draw.dp(5);
            setPadding(padd, padd, padd, padd);
        }catch( Exception e ){
            VRDebug.logException( e );
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
    	// This clears the cache that the placeholder drawable is loaded through, once the view
    	// leaves its window.
    	mBitmapCache.clearAndRecycle();
    	super.onDetachedFromWindow();
    }
    
    public String getNewImageBase64(){
        return photoPickedBase64;
    }
    
    public boolean getHasANewImage(){
        // Both null, before any photo is encoded, and an empty string count as no new image.
        return photoPickedBase64 != null && photoPickedBase64.length() > 0;
    }
    
    public Bitmap getImage(){
        return imgView.getImage();
    }
    
    public void setForceImageWH(int pixels){
    	forceImgWH = pixels;
    }
    
    public void setImage(Bitmap b){
        setUsersImage(b);
    }
    
    void setUsersImage(Bitmap bmp){
        // imgView is null only if the constructor failed before creating it.
        if(imgView != null){
        	if (bmp == null) {
        		// placeholder person drawable
        		imgView.setImage(R.drawable.ic_photo_person_placeholder, mBitmapCache);
        	}
        	else {
        		imgView.setImage(bmp);
        	}
        }
    }
    
    private void selectPhoto() {
        try{
            // The soft keyboard is hidden before the chooser opens; failures here are ignored.
            InputMethodManager mgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(this.getWindowToken(), 0);
        }catch( Exception e ){
        }
        
        try{
            // take a new photo / select an existing one
            String[] items = { 
                getResources().getString(R.string.photo_take_new) , 
                getResources().getString(R.string.photo_choose_existing) 
            };
            AlertDialog dialog = new AlertDialog.Builder( getContext() ) 
                    .setItems( items, new DialogInterface.OnClickListener() { 
                    public void onClick(DialogInterface dialog, int  item ){
                        try{
                            dialog.dismiss();
                        }catch(Exception e){}
                        // Item 0 is the first string, take a new photo; any other index picks an
                        // existing one.
                        if(item == 0){
                            photoTakeNew();
                        }else{
                            photoSelectExisting();
                        }
                    } 
            }).create();
                dialog.show();
            
        }catch( Exception e ){
            VRDebug.logException( e );
        }
    }
    
    private void photoTakeNew(){
        try{
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            
            // The handler is registered before the activity starts, so the result is routed to it;
            // both the camera and the gallery paths share code 1331.
            setActivityResultHandler();
            vrActivity.startActivityForResult(i, 1331);
            
        }catch( Exception e ){
            VRDebug.logException( e );
        }
    }
    
    private void photoSelectExisting() {
        try{
            Intent i = new Intent( Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            
            setActivityResultHandler();
            vrActivity.startActivityForResult(i, 1331);
            
        }catch( Exception e ){
            VRDebug.logException( e );
        }
    }
    
    private void setActivityResultHandler(){
        vrActivity.setResultHandler(new VRActivityResultClasses.VRActivityResultHandler(){
            @Override
            public boolean handleActivityResult(int requestcode, int resultcode, Intent intent) {
                boolean handled = false;
                // Only OK results for code 1331 are consumed; a cancelled pick returns false and
                // leaves the current image unchanged.
                if(requestcode == 1331){
                    if (resultcode == Activity.RESULT_OK) {
                        handleResult(intent);
                        handled = true;
                    }
                }
                return handled;
            }
        });
    }
    
    private void handleResult(Intent data){
        Bitmap s = null;
        try{
            // A picked image comes back as a content Uri, and its DATA column gives a file path
            // that is decoded with downsampling. A null intent throws here, is swallowed, and also
            // fails in the fallback, so nothing changes.
            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            
            ContentResolver cr = getContext().getContentResolver();
            if(cr != null){
                Cursor cursor = cr.query(selectedImage, filePathColumn, null, null, null);
                if(cursor != null){
                    // An empty cursor makes getString throw; the exception is swallowed, so the
                    // extras fallback below is tried.
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String filePath = null;
                    if(columnIndex >= 0){
                        filePath = cursor.getString(columnIndex);
                    }
                    cursor.close();
                    
                    if(filePath != null){
                        s = readLargeBitmapFile(filePath);
                    }
                }
            }
        }catch(Exception e){
        }
        // Fallback when no file was read: a camera capture with no output Uri returns a small
        // thumbnail bitmap under the "data" extra.
        if(s == null){
            try {
                Object obj = data.getExtras().get("data");
                if(obj != null && obj instanceof Bitmap){
                    s = (Bitmap)obj;
                }
            }catch(Exception e) {
            }
        }
        if(s != null){
            photoOriginalSelected(s);
        }
    }
    
    private Bitmap readLargeBitmapFile(String path_to_file){
        Bitmap bitmap = null;
        try{
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions. The stream is then used up, so a second
            // stream is opened for the real decode.
            options.inJustDecodeBounds = true;
            FileInputStream is = new FileInputStream(path_to_file);
            BitmapFactory.decodeStream(is, null, options);
            is.close();
            FileInputStream is1 = new FileInputStream(path_to_file);
            options.inSampleSize = findSampleRate(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(is1, null, options);
            is1.close();
        } catch (Exception e) {
            VRDebug.logException(e);
        } catch (Throwable e) {
            
        }
        return bitmap;
    }
    
    /**
     * Returns the power-of-two inSampleSize that first makes the image strictly smaller than the
     * screen plus 15%, comparing short side with short side so rotation does not matter. For
     * example, a 1080x1920 screen gives limits of about 1242x2208; a 4000x3000 image halves to
     * 1500x2000, which is still too wide, then to 750x1000, which fits, so the result is 4. The
     * loop allows at most 15 halvings.
     */
    private int findSampleRate(int imgW, int imgH){
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w = (int)(Math.min(dm.widthPixels, dm.heightPixels)*1.15);
        int h = (int)(Math.max(dm.widthPixels, dm.heightPixels)*1.15);
        int x = 0, iw = Math.min(imgW, imgH), ih = Math.max(imgW, imgH), sampleRate = 1;
        do{
            x++;
            if(iw < w && ih < h){
                break;
            }
            sampleRate *= 2;
            iw *= .5f;
            ih *= .5f;
        }while(x < 15);
        return sampleRate;
    }
    
    /**
     * The bitmap goes to CropImage through the static field CropImage.bitmapToCropOrResult rather
     * than through the intent. After an OK result for 1332, the same field is read as the cropped
     * output and then cleared. Aspect 1:1 asks for a square crop.
     */
    private void photoOriginalSelected(Bitmap photo){
        try{
            // Let the user crop the image before it is used
            Intent intent = new Intent(vrActivity, CropImage.class);
            intent.putExtra("image-path", "");
            intent.putExtra("scale", true);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("return-data", true);
            
            CropImage.bitmapToCropOrResult = photo;
            vrActivity.setResultHandler(new VRActivityResultClasses.VRActivityResultHandler(){
                public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
                    if(requestCode == 1332){
                        if (resultCode == Activity.RESULT_OK) {
                            selectedFinalPhoto(CropImage.bitmapToCropOrResult);
                            CropImage.bitmapToCropOrResult = null;
                        }
                    }
                    return false;
                }
            });
            vrActivity.startActivityForResult(intent, 1332);
        }catch(Exception e){
            // Cropping could not be started, so just use the photo
            selectedFinalPhoto(photo);
        }
    }
    
    private void selectedFinalPhoto(Bitmap photo){
        if(photo != null){
            int imgResultHW = 800;
            try{
                // The image is scaled to exactly 800x800 whatever its proportions, so a photo that
                // skipped cropping and is not square gets stretched.
                Bitmap s2 = Bitmap.createScaledBitmap(photo, imgResultHW, imgResultHW, false);
                
                ConvertImgToBase64 thread = new ConvertImgToBase64();
                thread.bitmapToConvert = s2;
                thread.onCompleteReturnString = new ReturnBitmapandString(){
                    public void gotResult(Bitmap bitmap, String base64) {
                        try{
                            vrActivity.hideProgressDialog();
                            
                            photoPickedBase64 = base64;
                            
                            setUsersImage(bitmap);
                            imgView.postInvalidate();
                        }catch(Exception e){
                            VRDebug.logException(e);
                        }
                    }};
                // progress text while the image is converted
                vrActivity.showProgressDialog(getResources().getString(R.string.dialog_please_wait));
                thread.start();
            }catch(Exception e){
            	VRDebug.logException(e);
            }
        }
    }
    
    public static interface ReturnBitmapandString {
        public void gotResult(Bitmap bitmap,String base64);
    }
    
    /**
     * Compresses at JPEG quality 100 and base64-encodes the bytes; any failure returns null.
     */
    static String bitmapToBase64(Bitmap bitmap){
        String s=null;
        try{
            ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayBitmapStream);
            byte[] b = byteArrayBitmapStream.toByteArray();
            s = VRBase64B.encodeBytes(b);
        }catch(Exception e){
        }
        return s;
    }
    
    /**
     * Both fields must be set before start(), which makes them visible to the new thread. result
     * stays empty when there is no bitmap and becomes null if compression fails.
     */
    private class ConvertImgToBase64 extends Thread{
        public ReturnBitmapandString onCompleteReturnString = null;
        Bitmap bitmapToConvert = null;
        String result = "";
        @Override
        public void run(){
            super.run();
            try{
                if(bitmapToConvert != null){
                    result = bitmapToBase64(bitmapToConvert);
                }
            }catch(Exception e){
                VRDebug.logException(e);
            }
            if(onCompleteReturnString != null){
                try{
                    // The callback is posted to the UI thread because it touches views and the
                    // progress dialog.
                    vrActivity.runOnUiThread(new Runnable(){
                        public void run(){
                            onCompleteReturnString.gotResult(bitmapToConvert, result);
                        }
                    });
                }catch(Exception e){
                	VRDebug.logException(e);
                }
            }
        }
    }
}
