package com.normetia.viewranger.ui.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.normetia.htmltextview.HtmlTextView;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRENCoordinate;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.network.api.ImageService;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRTagField;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.mediaplayer.MediaPlayerActivity;
import com.normetia.viewranger.ui.utils.ImageUtils;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utils.WeirdMLUtils;
import com.squareup.pollexor.ThumborUrlBuilder;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Pattern;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class VRDescriptionHtmlTextView extends HtmlTextView {
    /**
     * Stays -1 until showBaseObject sets it; onTextSet passes it to loadImages as the target image
     * width.
     */
    private int mMaxImageWidth = -1;
    /**
     * Audio and video tags keyed by their link, so a click on a link with the same URL plays media
     * instead of opening it; the shown code only adds entries.
     */
    private HashMap<String, VRTagField> mMediaTags = new HashMap<String,VRTagField>();
    /**
     * Set only by the four-argument showBaseObject; when true, the header image and first audio
     * block are removed before rendering.
     */
    private boolean mPopupView = false;
    /**
     * Description being edited; the asynchronous first-image callback reassigns it before
     * rendering.
     */
    String text = null;

    public VRDescriptionHtmlTextView(Context context, AttributeSet as){
        super(context,as);
    }

    /**
     * object must have a description, since it is parsed at once. In popup mode rendering waits
     * for getFirstImage to emit, and the first audio block is removed whatever removeFirstMedia
     * says; otherwise it is removed only when removeFirstMedia is true. progressView may be null.
     */
    public void showBaseObject(final VRBaseObject object, final int maxImageWidth, boolean removeFirstMedia, View progressView) {
        this.mMaxImageWidth = maxImageWidth;
        Vector<VRTagField> dummyMediaTags = new Vector<>();
        // Parses the description's tag fields into dummyMediaTags; only tags whose link is audio
        // or video are kept.
        WeirdMLUtils.addTagField(object.getDescription(), 3, dummyMediaTags);
        for(VRTagField dummyTag: dummyMediaTags){
            if(dummyTag.isLinkAudio() || dummyTag.isLinkVideo()){
                mMediaTags.put(dummyTag.getLink(), dummyTag);
            }
        }
        text = object.getDescription();
        if(mPopupView) {
            WeirdMLUtils.getFirstImage(object, 400, 300)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<VRTagField>() {
                        @Override
                        public void call(VRTagField thumbImage) {
                            if(thumbImage!=null) {
                                // getText() is the tag's raw markup; every occurrence is deleted
                                // so the thumbnail image is not repeated in the body.
                                text = removeHeaderImageTag(text, thumbImage.getText());
                            }
                            if(getFirstMedia(object)!=null) {
                                // getFirstMedia re-parses the original description, not the
                                // already edited text.
                                text = removeFirstMediaTag(text, getFirstMedia(object).getLink());
                            }
                            new ObjectHtmlRenderTask(text, maxImageWidth, progressView).execute();
                        }
                    });
        }else {
            if (getFirstMedia(object) != null && removeFirstMedia) {
                text = removeFirstMediaTag(text, getFirstMedia(object).getLink());
            }
            new ObjectHtmlRenderTask(text, maxImageWidth, progressView).execute();
        }
    }

    /**
     * Popup entry point; it always asks for the first media tag to be removed.
     */
    public void showBaseObject(final VRBaseObject object, final int maxImageWidth, View progressView, boolean isPopupView) {
        mPopupView = isPopupView;
        showBaseObject(object,maxImageWidth,true, progressView);
    }

    /**
     * Returns the first tag in parse order whose link is audio, or null; video tags are skipped
     * here although showBaseObject records them.
     */
    public VRTagField getFirstMedia(VRBaseObject vrBaseObject){
        Vector<VRTagField> dummyMediaTags = new Vector<>();
        WeirdMLUtils.addTagField(vrBaseObject.getDescription(), 3, dummyMediaTags);
        for(VRTagField dummyTag: dummyMediaTags){
            if(dummyTag.isLinkAudio()){
                return dummyTag;
            }
        }
        return null;
    }

    @Override
    protected void onTextSet(){
        Spanned spanned=getSpannedText();
        handleLinks(spanned);
        // Links are rewritten before image loading starts, and both read the spanned text the base
        // class produced.
        loadImages(spanned, mMaxImageWidth);
    }

    /**
     * Removes the first "<sound" ... "/sound>" block when its body contains newTags. Example: in
     * "a<sound src=x.mp3>/sound>b" with "x.mp3", startIndex is 1 and endIndex is 18. The body "
     * src=x.mp3>" contains the link, so characters 1 to 24 go and "ab" remains. With no closing
     * marker, or one before the opening, the text is returned unchanged.
     */
    private String removeFirstMediaTag(String oldDescription,String newTags){
        int startIndex = oldDescription.indexOf("<sound");
        int endIndex = oldDescription.indexOf("/sound>");
        if(endIndex <= startIndex){
            return oldDescription;
        }
        // Skipping 6 characters jumps past "<sound"; the removal below adds 7 to cover all of
        // "/sound>".
        String embedTag = oldDescription.substring(startIndex + 6, endIndex);
        if(endIndex > 0 && embedTag.contains(newTags)) {
            // Pattern.quote makes the block match literally, since URLs contain regex
            // metacharacters such as '.' and '?'.
            oldDescription = oldDescription.replaceFirst(Pattern.quote(oldDescription.substring(startIndex, endIndex + 7)), "");
        }
        return oldDescription;
    }

    private String removeHeaderImageTag(String oldDescription,String newTags){
       // Deletes every occurrence, not just the first.
       if( oldDescription.contains(newTags) ){
           oldDescription = oldDescription.replace(newTags,"");
       }
        return oldDescription;
    }

    /**
     * Each URLSpan is replaced by a VRURLSpan over the same range, so clicks reach this view's
     * handler.
     */
    private void handleLinks(Spanned spanned){
        SpannableStringBuilder builder;
        if(spanned instanceof SpannableStringBuilder){
            builder=(SpannableStringBuilder)spanned;
        }
        else{
            builder=new SpannableStringBuilder(spanned);
        }

        int len = spanned.length();

        for(URLSpan urlSpan:builder.getSpans(0, len, URLSpan.class)){
            VRURLSpan newSpan=new VRURLSpan(urlSpan.getURL());
            // Positions must be read before removeSpan, since a removed span no longer has them.
            int spanStart=builder.getSpanStart(urlSpan);
            int spanEnd=builder.getSpanEnd(urlSpan);
            builder.removeSpan(urlSpan);
            builder.setSpan(newSpan, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        setText(spanned);
    }

    /**
     * For each image span with a source, a local copy is looked up first. The bitmap then loads
     * asynchronously, and on the main thread an ImageSpan scaled to requestedWidth replaces the
     * placeholder.
     */
    private void loadImages(Spanned spanned, final int requestedWidth) {
        SpannableStringBuilder builder;
        if (spanned instanceof SpannableStringBuilder) {
            builder = (SpannableStringBuilder) spanned;
        }
        else {
            builder = new SpannableStringBuilder(spanned);
        }
        final SpannableStringBuilder htmlSpannable = builder;

        int len = htmlSpannable.length();

        for (final ImageSpan img : htmlSpannable.getSpans(0, len, ImageSpan.class)) {
            String url = img.getSource();
            if (url != null) {
                File[] files = VRAppFolderManager.findFilesBlocking(url, true, false, VRAppFolder.subpathsToExcludeForMediaFileSearching());
                if (files.length > 0){
                    url = Uri.decode(Uri.fromFile(files[0]).toString());
                }

                // Sources with any other scheme, such as relative paths with no local match, are
                // not loaded and keep their original span.
                if (url != null && (url.startsWith("http") || url.startsWith("file://") || url.startsWith("content://"))){
                    if (url.startsWith("http")){
                        // Starts from img.getSource(), the remote source, and asks for a fit-in
                        // resize to requestedWidth; height 0 lets the height follow the aspect
                        // ratio.
                        ThumborUrlBuilder urlBuilder = ImageUtils.getImageUrlBuilder(img.getSource());
                        urlBuilder.resize(requestedWidth, 0);
                        urlBuilder.fitIn();
                        // WebP output is only requested from API 17 (JELLY_BEAN_MR1) up.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                            urlBuilder.filter(ThumborUrlBuilder.format(ThumborUrlBuilder.ImageFormat.WEBP));
                        }
                        url = urlBuilder.toUrl();
                    }

                    ImageService.getService().loadBitmap(url)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<Bitmap>() {
                                @Override
                                public void call(final Bitmap bmp) {
                                    Drawable imgDrawable = null;

                                    // A null bitmap gets the cancel drawable. Its bounds stay 0 by
                                    // 0 because the size below is computed only from a bitmap.
                                    if (bmp == null){
                                        imgDrawable = getContext().getResources().getDrawable(R.drawable.cancel);
                                    }
                                    else {
                                        imgDrawable = new BitmapDrawable(getResources(), bmp);
                                    }

                                    DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                                    float actualWidth = 0.0f, actualHeight = 0.0f;
                                    if (bmp != null) {
                                        actualWidth = bmp.getWidth();
                                        actualHeight = bmp.getHeight();
                                        // The size is scaled up by density above 1, then scaled
                                        // down to requestedWidth, keeping the ratio. Example: a
                                        // 300x200 bitmap at density 2 with width 400 becomes
                                        // 600x400, factor 1.5, then 400x266.67, truncated to
                                        // 400x266.
                                        if(dm.density>1.0f) {
                                            actualWidth*=dm.density;
                                            actualHeight*=dm.density;
                                        }
                                        if (actualWidth > requestedWidth) {
                                            float factor = actualWidth / requestedWidth;
                                            actualWidth /= factor;
                                            actualHeight /= factor;
                                        }
                                    }

                                    imgDrawable.setBounds(0, 0, (int) actualWidth, (int) actualHeight);
                                    ImageSpan smiley = new ImageSpan(imgDrawable, img.getSource());

                                    // Positions are read when the bitmap arrives, and the
                                    // placeholder is swapped for the sized span over the same
                                    // range.
                                    int start = htmlSpannable.getSpanStart(img);
                                    int end = htmlSpannable.getSpanEnd(img);
                                    htmlSpannable.removeSpan(img);
                                    htmlSpannable.setSpan(smiley, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    // The whole text is set again once for each image that loads.
                                    setText(htmlSpannable);
                                }
                            }, new Action1<Throwable>() {
                                // Load errors are ignored, so the placeholder span stays.
                                @Override
                                public void call(Throwable throwable) {

                                }
                            });

                }
            }
        }
    }

    private class VRURLSpan extends URLSpan{
        public VRURLSpan(String url){
            super(url);
        }

        @Override public void onClick(View widget){
            boolean bError=false;
            String link = getURL();
            if(mMediaTags.containsKey(link)){
                VRTagField tag = mMediaTags.get(link);
                // Video needs the network; the click counts as handled whether or not playback
                // starts.
                if(tag.isLinkVideo()){
                    bError=true;

                    if (!MiscUtils.isNetworkConnected()) {
                        Toast.makeText(VRDescriptionHtmlTextView.this.getContext(), "You need to be online to play this", Toast.LENGTH_SHORT).show();
                    } else {
                        VRIntentBuilder.startVideoIntentFromUrl(VRDescriptionHtmlTextView.this.getContext(),link, 0);
                    }
                    }
                else if(tag.isLinkAudio()){
                    Intent intent = null;
                    // A local file matching the link is preferred; otherwise the link is streamed
                    // when online.
                    File[] f = VRAppFolderManager.findFilesBlocking(link, true, false, VRAppFolder.subpathsToExcludeForMediaFileSearching());
                    if(f!=null && f.length>0){
                        intent= MediaPlayerActivity.createIntentForAudio(VRDescriptionHtmlTextView.this.getContext(),Uri.fromFile(f[0]));
                    }
                    else if (!MiscUtils.isNetworkConnected()) {
                        Toast.makeText(VRDescriptionHtmlTextView.this.getContext(), "You need to be online to play this", Toast.LENGTH_SHORT).show();
                        bError=true;
                    } else {
                        intent= MediaPlayerActivity.createIntentForAudio(VRDescriptionHtmlTextView.this.getContext(), Uri.parse(link));
                    }
                    if(intent!=null) {
                        try {
                            VRDescriptionHtmlTextView.this.getContext().startActivity(intent);
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }
                        // Counted as handled whether startActivity succeeded or threw.
                        bError=true;
                    }
                }
            }

            if (!bError) {
                try {
                    Uri uri = Uri.parse(link);

                    // loc://map?latitude=-43.543821&longitude=172.47814
                    // loc://map?easting=6416721&northing=5198248
                    if (uri.getScheme().equals("loc") && uri.getAuthority().equals("map")) {

                        String latitudeStr = uri.getQueryParameter("latitude");
                        String longitudeStr = uri.getQueryParameter("longitude");

                        VRCoordinate coordinate = null;

                        if (latitudeStr != null && longitudeStr != null) {
                            coordinate = new VRLatLonCoordinate(Double.parseDouble(latitudeStr), Double.parseDouble(longitudeStr));
                        }
                        if (coordinate == null) {
                            String eastingStr = uri.getQueryParameter("easting");
                            String northingStr = uri.getQueryParameter("northing");

                            if (eastingStr != null && northingStr != null) {
                                // Easting and northing must be integers and are read in the
                                // country currently set in MapSettings.
                                coordinate = new VRENCoordinate(Integer.parseInt(eastingStr), Integer.parseInt(northingStr), MapSettings.getInstance().getCountry());
                            }
                        }

                        if (coordinate != null) {
                            // Opens MainActivity on the map tab, showing a rect built from the
                            // single coordinate.
                            Intent intent = MainActivity.createIntent(VRDescriptionHtmlTextView.this.getContext());

                            MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
                            MainMap.IntentBuilder.showBounds(intent, new VRCoordinateRect(coordinate));


                            VRDescriptionHtmlTextView.this.getContext().startActivity(intent);
                            bError = true;
                        }
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }

            if (!bError) {
                try {
                    // Default URLSpan behaviour; a missing handler activity is only logged.
                    super.onClick(widget);
                }
                catch(ActivityNotFoundException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the display document off the main thread and sets it as HTML on the main thread, with
     * progressView shown while the work runs.
     */
    private class ObjectHtmlRenderTask{
        private String text;
        private Context context;
        private View progressView;

        public void execute(){
            if(progressView!=null) {
                progressView.setVisibility(VISIBLE);
            }
            // The context is captured on the calling thread before the background work uses it.
            context = VRDescriptionHtmlTextView.this.getContext();

            Observable.create(new Observable.OnSubscribe<String>() {
                @Override
                public void call(Subscriber<? super String> subscriber) {
                    subscriber.onNext(WeirdMLUtils.buildDisplayDocument(text, 300, context, null));
                    subscriber.onCompleted();
                }
            })
                    .subscribeOn(VRSchedulers.heavyLiftingForUI())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String html) {
                            if(progressView!=null) {
                                progressView.setVisibility(GONE);
                            }
                            setHtmlFromString(html, null);
                        }
                    });
        }

        public ObjectHtmlRenderTask(String text, int width, final View progressView){
            this.text=text;
            this.progressView = progressView;
        }
    }
}
