/*
 * Sends one map tile for a route during an untether session. The package carries the tile's
 * details and its image bytes as separate fields.
 */
package com.normetia.viewranger.wearcommunication.requests.untether;

import com.normetia.viewranger.wearcommunication.requests.map.TileDetails;

public class UntetherTileRequest extends UntetherDataRequest<UntetherTileRequest.UntetherTilePackage, String> {

    public static String UNTETHER_TILE_REQUEST = UNTETHER_DATA + "_tile_request";

    public UntetherTileRequest(int sessionId, int progress, int maxProgress, String routeId, TileDetails data, byte[] imageData) {
        super(UNTETHER_TILE_REQUEST, new UntetherTilePackage(sessionId, progress, maxProgress, routeId, data, imageData));
    }

    public static class UntetherTilePackage extends UntetherDataPackage<TileDetails> {
        private static final long serialVersionUID = 1L;

        public String routeId;
        public byte[] imageData;
        public TileDetails tile;

        public UntetherTilePackage(int sessionId, int progress, int maxProgress, String routeId, TileDetails data, byte[] imageData) {
            // The TileDetails argument fills the generic data field inherited from the base
            // package, and the image bytes go to imageData next to routeId.
            super(sessionId, progress, maxProgress, data);
            this.routeId = routeId;
            this.imageData = imageData;
        }
    }
}
