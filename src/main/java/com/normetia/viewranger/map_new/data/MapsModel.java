/*
 * Describes the root maps document for Simple XML: a required run of inline map entries, plus an
 * optional map panel and an optional my-maps banner. The map panel groups three optional wrappers,
 * each holding an inline list of promo layers, promo countries or panel banners. Any level below
 * the root can therefore be null when its element is absent, and callers walk from getMap_panel
 * down through each wrapper's getter. Only the maps list has a setter; everything else is filled
 * by the serializer.
 */
package com.normetia.viewranger.map_new.data;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class MapsModel {

    /**
     * One promo_country entry; any of its four attributes may be missing from the XML.
     */
    public static class PromoCountry {
        @Attribute(required=false, name="countryId", empty="")
        private String countryId;

        @Attribute( required=false,name="countryName", empty="")
        private String countryName;

        @Attribute(required=false,name="preview", empty="")
        private String preview;

        @Attribute(required=false,name="supplierLogoURL", empty="")
        private String supplierLogoURL;

        public String getCountryId() {
            return countryId;
        }

        public String getCountryName() {
            return countryName;
        }

        public String getPreview() {
            return preview;
        }

        public String getSupplierLogoURL() {
            return supplierLogoURL;
        }
    }

    public static class PromoCountries {
        @ElementList(entry="promo_country", type=PromoCountry.class, inline=true, required=false)
        private List<PromoCountry> options;

        public List<PromoCountry> getPromoCountryList(){
            return options;
        }
    }

    public static class PromoLayer {
        @Attribute(required=false,name="layerId", empty="")
        private String layerId;

        public String getLayerId() {
            return layerId;
        }
    }

    public static class PromoLayers {
        @ElementList(entry="promo_layer", type=PromoLayer.class, inline=true, required=false)
        private List<PromoLayer> options;

        public List<PromoLayer> getPromoLayerList(){
            return options;
        }

        /**
         * Projects the promo layers to their layerId strings in document order; e.g. entries with
         * layerId 4 and 7 give ["4", "7"].
         */
        public List<String> getPromoLayerIds(){
            // No promo_layer entries at all yields null rather than an empty list, so callers see
            // two different empty states.
            if (options == null) {
                return null;
            }

            ArrayList<String> ids = new ArrayList<>();
            for (PromoLayer layer : options) {
                // An entry without a layerId attribute contributes its getter's value rather than
                // being skipped, so the result keeps one element per entry.
                ids.add(layer.getLayerId());
            }
            return ids;
        }
    }

    /**
     * Its fields are public and have no getters, so callers read them directly; each of the four
     * child elements is optional.
     */
    public static class
            PanelBanner {
        @Element(required=false, name="layer")
        public String layer;

        @Element(required=false, name="title")
        public String title;

        @Element(required=false, name="subtitle")
        public String subtitle;

        @Element(required=false, name="logo")
        public String logo;
    }

    public static class PanelBanners {

        /**
         * Declared as ArrayList rather than List; null when no panel_banner child is present.
         */
        @ElementList(entry="panel_banner", inline=true, required=false, type=PanelBanner.class)
        public ArrayList<PanelBanner> panelBanner;
    }

    public static class MapPanel {

        @Element(required=false, name="promo_layers")
        private PromoLayers promo_layers;

        @Element(required=false, name="promo_countries")
        private PromoCountries promo_countries;

        @Element(required=false, name="panel_banners")
        private PanelBanners panel_banners;

        public PromoLayers getPromoLayers() {
            // The conditional yields the field in both branches, so this is null exactly when the
            // promo_layers element is absent.
            return promo_layers == null ? null : promo_layers;
        }

        public PromoCountries getPromoCountries() {
            return promo_countries;
        }

        public PanelBanners getPanel_banners() {
            return panel_banners;
        }
    }

    /**
     * Unlike every other member here, this list keeps the default required setting, so a document
     * with no map element fails to parse.
     */
    @ElementList(entry="map", type=MapModel.class, inline=true)
    private List<MapModel> mapsList;

    @Element(name="map_panel", required=false)
    private MapPanel map_panel;

    @Element(name="mymaps_banner", required=false)
    private MyMapsBanner mymaps_banner;

    public List<MapModel> getMaps() {
        return mapsList;
    }

    /**
     * Replaces the list reference directly; no copy is taken.
     */
    public void setMaps(List<MapModel> maps){
        this.mapsList = maps;
    }

    public MapPanel getMap_panel() {
        return map_panel;
    }

    public MyMapsBanner getBanner(){
        return mymaps_banner;
    }

    /**
     * Optional banner built from five child elements; country_id is converted to an Integer while
     * the other four stay strings.
     */
    public static class MyMapsBanner {

        @Element(name="button", required=false)
        private String button;

        @Element(name="title", required=false)
        private String title;

        @Element(name="country_id", required=false)
        private Integer country_id;

        @Element(name="logo", required=false)
        private String logo;

        @Element(name="background", required=false)
        private String background;

        public String getTitle() {
            return title;
        }

        public String getButton() {
            return button;
        }

        public Integer getCountryId() {
            return country_id;
        }

        public String getLogo() {
            return logo;
        }

        public String getBackground() {
            return background;
        }


    }
}
