/*
 * Builds the content used to share a route. The route's category ID is looked up asynchronously,
 * and when the category arrives a ShareContent is filled with a fixed subject, a link made from
 * the route's server ID, and a message text. The wording of that text depends on whether the route
 * currently being navigated has the same server ID as the one being shared. The content is built
 * inside a map step, so it exists only once the category lookup emits.
 */
package com.normetia.viewranger.ui.route_details_local;

import android.content.Context;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.overlay.VRRouteCategoriesMgr;
import com.normetia.viewranger.android.sharing.VRLinkFactory;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRRouteCategory;
import com.normetia.viewranger.ui.share.ShareContentProvider;

import rx.Observable;
import rx.functions.Func1;

public class RouteShareProvider extends ShareContentProvider {

    private Context mContext;
    private String mRouteServerID;
    /**
     * Category ID used to pick the activity wording for the message.
     */
    private int mRouteCategory;

    public RouteShareProvider(Context context, String routeServerID, int routeCategory) {
        mContext = context;
        mRouteServerID = routeServerID;
        mRouteCategory = routeCategory;
    }

    @Override
    public Observable<ShareContent> getGenericContent() {
        return getSharingMessage();
    }

    private Observable<ShareContent> getSharingMessage() {
        // One ShareContent is produced for each category the lookup emits; if it emits none,
        // nothing is shared.
        return VRRouteCategoriesMgr.getInstance().getCategoryForId(mRouteCategory)
                .map(new Func1<VRRouteCategory, ShareContent>() {
                    @Override
                    public ShareContent call(VRRouteCategory category) {
                        ShareContent content = new ShareContent();
                        content.subject = mContext.getString(R.string.share_message_subject);
                        // The link is computed before the text because the message embeds it.
                        content.url = VRLinkFactory.getRouteLink(mRouteServerID);
                        content.text = getTextForRoute(category, content.url);
                        // No image is attached to route shares.
                        content.imageUri = null;
                        return content;
                    }
                });
    }

    private String getTextForRoute(VRRouteCategory category, String linkUrl) {
        // Adjective form of the category's activity, substituted as the first placeholder in
        // either message.
        String activity = getActivityTag(mContext, category, VRRouteCategory.Texts.Adjective);

        final VRBaseObject vrObject = NavigatorController.getInstance().getCurrentNaviObject();
        VRRoute naviRoute = null;
        if (vrObject instanceof  VRRoute)
            naviRoute = (VRRoute) vrObject;

        // A null navigated route, a null server ID on it, or a null ID here all give false, so
        // equals is only reached with two non-null IDs. Example: navigating a route whose server
        // ID equals mRouteServerID selects the navigation wording.
        boolean matchesNavigation = ((naviRoute != null) && (naviRoute.getServerId() != null) && (mRouteServerID != null)) ? (naviRoute.getServerId().equals(mRouteServerID)) : false;

        if (matchesNavigation) {
            String format = mContext.getResources().getString(R.string.share_route);
            // The activity fills the first slot and the link, followed by a space, fills the
            // second.
            return String.format(format, activity, linkUrl + " ");
        }
        // This string uses %1$@/%2$@ placeholders, so they are replaced by hand
        return mContext.getResources().getString(R.string.q_share_route_generic).replace("%1$@", activity).replace("%2$@", linkUrl);
    }
}
