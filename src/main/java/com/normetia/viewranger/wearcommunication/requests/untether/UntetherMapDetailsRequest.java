/*
 * Sends map details for one step of an untether session, tagged with the id of the route they
 * belong to.
 */
package com.normetia.viewranger.wearcommunication.requests.untether;

import com.normetia.viewranger.wearcommunication.requests.map.MapDetails;

public class UntetherMapDetailsRequest extends UntetherDataRequest<UntetherMapDetailsRequest.UntetherMapDetailsPackage, String> {

    /**
     * Simple concatenation with the prefix gives "/untether_data__map_details_request", with a
     * double underscore.
     */
    public static String UNTETHER_MAP_DETAILS_REQUEST = UNTETHER_DATA + "_map_details_request";


    public UntetherMapDetailsRequest(int sessionId, int progress, int maxProgress, MapDetails data, String  routeId) {
        super(UNTETHER_MAP_DETAILS_REQUEST, new UntetherMapDetailsPackage(sessionId, progress, maxProgress, data, routeId));
    }

    /**
     * Adds routeId to the shared session and progress fields, while the MapDetails themselves
     * travel in the generic data field.
     */
    public static class UntetherMapDetailsPackage extends UntetherDataPackage<MapDetails> {

        private static final long serialVersionUID = 1L;
        public String routeId;

        public UntetherMapDetailsPackage(int sessionId, int progress, int maxProgress, MapDetails data, String  routeId) {
            super(sessionId, progress, maxProgress, data);
            this.routeId = routeId;
        }
    }
}
