/*
 * Describes what a share action sends, as one Rx stream per kind of target. Subclasses supply
 * getGenericContent and the other getters default to it, while the Facebook getter drops the text.
 * getMimeType decides which apps the share intent matches, and getActivityTag turns a route
 * category into a hashtag for message text.
 */
package com.normetia.viewranger.ui.share;

import android.content.Context;
import android.net.Uri;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.overlay.VRRouteCategory;

import rx.Observable;
import rx.functions.Func1;

public abstract class ShareContentProvider {
    public class ShareContent {
        public String url;
        public Uri imageUri;
        public String text;
        public String subject;
    }

    public abstract Observable<ShareContent> getGenericContent();

    public Observable<ShareContent> getTwitterContent(){
        return getGenericContent();
    }

    public Observable<ShareContent> getFacebookContent(){
        // Changes the emitted object in place rather than building a new one; a null emission
        // passes through as null.
        return getGenericContent().map(new Func1<ShareContent, ShareContent>() {
            @Override
            public ShareContent call(ShareContent shareContent) {
                if(shareContent != null) {
                    shareContent.text = null;
                    return shareContent;
                }
                return null;
            }
        });
    }

    public Observable<ShareContent> getMessengerContent(){
        return getGenericContent();
    }

    public Observable<ShareContent> getEmailContent(){
        return getGenericContent();
    }

    public String getMimeType(){
        return "text/plain";
    }

    /**
     * Falls back to the walking category string when the category or its chosen text is null, or
     * when texts is none of the three kinds; an empty string returns "" with no hash sign.
     */
    protected String getActivityTag(Context context, VRRouteCategory category, VRRouteCategory.Texts texts) {
        String s = null;
        if (category != null) {
            if (texts == VRRouteCategory.Texts.Name) {
                s = category.getName();
            } else if (texts == VRRouteCategory.Texts.Verb) {
                s = category.getVerb();
            } else if (texts == VRRouteCategory.Texts.Adjective) {
                s = category.getAdjective();
            }
        }
        if (s == null) {
            s = context.getString(R.string.route_category_walking);
        }
        if (s != null && s.length() == 0) return "";
        return texToHashTag(s);
    }

    private String texToHashTag(String s) {
        if (s == null) return s;
        if (s.isEmpty()) return s;
        // Slashes become spaces, then all spaces and hyphens are dropped, so "Hill-walking /
        // Trail" becomes "#HillwalkingTrail".
        s = s.replace("/", " ");
        s = s.replace("\\", " ");
        s = s.replace(" ", ""); // deal with spaces too.
        s = s.replace("-","");
        s = "#" + s;
        return s;
    }
}
