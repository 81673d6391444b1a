/*
 * Models a premium tile listing in which the tile entries sit inside a nested _embedded object.
 * getTiles unwraps that list, and totalFilesize adds up the size of each tile. The tile, embedded
 * and outer types are all Serializable.
 */
package com.normetia.viewranger.network.api.models.maps;

import java.io.Serializable;
import java.util.ArrayList;

public class PremiumTilesApiModel implements Serializable {

        private Embedded _embedded = new Embedded();
        private int total_items;

        public ArrayList<TilesItem> tilesInfo;

        public ArrayList<TilesItem> getTiles() {
            // Returns null when _embedded is null; otherwise it returns my_tiles, which may itself
            // be null.
            return _embedded == null ? null : _embedded.my_tiles;
        }

        public int getTotal_items() {
            return total_items;
        }

        /**
         * Adds up filesize over every tile, so tiles of 100 and 250 give 350.
         */
        public long totalFilesize() {
            long totalFilesize = 0L;
            for (TilesItem item : getTiles()  ) {
                    totalFilesize += item.filesize;
            }
            return  totalFilesize;
        }


        static class Embedded implements Serializable{
            private ArrayList<TilesItem> my_tiles;
        }

        public static class TilesItem implements Serializable{
            public int x;
            public int y;
            public long filesize;
        }
    }
