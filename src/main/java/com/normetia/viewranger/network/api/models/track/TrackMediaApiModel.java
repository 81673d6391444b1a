/*
 * Holds a track's media as sent by the server: per-source counts and error strings, plus a
 * UserMedia container with lists of uploaded photos, tweets, Flickr items and Picasa items. Item
 * classes pick an image URL to suit the screen width, strip media links out of tweet text and
 * report a time taken through the shared AbstractMediaApiModel contract. The top-level model edits
 * its photo list with deletePhoto and rebuilds its counts from the lists with fixCounts.
 * deletePhoto leaves the counts as they were, so they lag until fixCounts runs.
 */
package com.normetia.viewranger.network.api.models.track;

import android.content.Context;

import com.normetia.viewranger.models.ObservableModel;
import com.normetia.viewranger.network.api.models.DateApiModel;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import rx.Observable;
import rx.subjects.PublishSubject;

public class TrackMediaApiModel implements Serializable, ObservableModel {

    public String TrackId;
    /**
     * Counts as received from the server; fixCounts overwrites all of them except PicasaCount with
     * values taken from the lists.
     */
    public int TotalCount;
    public int FlickrCount;
    public int PicasaCount;
    public int TwitterCount;
    public int UserPhotosCount;

    public String FlickrError;
    public String PicasaError;
    public String TwitterError;

    public UserMedia UserMedia;

    /**
     * Returned as-is by getModificationObservable; transient, so it is left out when the model is
     * serialized.
     */
    private transient PublishSubject<Object> modificationSubject = PublishSubject.create();


    /**
     * Container for the per-source media lists; getUserPhotoById, deletePhoto and fixCounts each
     * null-check the lists they read before using them.
     */
    public static class UserMedia implements Serializable {

        public ArrayList<UserPhotoApiModel> UserPhotos;

        public ArrayList<TwitterMediaInfo> Twitter;

        public ArrayList<FlickrMediaInfo> Flickr;

        public ArrayList<PicasaMediaInfo> Picasa;

        public ArrayList<FlickrMediaInfo> getSortedFlickr(){
            // An empty Flickr list gives null, but a non-empty list whose items are all filtered
            // out gives an empty list, so callers see two different "nothing" results.
            if (Flickr.size() == 0) {
                return null;
            }
            else {
                ArrayList<FlickrMediaInfo> sorted = new ArrayList<FlickrMediaInfo>();

                for(FlickrMediaInfo info : Flickr){
                    // Keeps only items whose Deleted is explicitly false; a null Deleted is
                    // dropped just like true, the same rule fixCounts uses.
                    if(info.Deleted != null && !info.Deleted){
                            sorted.add(info);
                        }
                    }

                // Orders by photo_time_taken as plain strings, which matches time order only when
                // every value shares one zero-padded, most-significant-first format.
                Collections.sort(sorted, new Comparator<FlickrMediaInfo>() {
                    @Override
                    public int compare(FlickrMediaInfo lhs, FlickrMediaInfo rhs) {
                        return lhs.photo_time_taken.compareTo(rhs.photo_time_taken);
                    }
                });
                return sorted;
            }
        }


        public static class PicasaMediaInfo implements Serializable, ObservableModel{
            public String Date;
            public String Icon;
            public String Description;
            public String Text;
            public String Latitude;
            public String Longitude;
            public HashMap<String, String> URLs;
            public String Id;
            public String photo_time_taken;
            public Boolean Deleted;
            private Boolean CoverPhoto;

            // Picks the smallest size wider than the screen, or the next smaller one if that is far too wide
            public String getURLs(Context mContext) {
                // Null when URLs is null. Each key is read as a width before its first 'x'
                // ("1024x768" gives 1024); a key with no 'x' or a non-numeric width throws, null
                // URLs are skipped, and keys with equal widths keep just one URL.
                if (this.URLs != null) {
                    HashMap<Integer, String> sizesmap = new HashMap<>();

                    for (Map.Entry<String, String> entry : URLs.entrySet()) {
                        if(entry.getValue() != null) {
                            sizesmap.put(Integer.parseInt(entry.getKey().substring(0, entry.getKey().indexOf("x"))), entry.getValue());
                        }
                    }

                    // The TreeMap walks widths in ascending order; lower starts at the smallest
                    // width and then follows each width that is not wider than the screen.
                    Map<Integer, String> map = new TreeMap<Integer, String>(sizesmap);
                    Iterator it = map.keySet().iterator();
                    int lower = 0;

                    while (it.hasNext()) {
                        int key = (Integer) it.next();
                        if (lower == 0) {
                            lower = key;
                        }
                        // With a 1080 px screen, widths 640, 1024 and 1600 return the 1024 URL
                        // because 1600 exceeds 1180, while widths 640 and 1150 return the 1150
                        // URL. If the very first width is already too wide, lower is that width,
                        // so it is returned.
                        if (ScreenUtils.getScreenWidthInPx(mContext) < key) {
                            if (key > ScreenUtils.getScreenWidthInPx(mContext) + 100) {
                                return map.get(lower);
                            } else
                                return map.get(key);
                        }
                        if (lower < key) {
                            lower = key;
                        }
                    }
                    // Reached when no width exceeds the screen, returning the largest; an empty
                    // map leaves lower at 0, so the lookup finds nothing unless a width of 0 was
                    // parsed.
                    return map.get(lower);
                }
                return null;
            }

            public String getId(){
                return Id;
            }

            public void setTrackID(String id){
                trackid = id;
            }

            public String getTrackID(){
                return trackid;
            }
            public String trackid;

            @Override
            public Observable<Object> getModificationObservable() {
                return null;
            }
        }
        /**
         * Flickr item; unlike the other item types here, it hands out a real modification
         * observable, created on demand.
         */
        public static class FlickrMediaInfo extends AbstractMediaApiModel implements Serializable
        {
            public String Id;
            public String TrackDateTime;
            public String userDateTime;
            public String Icon;
            public String Description;
            public String Title;
            public String Latitude;
            public String Longitude;
            public HashMap<String, String> URLs;
            public String photo_time_taken;
            public Boolean Deleted;
            private Boolean CoverPhoto;


            // Like the Picasa variant, but never settles on an original ("o") size unless it is the first one
            public String getURLs(Context mContext) {
                if (this.URLs != null) {
                    HashMap<Integer, String> sizesmap = new HashMap<>();
                    String sizeletter = "m";
                    for (Map.Entry<String, String> entry : URLs.entrySet()) {
                        if(entry.getValue() != null) {
                            // Same width parsing as the Picasa variant: the number before the
                            // first 'x' of each key, skipping null URLs.
                            sizesmap.put(Integer.parseInt(entry.getKey().substring(0, entry.getKey().indexOf("x"))), entry.getValue());
                        }
                    }

                    Map<Integer, String> map = new TreeMap<Integer, String>(sizesmap);
                    Iterator it = map.keySet().iterator();
                    int lower = 0;

                    while (it.hasNext()) {
                        int key = (Integer) it.next();
                        // The size letter is the single character five places from the end of the
                        // URL; a URL shorter than five characters throws here.
                        sizeletter =map.get(key).substring(map.get(key).length()-5,map.get(key).length()-4);
                        if (lower == 0) {
                            lower = key;
                        }
                        if (ScreenUtils.getScreenWidthInPx(mContext) < key) {
                            if (key > ScreenUtils.getScreenWidthInPx(mContext) + 100) {
                                return map.get(lower);
                            }
                            else {
                                // At a width that fits, a URL whose letter is 'o' gives way to the
                                // current lower width; with a 1080 px screen, widths 800 and 1100
                                // with 1100 marked 'o' return the 800 URL.
                                return sizeletter.equalsIgnoreCase("o")?map.get(lower):map.get(key);
                            }
                        }
                        // The fallback after the loop is therefore the largest non-'o' width up to
                        // the screen width; for example, with a 1080 px screen and widths 640 and
                        // 1024 where 1024 is 'o', the result is the 640 URL.
                        if (lower < key && !sizeletter.equalsIgnoreCase("o")) {
                            lower = key;
                        }
                    }
                    return map.get(lower);
                }
                return null;
            }

            /**
             * Reverse lookup from a URL to its size key, comparing ignoring case, so a URL chosen
             * by getURLs can be mapped back to its "WxH" key; null for a null url or no match.
             */
            public String getMediaSize(String url){
                if(url == null){
                    return null;
                }
                for (Map.Entry<String, String> entry : URLs.entrySet()) {
                    if (url.equalsIgnoreCase(entry.getValue())) {
                        return entry.getKey();
                    }
                }
                return null;
            }

            public String getId(){
                return Id;
            }

            public void setTrackID(String id){
                trackid = id;
            }

            public String getTrackID(){
                return trackid;
            }
            public String trackid;

            @Override
            public Observable<Object> getModificationObservable() {
                return getModificationSubject().asObservable();
            }

            /**
             * Created on first request by the getter below rather than at construction, because a
             * transient field is left null after Java deserialization; each later call reuses the
             * same subject.
             */
            private transient PublishSubject<Object> mModificationSubject = null;

            private PublishSubject<Object> getModificationSubject() {
                if (mModificationSubject == null){
                    mModificationSubject = PublishSubject.create();
                }
                return mModificationSubject;
            }

            public String getTimeTaken(){
                return photo_time_taken;
            }

            /**
             * Reads each key as width before the 'x' and height after it. True as soon as any one
             * size is wider than tall; false for an empty map.
             */
            public boolean isImageLandscape() {

                // With keys 640x480 and 480x640, HashMap order decides which is read first, but
                // the answer is true either way; a key lacking 'x' or with non-numeric parts
                // throws.
                for (String key: URLs.keySet()) {
                    int width = Integer.parseInt(key.substring(0, key.indexOf("x")));
                    int height = Integer.parseInt(key.substring(key.indexOf("x")+1, key.length()));
                    if(width > height){
                        return true;
                    }
                }
                return false;
            }
        }

        public static class UserPhotoApiModel extends AbstractMediaApiModel
            implements Serializable {

            public String id;
            public String title;
            public String photo;
            public String uuid;
            public DateApiModel timeTaken;
            public String description;
            public double latitude;
            public double longitude;
            public int height;
            public int width;
            public int main;
            public int featured;
            public String Icon;

            /**
             * An Integer, so it stays null until setTrackPoiId is called; the setter takes an int,
             * so it can't be set back to null.
             */
            private Integer trackPoiId;

            private String trackServerId;
            public void setTrackServerId(String id) {
                trackServerId = id;
            }
            public String getTrackServerId() {
                return trackServerId;
            }
            public void setTrackPoiId(int id) {
                trackPoiId = id;
            }
            public Integer getTrackPoiId() {
                return trackPoiId;
            }

            public String getTimeTaken(){
                // Unwraps the DateApiModel's date string; without timeTaken, the literal "xxx" is
                // returned instead of null.
                if(timeTaken != null){
                    return timeTaken.date;
                }else
                return "xxx";
            }
            @Override
            public Observable<Object> getModificationObservable() {
                return null;
            }
        }

        /**
         * One-field wrapper whose Photo field holds a single UserPhotoApiModel.
         */
        public static class UserPhotoUploadApiModel {
            public UserPhotoApiModel Photo;
        }

        /**
         * Tweet item: Raw holds the tweet payload, and getTweetDate and retweetedtweet read it, so
         * both need Raw to be set.
         */
        public static class TwitterMediaInfo extends com.normetia.viewranger.network.api.models.track.TrackMediaApiModel.UserMedia.AbstractMediaApiModel{
            public Tweet Raw;
            public String Date ;
            public String Id;
            public String Icon;
            public String Text;
            public String Latitude ;
            public String Longitude ;
            public Boolean Deleted;
            public String photo_time_taken;
            public String trackid;
            private Boolean CoverPhoto;

            public static class Tweet implements Serializable{

                public String created_at;
                public String full_text;
                public User user;
                public Entities entities;
                public Retweet retweeted_status;

                public static class Retweet implements Serializable{

                    public String text;
                    public Integer[] indices;
                    public OriginaltweetUser user;
                    public Entities entities;

                    public OriginaltweetUser getOriginaltweetedUser(){
                        if(user == null){
                            return null;
                        }
                        return user;
                    }

                    public String getOriginalTweet(){
                        if(text == null){
                            return null;
                        }
                        // When a photo media entry exists, the text in its [start, end) span is
                        // cut out, together with any repeat of that same text, since replace is
                        // used. The span at the first urls entry's indices is then read from the
                        // shortened text and swapped for its expanded form by getinlinedisplayUrl.
                        // Reading entities here relies on it being set whenever text is.
                        if(entities.media != null && entities.media.size() > 0 && entities.getUrlStartIndex() != null) {
                            String tweet_text = text.replace(text.substring(entities.getUrlStartIndex(), entities.getUrlEndIndex()), "");
                            if(entities.urls != null && entities.urls.size() > 0) {
                                String display_url = tweet_text.substring(entities.getDisplayUrlStartIndex(), entities.getDisplayUrlEndIndex());
                                tweet_text = tweet_text.replace(display_url, entities.getinlinedisplayUrl(display_url));
                            }
                            return tweet_text;
                        }
                        if(entities.urls != null && entities.urls.size() > 0) {
                            String display_url = text.substring(entities.getDisplayUrlStartIndex(), entities.getDisplayUrlEndIndex());
                            return text.replace(display_url, entities.getinlinedisplayUrl(display_url));
                        }
                        return text;
                    }

                    public static class OriginaltweetUser implements Serializable{
                        public String name;
                        public String screen_name;
                        public String profile_image_url;
                    }

                    public static class Entities implements Serializable{
                        public ArrayList<Media> media;
                        public ArrayList<urls> urls;

                        public static class Media implements Serializable {
                            public Integer[] indices;
                            public String media_url;
                            public String type;
                            public Size sizes;


                            public static  class Size implements Serializable{

                                public Aspect large;
                                public Aspect medium;
                                public Aspect small;
                                public Aspect thumb;


                                public static class Aspect implements Serializable {
                                    public String resize;
                                    public int w;
                                    public int h;
                                }

                                /**
                                 * Returns the four variants in order large, medium, small, thumb;
                                 * absent ones appear as null entries rather than being dropped.
                                 */
                                public ArrayList<Aspect> getAllsizes(){

                                    ArrayList<Aspect> sizes = new ArrayList<Aspect>();
                                       sizes.add(large);
                                       sizes.add(medium);
                                       sizes.add(small);
                                       sizes.add(thumb);


                                    if(sizes.size() >  0){
                                        return sizes;
                                    }
                                    return null;
                                }
                            }

                        }

                        public static class urls implements Serializable{
                            public String url;
                            public String display_url;
                            public String expanded_url;
                            public Integer[] indices;
                        }

                        /**
                         * Start index of the first media entry whose type is "photo", ignoring
                         * case, or null when there is none; getUrlEndIndex reads the end of that
                         * same entry, so together they form one span.
                         */
                        public Integer getUrlStartIndex(){

                            if(media != null) {
                                if (media.size() > 0) {
                                    for (Media mediaobj : media) {
                                        if (mediaobj.type.equalsIgnoreCase("photo")) {
                                            return mediaobj.indices[0];
                                        }

                                    }
                                }
                            }
                            return null;
                        }

                        public Integer getUrlEndIndex(){
                            if(media != null) {
                                if (media.size() > 0) {
                                    for (Media mediaobj : media) {
                                        if (mediaobj.type.equalsIgnoreCase("photo")) {
                                            return mediaobj.indices[1];
                                        }

                                    }
                                }
                            }
                            return null;
                        }

                        /**
                         * Looks the argument up among the url fields, ignoring case, and returns
                         * the first match's expanded_url; with no urls or no match, the argument
                         * comes back unchanged.
                         */
                        public String getinlinedisplayUrl(String display_urlp){
                            String inlineurl = display_urlp;
                            if(urls != null) {
                                if (urls.size() > 0) {
                                    for (urls urlsobj : urls) {
                                        if (urlsobj.url.equalsIgnoreCase(inlineurl)) {
                                            inlineurl = urlsobj.expanded_url;
                                            return inlineurl;
                                        }
                                    }
                                }
                            }
                            return inlineurl;
                        }

                        /**
                         * Only the first urls entry is ever read, since the loop returns on its
                         * first pass; null when urls is null or empty. getDisplayUrlEndIndex
                         * follows the same rule for the end index.
                         */
                        public Integer getDisplayUrlStartIndex(){
                            if(urls != null) {
                                if (urls.size() > 0) {
                                    for (urls mediaobj : urls) {
                                        return mediaobj.indices[0];
                                    }
                                }
                            }
                            return null;
                        }

                        public Integer getDisplayUrlEndIndex(){
                            if(urls != null) {
                                if (urls.size() > 0) {
                                    for (urls mediaobj : urls) {
                                        return mediaobj.indices[1];
                                    }
                                }
                            }
                            return null;
                        }
                    }
                }

                /**
                 * Tweet-level entities carry media only, with no urls list, so only the photo span
                 * is available here.
                 */
                public static class Entities implements Serializable{
                    public ArrayList<Media> media;
                    public static class Media implements Serializable {
                        public Integer[] indices;
                        public String media_url;
                        public String type;
                    }

                    /**
                     * media_url of the first entry whose type is "photo", ignoring case; null when
                     * media is null, empty or holds no photo.
                     */
                    public String getTweetUrl(){

                        if (media != null) {
                            if (media.size() > 0) {
                                for (Media mediaobj : media) {
                                    if (mediaobj.type.equalsIgnoreCase("photo")) {
                                        return mediaobj.media_url;
                                    }
                                }
                            }
                        }
                        return null;
                    }

                    /**
                     * Same photo-span lookup as the retweet's entities, run over this class's own
                     * Media type.
                     */
                    public Integer getUrlStartIndex(){

                        if(media != null) {
                            if (media.size() > 0) {
                                for (Media mediaobj : media) {
                                    if (mediaobj.type.equalsIgnoreCase("photo")) {
                                        return mediaobj.indices[0];
                                    }

                                }
                            }
                        }
                        return null;
                    }

                    public Integer getUrlEndIndex(){
                        if(media != null) {
                            if (media.size() > 0) {
                                for (Media mediaobj : media) {
                                    if (mediaobj.type.equalsIgnoreCase("photo")) {
                                        return mediaobj.indices[1];
                                    }

                                }
                            }
                        }
                        return null;
                    }
                }

                public static class User implements Serializable {
                    public String name;
                    public String screen_name;
                    public String profile_image_url;
                }

                public String getTweetText(){
                     if(full_text != null) {
                         String tweet_text = full_text;
                         // Cuts the first photo's [start, end) span out of full_text, and any
                         // repeat of that text as well; without a photo, full_text is returned as
                         // it is. Reading entities here relies on it being set whenever full_text
                         // is.
                         if(entities.media != null && entities.getUrlStartIndex() != null) {
                             String mediaurl = tweet_text.substring(entities.getUrlStartIndex(),entities.getUrlEndIndex());
                              return full_text.replace(mediaurl, "");
                         }
                         else
                         {
                             return full_text;
                         }
                     }

                    return null;
                }

                public User getUser(){
                    if(user == null){
                        return null;
                    }
                        return user;
                }

            }

            public String getTweetDate(Context mcontext){
                String date = null;
                try {
                    // Day and month names are parsed in US English whatever the device locale,
                    // with the zone read as a numeric offset; the result is then formatted as a
                    // medium-style date in the device locale. A parse failure is logged and gives
                    // null.
                    SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.US);
                    Date receivedDate =  format.parse(Raw.created_at);

                    date = DateFormat.getDateInstance(DateFormat.MEDIUM,
                            Locale.getDefault()).format(receivedDate);

                    return date;

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                return null;
            }

            public boolean retweetedtweet(){

                if(Raw.retweeted_status != null){
                    return true;
                }else
                return false;
            }

            public String getId(){
                return Id;
            }

            public void setTrackID(String id){
                trackid = id;
            }

            public String getTrackID(){
                return trackid;
            }

            @Override
            public String getTimeTaken() {
                return photo_time_taken;
            }

            @Override
            public Observable<Object> getModificationObservable() {
                return null;
            }
        }

        /**
         * Shared base of FlickrMediaInfo, UserPhotoApiModel and TwitterMediaInfo: each supplies
         * getTimeTaken and, through ObservableModel, a modification observable. PicasaMediaInfo
         * implements ObservableModel directly instead.
         */
        public static abstract class AbstractMediaApiModel implements Serializable, ObservableModel {

            public abstract String getTimeTaken();

        }

        public UserPhotoApiModel getUserPhotoById(String photoID) {
            if (UserPhotos == null) {
                return null;
            }

            // Linear search comparing ids with equals; the first match wins, and null comes back
            // when nothing matches.
            for (UserPhotoApiModel photo : UserPhotos) {
                if (photo.id.equals(photoID)) {
                    return photo;
                }
            }
            return null;
        }
    }

    @Override
    public Observable<Object> getModificationObservable() {
        return modificationSubject;
    }

    public boolean deletePhoto(String photoID) {
        if (UserMedia == null) {
            return false;
        }

        if (UserMedia.UserPhotos ==  null) {
            return false;
        }

        // Removing through the iterator lets the list change during the walk without a
        // ConcurrentModificationException; only the first photo with a matching id is removed. The
        // count fields keep their old values until fixCounts runs.
        Iterator<UserMedia.UserPhotoApiModel> iter = UserMedia.UserPhotos.iterator();
        while (iter.hasNext()) {
            UserMedia.UserPhotoApiModel item = iter.next();
            if (item.id.equals(photoID)) {
                iter.remove();
                return true;
            }
        }
        return false;
    }

    public void fixCounts() {
        // With no UserMedia, every count keeps its previous value.
        if (UserMedia == null) {
            return;
        }

        int twitterCount = 0;
        if (UserMedia.Twitter != null ){
            for (UserMedia.TwitterMediaInfo twitter : UserMedia.Twitter) {
                // Tweets and Flickr items count only when Deleted is explicitly false; a null
                // Deleted counts as deleted.
                if(twitter.Deleted != null && !twitter.Deleted){
                    twitterCount++;
                }
            }
        }

        int flickrCount = 0;
        if (UserMedia.Flickr != null ){
            for (UserMedia.FlickrMediaInfo flickr : UserMedia.Flickr) {
                if(flickr.Deleted != null && !flickr.Deleted){
                    flickrCount++;
                }
            }
        }

        // User photos carry no Deleted flag, so every entry in the list counts.
        int userPhotoCount = 0;
        if (UserMedia.UserPhotos != null) {
            userPhotoCount = UserMedia.UserPhotos.size();
        }

        // Picasa items are not counted, are left out of TotalCount, and PicasaCount keeps its old
        // value. For example, tweets marked false and true, Flickr items false, false and null,
        // and four user photos give 1 + 2 + 4 = 7.
        int total = twitterCount + flickrCount + userPhotoCount;

        this.TwitterCount = twitterCount;
        this.FlickrCount = flickrCount;
        this.UserPhotosCount = userPhotoCount;
        this.TotalCount = total;
    }

}
