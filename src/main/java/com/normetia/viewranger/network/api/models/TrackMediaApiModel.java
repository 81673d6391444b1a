/*
 * Serializable response model for a track's social media: per-source counts and error texts, plus
 * a UserMedia holder with Picasa, Twitter and Flickr item lists. Item helpers pick an image URL
 * sized to the screen width, strip photo links from tweet text, swap short links for expanded ones
 * and reformat tweet dates. The top-level model and Flickr items create their PublishSubject
 * lazily because the transient field is null after Java deserialization. Picasa and Twitter items
 * return null from getModificationObservable.
 */
package com.normetia.viewranger.network.api.models;

import android.content.Context;

import com.normetia.viewranger.models.ObservableModel;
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
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import rx.Observable;
import rx.subjects.PublishSubject;

public class TrackMediaApiModel implements ObservableModel, Serializable {


    public int TwitterCount;
    public int FlickrCount;
    public int PicasaCount;
    public int TotalCount;
    public String TrackId;
    public String TwitterError;
    public String FlickrError;
    public String PicasaError;
    public UserMedia UserMedia;


    /**
     * Transient, so the subject is not serialized and is null after Java deserialization; the
     * getter below recreates it.
     */
    private transient PublishSubject<Object> modificationSubject = PublishSubject.create();

    @Override
    public Observable<Object> getModificationObservable() {
        if (modificationSubject == null) {
            modificationSubject = PublishSubject.create();
        }
        return modificationSubject;
    }



    public static class UserMedia implements Serializable {
        public ArrayList<PicasaMediaInfo> Picasa;
        public ArrayList<TwitterMediaInfo> Twitter;
        public ArrayList<FlickrMediaInfo> Flickr;


        /**
         * Keeps only items whose Deleted is explicitly false, so items with a null Deleted are
         * dropped too. Flickr must be non-null, and an empty Flickr list returns null instead of
         * an empty list.
         */
        public ArrayList<FlickrMediaInfo> getSortedFlickr() {

            ArrayList<FlickrMediaInfo> SortFlickrInfo = null;
            if (Flickr.size() == 0)
                return null;

            SortFlickrInfo = new ArrayList<FlickrMediaInfo>();
            for (final UserMedia.FlickrMediaInfo item : Flickr) {
                if (item.Deleted != null) {
                    if (!item.Deleted) {
                        SortFlickrInfo.add(item);
                    }
                }
            }
            // The comparison is a plain string compare, so it gives time order only if
            // photo_time_taken sorts lexically. Every kept item needs a non-null photo_time_taken.
            Collections.sort(SortFlickrInfo, new Comparator<UserMedia.FlickrMediaInfo>() {
                public int compare(UserMedia.FlickrMediaInfo a, UserMedia.FlickrMediaInfo b) {
                    return a.photo_time_taken.compareTo(b.photo_time_taken);
                }
            });
            return SortFlickrInfo;
        }


        public static class PicasaMediaInfo implements ObservableModel, Serializable {


            public String Icon;
            public String Id;
            public String Text;
            public String Date;
            public String Description;
            public String Latitude;
            public String Longitude;
            public Boolean Deleted;
            public String photo_time_taken;
            private Boolean CoverPhoto;
            public HashMap<String, String> URLs;
            public String trackid;


            /**
             * Each key must start with an integer width followed by x. The method maps width to
             * URL, walks the widths in ascending order and tracks in min the largest width that
             * fits the screen. It returns the first wider image if it is no more than 100 px wider
             * than the screen, otherwise min. Example with a 1080 px screen and widths 640, 1024
             * and 1600: min becomes 640, then 1024, and 1600 exceeds 1180, so the 1024 URL is
             * returned. With widths 640 and 1100, the 1100 URL is returned.
             */
            public String getURLs(Context mcontext) {

                if (URLs != null) {

                    // Keyed by width only, so two sizes with the same width keep whichever entry
                    // the HashMap iteration reaches last. Entries with null URLs are skipped.
                    HashMap<Integer, String> urls = new HashMap<>();
                    int width = 0;


                    // Checking suitable image resolution based on screen resolution
                    for (Entry<String, String> map : URLs.entrySet()) {
                        if (map.getValue() != null) {
                            width = Integer.parseInt((map.getKey()).substring(0, (map.getKey()).indexOf("x")));
                            urls.put(width, map.getValue());
                        }
                    }

                    // The TreeMap orders the widths ascending, which the early returns below rely
                    // on.
                    Map<Integer, String> urlswidthsorted = new TreeMap<>(urls);
                    Set<Integer> entries = urlswidthsorted.keySet();
                    Iterator<Integer> Url = entries.iterator();
                    int min = 0;
                    while (Url.hasNext()) {
                        int key = Url.next();

                        // Seeded with the smallest width, so if even that exceeds the screen by
                        // more than 100 px, the smallest image is still returned.
                        if (min == 0) {
                            min = key;
                        }

                        // The screen width is read again on each comparison; 100 px is the
                        // tolerance for taking a slightly larger image.
                        if (ScreenUtils.getScreenWidthInPx(mcontext) < key) {
                            if (key > ScreenUtils.getScreenWidthInPx(mcontext) + 100) {
                                return urls.get(min);
                            } else {
                                return urls.get(key);
                            }

                        } else {
                            if (min < key) {
                                min = key;
                            }

                        }

                    }

                    // Reached when no width exceeds the screen, so the largest image is returned.
                    // If every URL was null, min stays 0 and get returns null.
                    return urls.get(min);


                }

                return null;
            }

            public String getId() {
                return Id;
            }

            public void setTrackID(String userTrackId) {
                trackid = userTrackId;
            }

            public String getTrackID() {
                return trackid;
            }

            /**
             * Picasa items offer no modification stream; callers receive null.
             */
            @Override
            public Observable<Object> getModificationObservable() {
                return null;
            }
        }

        public static class TwitterMediaInfo implements ObservableModel, Serializable {

            private Boolean CoverPhoto;
            public String Date;
            public Boolean Deleted;
            public String Icon;
            public String Id;
            public String Latitude;
            public String Longitude;
            public Tweet Raw;
            public String Text;
            public String photo_time_taken;
            public String trackid;

            public String getId() {

                return Id;
            }

            public void setTrackID(String userTrackId) {
                trackid = userTrackId;
            }

            public String getTrackID() {
                return trackid;
            }

            public static class Tweet implements Serializable {
                public String created_at;
                public Entities entities;
                public Retweet retweeted_status;
                public User user;
                public String text;


                /**
                 * Removes the text covered by the first photo's indices. replace drops every
                 * occurrence of that substring, not just the indexed span. For example, "Summit
                 * view PIC" with indices 12 and 15 becomes "Summit view ". entities must be
                 * non-null whenever text is set.
                 */
                public String getTweetText() {
                    if (text != null) {
                        // If media holds no item of type photo, the start index is null and the
                        // text comes back unchanged.
                        if (entities.media != null && entities.getUrlStartIndex() != null) {
                            return text.replace(text.substring(
                                    entities.getUrlStartIndex(),
                                    entities.getUrlEndIndex()), "");
                        } else {
                            return text;
                        }

                    } else {
                        return null;
                    }
                }

                public User getUser() {
                    if (user != null) {
                        return user;
                    } else {
                        return null;
                    }
                }

                public static class Retweet implements Serializable {
                    public Integer[] indices;
                    public String text;
                    public OriginaltweetUser user;
                    public Entities entities;


                    public OriginaltweetUser getOriginaltweetedUser() {
                        if (user != null) {
                            return user;
                        } else {
                            return null;
                        }

                    }

                    /**
                     * Works in two steps. First the photo link is stripped as in getTweetText.
                     * Then the text at the first urls entry's indices is replaced by its expanded
                     * form from getinlinedisplayUrl. entities must be non-null when text is set.
                     */
                    public String getOriginalTweet() {


                        String formatcurl;
                        if (text != null) {
                            if (entities.media != null && entities.media.size() > 0
                                    && entities.getUrlStartIndex() != null) {

                                String textWithoutCurl = text.replace(text.substring(
                                        entities.getUrlStartIndex(),
                                        entities.getUrlEndIndex()), "");

                                if (entities.urls != null && entities.urls.size() > 0) {

                                    // The display-url indices are applied to the already stripped
                                    // text and are taken from the first urls entry only.
                                    String url = textWithoutCurl.substring(
                                            entities.getDisplayUrlStartIndex(),
                                            entities.getDisplayUrlEndIndex());


                                    // replace swaps every occurrence of the extracted substring
                                    // for the expanded URL. If no entry's url matches, the
                                    // substring is put back unchanged.
                                    formatcurl = textWithoutCurl.replace(textWithoutCurl.substring(
                                            entities.getDisplayUrlStartIndex(),
                                            entities.getDisplayUrlEndIndex()), entities.getinlinedisplayUrl(url));
                                    return formatcurl;
                                } else {
                                    return textWithoutCurl;
                                }

                            } else {


                                if (entities.urls != null && entities.urls.size() > 0) {

                                    // With no photo to strip, the indices apply to the original
                                    // text directly.
                                    String url = text.substring(
                                            entities.getDisplayUrlStartIndex(),
                                            entities.getDisplayUrlEndIndex());

                                    formatcurl = text.replace(text.substring(
                                            entities.getDisplayUrlStartIndex(),
                                            entities.getDisplayUrlEndIndex()), entities.getinlinedisplayUrl(url));
                                    return formatcurl;
                                } else {
                                    return text;
                                }

                            }
                        } else {
                            return null;
                        }
                    }


                    /**
                     * Entities of the retweeted status: photo media used for stripping and url
                     * entries used for expansion.
                     */
                    public static class Entities implements Serializable {

                        public ArrayList<Media> media;
                        public ArrayList<urls> urls;


                        public static class Media implements Serializable {
                            public Integer[] indices;
                            public String media_url;
                            public String type;
                            public Size sizes;

                            public static class Size implements Serializable {
                                public Aspect thumb;
                                public Aspect large;
                                public Aspect medium;
                                public Aspect small;

                                public static class Aspect implements Serializable {
                                    public String resize;
                                    public int w;
                                    public int h;
                                }


                                /**
                                 * Always returns a four-entry list ordered large, medium, small,
                                 * thumb. Entries are null for sizes the payload lacked.
                                 */
                                public ArrayList<Aspect> getAllsizes() {
                                    ArrayList<Aspect> size = new ArrayList<>();

                                    size.add(large);
                                    size.add(medium);
                                    size.add(small);
                                    size.add(thumb);

                                    if (size.size() > 0) {
                                        return size;
                                    } else {
                                        return null;
                                    }
                                }
                            }
                        }


                        public static class urls implements Serializable {
                            public String display_url;
                            public String expanded_url;
                            public String url;
                            public Integer[] indices;

                        }

                        /**
                         * Returns the start index of the first media item whose type is photo,
                         * ignoring case, or null when there is none. Every item checked before it
                         * needs a non-null type and at least one index.
                         */
                        public Integer getUrlStartIndex() {
                            if (media != null && media.size() > 0) {
                                for (Media item : media) {
                                    if (item.type.equalsIgnoreCase("photo")) {
                                        return item.indices[0];
                                    }
                                }
                            }

                            return null;
                        }

                        /**
                         * End index of the same first photo item, so it pairs with
                         * getUrlStartIndex to bound the substring to remove.
                         */
                        public Integer getUrlEndIndex() {


                            if (media != null && media.size() > 0) {
                                for (Media item : media) {
                                    if (item.type.equalsIgnoreCase("photo")) {
                                        return item.indices[1];
                                    }
                                }
                            }

                            return null;
                        }

                        /**
                         * Returns the expanded_url of the first entry whose url equals the
                         * argument ignoring case, and the argument itself when nothing matches or
                         * the list is empty. Each url checked must be non-null.
                         */
                        public String getinlinedisplayUrl(String url) {

                            if (urls != null && urls.size() > 0) {
                                for (urls item : urls) {


                                    if (item.url.equalsIgnoreCase(url)) {
                                        return item.expanded_url;
                                    }

                                }
                                return url;
                            } else
                                return url;


                        }

                        /**
                         * Only the first urls entry is read, because the loop returns on its first
                         * pass.
                         */
                        public Integer getDisplayUrlStartIndex() {

                            if (urls != null && urls.size() > 0) {
                                for (urls item : urls) {

                                    return item.indices[0];
                                }
                            }

                            return null;
                        }

                        /**
                         * End index from that same first entry, so the start and end indices bound
                         * the same link.
                         */
                        public Integer getDisplayUrlEndIndex() {

                            if (urls != null && urls.size() > 0) {
                                for (urls item : urls) {
                                    return item.indices[1];
                                }
                            }

                            return null;
                        }

                    }

                    public static class OriginaltweetUser implements Serializable {
                        public String name;
                        public String screen_name;
                        public String profile_image_url;
                    }

                }

                /**
                 * Entity set of the tweet itself, which holds only media.
                 */
                public static class Entities implements Serializable {


                    public ArrayList<Media> media;

                    /**
                     * Returns the media_url of the first photo item, matched ignoring case, or
                     * null when there is none.
                     */
                    public String getTweetUrl() {


                        if (media != null && media.size() > 0) {
                            for (Media item : media) {
                                if (item.type.equalsIgnoreCase("photo")) {
                                    return item.media_url;
                                }
                            }
                        }

                        return null;
                    }

                    /**
                     * Same photo lookup as the retweet entities, so getTweetText strips the same
                     * kind of span.
                     */
                    public Integer getUrlStartIndex() {


                        if (media != null && media.size() > 0) {
                            for (Media item : media) {
                                if (item.type.equalsIgnoreCase("photo")) {
                                    return item.indices[0];
                                }
                            }
                        }

                        return null;
                    }

                    public Integer getUrlEndIndex() {


                        if (media != null && media.size() > 0) {
                            for (Media item : media) {
                                if (item.type.equalsIgnoreCase("photo")) {
                                    return item.indices[1];
                                }
                            }
                        }

                        return null;
                    }


                    public static class Media implements Serializable {
                        public Integer[] indices;
                        public String media_url;
                        public String type;
                    }

                }

                public static class User implements Serializable {
                    public String name;
                    public String screen_name;
                    public String profile_image_url;
                }
            }

            /**
             * Parses Raw.created_at with a fixed pattern of day name, month, day, time, numeric
             * zone and year. It reformats the result as a MEDIUM date in the device locale and
             * returns null when parsing fails. Raw must be non-null.
             */
            public String getTweetDate(Context context) {

                try {
                    // Locale.US keeps English day and month names parseable whatever the device
                    // locale is.
                    SimpleDateFormat sf_in = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.US);
                    Date t = sf_in.parse(Raw.created_at);
                    DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
                    return df.format(t);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return null;
                }
            }


            /**
             * True when the raw tweet carries a retweeted_status, which getOriginalTweet then
             * reads; Raw must be non-null.
             */
            public boolean retweetedtweet() {

                return Raw.retweeted_status != null;


            }

            @Override
            public Observable<Object> getModificationObservable() {
                return null;
            }
        }


        public static class FlickrMediaInfo implements ObservableModel, Serializable {


            public String Icon;
            public String Id;
            public String Title;
            public String TrackDateTime;
            public String userDateTime;
            public String Description;
            public String Latitude;
            public String Longitude;
            public Boolean Deleted;
            public String photo_time_taken;
            private Boolean CoverPhoto;
            public HashMap<String, String> URLs;
            public String trackid;
            private transient PublishSubject<Object> mModificationSubject = null;

            /**
             * Same width walk as the Picasa version, with one more rule for URLs whose size letter
             * is o. Such a URL never raises min, and if it is the first width within 100 px past
             * the screen, min is returned instead. Example with a 1080 px screen and widths 800,
             * 1024 (o) and 1600: min stays 800, 1600 exceeds 1180, so the 800 URL is returned.
             * Each URL needs at least five characters.
             */
            public String getURLs(Context mContext) {

                if (URLs != null) {
                    int width = 0;

                    HashMap<Integer, String> urls = new HashMap<>();

                    // Checking suitable image resolution based on screen resolution
                    for (Entry<String, String> map : URLs.entrySet()) {

                        if (map.getValue() != null) {
                            width = Integer.parseInt((map.getKey()).substring(0, (map.getKey()).indexOf("x")));
                            urls.put(width, map.getValue());
                        }
                    }


                    Map<Integer, String> urlswidthsorted = new TreeMap<>(urls);
                    Set<Integer> entries = urlswidthsorted.keySet();
                    Iterator<Integer> Url = entries.iterator();
                    int min = 0;
                    while (Url.hasNext()) {
                        int key = Url.next();

                        // Size letter just before the file extension; "o" marks the original upload
                        String originalMediaSize = urls.get(key).substring(urls.get(key).length() - 5, urls.get(key).length() - 4);

                        // Seeding ignores the size letter, so an o URL that is the smallest width
                        // can still become min.
                        if (min == 0) {
                            min = key;
                        }

                        if (ScreenUtils.getScreenWidthInPx(mContext) < key) {
                            if (key > ScreenUtils.getScreenWidthInPx(mContext) + 100) {
                                return urls.get(min);

                            } else {
                                // Within the tolerance but the original upload: the largest
                                // fitting size is returned instead.
                                if (originalMediaSize.equalsIgnoreCase("o")) {
                                    return urls.get(min);

                                } else {

                                    return urls.get(key);
                                }


                            }

                        } else {
                            if (min < key) {
                                if (!originalMediaSize.equalsIgnoreCase("o")) {
                                    min = key;
                                }

                            }

                        }

                    }

                    return urls.get(min);


                }


                return null;
            }

            /**
             * Reverse lookup of the size key whose URL equals the given one, ignoring case. Null
             * input or no match returns null. URLs and each of its values must be non-null.
             */
            public String getMediaSize(String url) {

                if (url == null) {
                    return null;
                }
                for (Entry<String, String> map : URLs.entrySet()) {
                    if (map.getValue().equalsIgnoreCase(url)) {
                        return map.getKey();
                    }
                }

                return null;

            }


            /**
             * Returns true as soon as any size key has a width greater than its height. Returns
             * false for an empty map.
             */
            public boolean isImageLandscape() {
                int width;
                int height;
                // Each key must be WIDTHxHEIGHT integers. For example, 1024x768 gives 1024 > 768
                // and returns true, while 768x1024 moves on to the next key. URLs must be
                // non-null.
                for (String dimention : URLs.keySet()) {
                    width = Integer.parseInt((dimention).substring(0, (dimention).indexOf("x")));
                    height = Integer.parseInt((dimention).substring((dimention).indexOf("x") + 1, (dimention).length()));

                    if (width > height)
                        return true;

                }

                return false;
            }

            public String getId() {
                return Id;
            }

            public void setTrackID(String userTrackId) {
                trackid = userTrackId;
            }

            public String getTrackID() {
                return trackid;
            }

            /**
             * asObservable hides the subject, so callers can subscribe but cannot emit.
             */
            @Override
            public Observable<Object> getModificationObservable() {
                return getModificationSubject().asObservable();
            }

            /**
             * Created on first use because the transient field is null both initially and after
             * Java deserialization.
             */
            private PublishSubject<Object> getModificationSubject() {
                if (mModificationSubject == null) {
                    mModificationSubject = PublishSubject.create();
                }
                return mModificationSubject;
            }


        }
    }

}
