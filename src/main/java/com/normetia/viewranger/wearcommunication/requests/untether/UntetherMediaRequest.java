/*
 * Sends one media item for a route during an untether session. Its name and raw bytes travel
 * together in a nested package.
 */
package com.normetia.viewranger.wearcommunication.requests.untether;

public class UntetherMediaRequest extends UntetherDataRequest<UntetherMediaRequest.UntetherMediaPackage, String> {
    public static String UNTETHER_MEDIA_REQUEST = UNTETHER_DATA + "_media_request";

    public UntetherMediaRequest(int sessionId, int progress, int maxProgress, String routeId, String media, byte[] data) {
        super(UNTETHER_MEDIA_REQUEST, new UntetherMediaPackage(sessionId, progress, maxProgress, routeId, media, data));
    }

    public static class UntetherMediaPackage extends UntetherDataPackage<String> {
        private static final long serialVersionUID = 4961962787223368251L;

        public String routeId;
        public byte[] bytes;

        public UntetherMediaPackage(int sessionId, int progress, int maxProgress, String routeId, String media, byte[] data) {
            // The media string fills the generic data field, and the raw bytes are kept separately
            // in bytes alongside routeId.
            super(sessionId, progress, maxProgress, media);
            this.routeId = routeId;
            this.bytes = data;
        }
    }
}
