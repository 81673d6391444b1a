/*
 * Holds a category's id, name and list of subcategories, and finds a subcategory by id. Each
 * subcategory can also pick an icon URL. TrackSubCategory is an inner class, so every instance is
 * tied to an enclosing TrackCategory.
 */
package com.normetia.viewranger.network.api.models.track;

import java.io.Serializable;
import java.util.ArrayList;

public class TrackCategory implements Serializable {
    public int id;
    public String name;
    public ArrayList<TrackSubCategory> children;

    /**
     * Linear scan: the first subcategory with a matching id wins, and null comes back when
     * children is null or nothing matches.
     */
    public TrackSubCategory getSubCategory(int id) {
        if (children == null) {
            return null;
        }
        for (TrackSubCategory subCategory : children) {
            if (id == subCategory.getId()) {
                return subCategory;
            }
        }
        return null;
    }

    public class TrackSubCategory implements Serializable {
        private int id;
        private String name;
        private Icon icon;
        private String plural;
        private String single;
        private String verb;
        private String adjective;

        public TrackSubCategory(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getVerb() {
            return verb;
        }

        public String getAdjective() {
            return adjective;
        }

        public String getIcon() {
            if (icon == null) {
                return null;
            }
            // Prefers png500 and falls back to png90 only when png500 is null; png60 and png30 are
            // never read, so an icon holding only those gives null.
            return icon.png500 != null ? icon.png500 : icon.png90;
        }

        public class Icon implements Serializable {
            private String png500;
            private String png90;
            private String png60;
            private String png30;
        }
    }
}
