/*
 * Builds the share content for a buddy beacon link. It reads the track-recording category id from
 * settings and looks up that category as an Observable. The category is then mapped to a
 * ShareContent holding a subject, the beacon URL and message text naming the activity.
 */
package com.normetia.viewranger.ui.main.tabs.map.dialogs;

import android.content.Context;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.overlay.VRRouteCategoriesMgr;
import com.normetia.viewranger.android.sharing.VRLinkFactory;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.overlay.VRRouteCategory;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.share.ShareContentProvider;

import rx.Observable;
import rx.functions.Func1;

public class BuddyBeaconShareProvider extends ShareContentProvider {

    private Context mContext;

    public BuddyBeaconShareProvider(Context context) {
        mContext = context;
    }

    /**
     * The generic share content is the same beacon message.
     */
    @Override
    public Observable<ShareContent> getGenericContent() {
        return getSharingMessage();
    }


    private Observable<ShareContent> getSharingMessage() {
        // The category id is read when this method is called, not when the Observable emits.
        int currentSelectionCategoryID = UserSettings.getInstance().getTrackRecordingCategoryId();
        return VRRouteCategoriesMgr
                .getInstance()
                .getCategoryForId(currentSelectionCategoryID)
                .map(new Func1<VRRouteCategory, ShareContent>() {
                    @Override
                    public ShareContent call(VRRouteCategory vrRouteCategory) {
                        ShareContent returnMessage = new ShareContent();
                        returnMessage.subject = mContext.getString(R.string.share_message_subject);

                        String encodedUsername = UserIdentity.getInstance().getUsername();
                        String encodedPin = UserSettings.getInstance().getBuddyBeaconEncodedPin();

                        String sharingUrl;
                        // A link is built only when both the username and the encoded pin are
                        // present. Otherwise the URL is empty and the text carries no link.
                        if (encodedUsername != null && encodedPin != null) {
                            sharingUrl = VRLinkFactory.getBeaconShareLink(encodedUsername, encodedPin);
                        } else {
                            sharingUrl = "";
                        }

                        returnMessage.url = sharingUrl;
                        returnMessage.imageUri = null;
                        returnMessage.text = getText(vrRouteCategory, sharingUrl);


                        return returnMessage;
                    }
                });
    }

    private String getText(VRRouteCategory category, String shareUrl) {
        String activityName = getActivityTag(mContext, category, VRRouteCategory.Texts.Adjective);
        // The "%@" placeholder in the localized message is replaced with the adjective form of the
        // category's name.
        String message = mContext.getResources().getString(R.string.buddybeacon_share_message).replace("%@", activityName);
        String url = shareUrl;

        // With an empty URL this gives message + "  ", and the replace below turns the two spaces
        // into one, so the text always ends in a single space.
        String shareMessage = message + " " + url + " ";
        if (shareMessage != null)
            shareMessage = shareMessage.replace("  ", " ");

        return shareMessage;
    }
}
