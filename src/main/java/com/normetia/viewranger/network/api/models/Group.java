/*
 * A Group is one entry of a group list, and a type string selects which slot of its Embedded holds
 * the content. The is* predicates accept both the long and the short spelling of each kind.
 * getContent picks the matching slot in a fixed order, and getId reads that content's id. setType
 * writes short spellings from the integer Type constants, and getType maps the string back to
 * those constants. The page number records where the entry sits and takes part in equals.
 */
package com.normetia.viewranger.network.api.models;

import com.normetia.viewranger.network.api.models.route.RouteCategory;
import com.normetia.viewranger.network.api.models.route.RouteInfo;
import com.normetia.viewranger.utils.MiscUtils;
import com.mopub.nativeads.NativeAd;

import java.io.Serializable;

public class Group implements Serializable {
    /**
     * Starts empty, so every is* test is false and getContent returns null until the type is set.
     * The long spellings such as "groups_curated" and the short ones such as "curated" are treated
     * alike everywhere.
     */
    private String type = ""; // groups_curated/promotions/groups_recommended
    private int page;
    /**
     * Created eagerly, so on a new Group each accessor returns null from an empty slot rather than
     * through its null guard.
     */
    private Embedded _embedded = new Embedded();

    /**
     * Returns null when the type matches no content kind, or when the matching slot is empty.
     */
    public String getId() {
        if (getContent() != null) {
            return getContent().id;
        }
        return null;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public Embedded getEmbedded() {
        return _embedded;
    }

    static class GroupLinks implements Serializable {
        public Link self;
        public Link routes;
    }

    public static class EmbeddedGroup implements Serializable {
        public String id;
        public GroupLinks _links;
    }

    /**
     * Holds one slot per content kind, and getContent reads only the slot that matches the outer
     * type.
     */
    public static class Embedded implements Serializable {
        public GroupCurated groups_curated;
        public GroupRecommended groups_recommended;
        public GroupPromotion promotions;
        public GroupAd native_ad;
        public GroupRouteInfo route_info;
    }

    public static class GroupCurated extends EmbeddedGroup {
        public String image;
        public String name;

        /**
         * This nested Embedded shadows the outer one and carries only the curator.
         */
        public Embedded _embedded;

        public User getAuthor() {
            if (_embedded == null) return null;
            return _embedded.author;
        }

        static class Embedded implements Serializable {
            public User author;
        }
    }

    public static class GroupPromotion extends EmbeddedGroup {
        public String image;
        public String title;
        public String locale;
        public String href;
    }

    public static class GroupRecommended extends EmbeddedGroup {
        public LatitudeLongitudePoint center;
        public String title;

        public Embedded _embedded;

        static class Embedded implements Serializable {
            public RouteCategory category;
        }

        public RouteCategory getCategory() {
            if (_embedded == null) return null;
            return _embedded.category;
        }
    }

    public static class GroupRouteInfo extends EmbeddedGroup {
        public RouteInfo route;
    }

    public static class GroupAd extends EmbeddedGroup {

        /**
         * Parsed from the adType string by getAdType.
         */
        public enum AdType {Express, Advance, Unknown}

        /**
         * Parsed from the sizeClass string by getSizeClass.
         */
        public enum AdSizeClass {Small, Medium, Large, Unknown}

        public String adType;
        public String sizeClass;
        public String unitId;

        public NativeAd moPubInfo;

        public class CustomSize {

            public String width;
            public String height;
        }

        public CustomSize phoneSizePort;
        public CustomSize tabletSizePort;
        public CustomSize phoneSizeLand;
        public CustomSize tabletSizeLand;

        /**
         * Matches case-insensitively, so "EXPRESS" gives Express and any other text gives Unknown.
         * adType must be non-null.
         */
        public AdType getAdType() {
            if (adType.equalsIgnoreCase("express")) {
                return AdType.Express;
            } else if (adType.equalsIgnoreCase("advance")) {
                return AdType.Advance;
            }
            return AdType.Unknown;
        }

        /**
         * Matches case-insensitively, e.g. "Medium" gives Medium and "xl" gives Unknown. sizeClass
         * must be non-null.
         */
        public AdSizeClass getSizeClass() {
            if (sizeClass.equalsIgnoreCase("small")) {
                return AdSizeClass.Small;
            } else if (sizeClass.equalsIgnoreCase("medium")) {
                return AdSizeClass.Medium;
            } else if (sizeClass.equalsIgnoreCase("large")) {
                return AdSizeClass.Large;
            }
            return AdSizeClass.Unknown;
        }
    }

    public GroupRecommended getRecommended() {
        if (_embedded == null) return null;
        return _embedded.groups_recommended;
    }

    public GroupPromotion getPromotion() {
        if (_embedded == null) return null;
        return _embedded.promotions;
    }

    public GroupCurated getCurated() {
        if (_embedded == null) return null;
        return _embedded.groups_curated;
    }

    public GroupRouteInfo getRouteInfo() {
        if (_embedded == null) return null;
        return _embedded.route_info;
    }

    public GroupAd getAd() {
        if (_embedded == null) return null;
        return _embedded.native_ad;
    }

    /**
     * Each type string satisfies at most one predicate, so only one branch can fire. "search",
     * "needs_loading" and unrecognised types fall through to null.
     */
    public EmbeddedGroup getContent() {
        if (isCurated()) return getCurated();
        if (isRecommended()) return getRecommended();
        if (isPromotion()) return getPromotion();
        if (isAd()) return getAd();
        if (isRouteInfo()) return getRouteInfo();
        return null;
    }

    public boolean isAd() {
        return type.equals("native_ad");
    }

    public boolean isCurated() {
        return type.equals("groups_curated") || type.equals("curated");
    }

    public boolean isRecommended() {
        return type.equals("groups_recommended") || type.equals("recommended");
    }

    public boolean isPromotion() {
        return type.equals("promotions") || type.equals("promotion");
    }

    public boolean isRouteInfo() {
        return type.equals("route_info");
    }

    /**
     * Integer codes shared by setType and getType. unknown is only ever returned by getType and is
     * never stored.
     */
    public interface Type {
        int curated = 0;
        int promotion = 1;
        int recommended = 2;
        int needs_loading = 3;
        int search = 4;
        int ad = 5;
        int route_info = 6;
        int unknown = -1;
    }

    /**
     * Writes the short spellings. Codes outside the constants, unknown included, leave the current
     * type unchanged. search and needs_loading have no content slot, so getContent then returns
     * null.
     */
    public void setType(int type) {
        if (type == Type.curated) {
            this.type = "curated";
        }
        if (type == Type.recommended) {
            this.type = "recommended";
        }
        if (type == Type.promotion) {
            this.type = "promotion";
        }
        if (type == Type.search) {
            this.type = "search";
        }
        if (type == Type.needs_loading) {
            this.type = "needs_loading";
        }
        if (type == Type.ad) {
            this.type = "native_ad";
        }
        if (type == Type.route_info) {
            this.type = "route_info";
        }
    }

    /**
     * Curated entries are downgraded by image. For example, type "groups_curated" with curated
     * image "" gives recommended, while the image "a.jpg" gives curated. A missing curated slot
     * also gives recommended.
     */
    public int getType() {
        if (this.type == null) {
            return Type.unknown;
        }
        if (type.equals("groups_curated") || type.equals("curated")) {
            if (getCurated() != null && getCurated().image != null && getCurated().image.length() > 0)
                return Type.curated;
            return Type.recommended;
        } else if (type.equals("groups_recommended") || type.equals("recommended")) {
            return Type.recommended;
        } else if (type.equals("promotions") || type.equals("promotion")) {
            return Type.promotion;
        } else if (type.equals("needs_loading")) {
            return Type.needs_loading;
        } else if (type.equals("search")) {
            return Type.search;
        } else if (type.equals("native_ad")) {
            return Type.ad;
        } else if (type.equals("route_info")) {
            return Type.route_info;
        }
        return Type.unknown;
    }

    /**
     * Only a curated pair or a recommended pair can match (&& binds before ||), and then only with
     * an equal page and content id. Every other pairing, including two ads, is false. Both groups
     * need their content slot filled.
     */
    public boolean equals(Group g) {

        if (isCurated() && g.isCurated() || isRecommended() && g.isRecommended()) {
            return (this.page == g.page && MiscUtils.equals(this.getContent().id, g.getContent().id));
        }
        return false;
    }
}
