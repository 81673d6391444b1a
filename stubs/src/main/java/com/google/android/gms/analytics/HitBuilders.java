// Stand-in for Google Analytics (com.google.android.gms.analytics, play-services-analytics-impl, not served):
// builds the parameter map of a hit (measurement protocol names).
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.android.gms.analytics.ecommerce.Promotion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HitBuilders {

    /**
     * This builder has fewer setters than the library's HitBuilder, which can also set custom
     * metrics, a new session, non-interaction and campaign parameters from a URL.
     */
    public static class HitBuilder<T extends HitBuilder> {

        private final Map<String, String> mParams = new HashMap<>();
        private final List<Product> mProducts = new ArrayList<>();
        private final List<Promotion> mPromotions = new ArrayList<>();
        private final Map<String, List<Product>> mImpressions = new LinkedHashMap<>();
        private ProductAction mProductAction;

        @SuppressWarnings("unchecked")
        protected T self() {
            return (T) this;
        }

        /**
         * This method is protected here, whereas the library's HitBuilder.set is public, so code
         * outside these builders cannot add raw parameters.
         */
        protected T set(String key, String value) {
            if (value != null) {
                mParams.put(key, value);
            }
            return self();
        }

        public T setCustomDimension(int index, String value) {
            return set("&cd" + index, value);
        }

        public T addProduct(Product product) {
            if (product != null) {
                mProducts.add(product);
            }
            return self();
        }

        public T addPromotion(Promotion promotion) {
            if (promotion != null) {
                mPromotions.add(promotion);
            }
            return self();
        }

        public T setProductAction(ProductAction action) {
            mProductAction = action;
            return self();
        }

        public T addImpression(Product product, String listName) {
            if (product != null) {
                String list = listName != null ? listName : "";
                if (!mImpressions.containsKey(list)) {
                    mImpressions.put(list, new ArrayList<Product>());
                }
                mImpressions.get(list).add(product);
            }
            return self();
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>(mParams);
            if (mProductAction != null) {
                hit.putAll(mProductAction.toParams());
            }
            for (int i = 0; i < mProducts.size(); i++) {
                hit.putAll(mProducts.get(i).toParams("&pr" + (i + 1)));
            }
            for (int i = 0; i < mPromotions.size(); i++) {
                hit.putAll(mPromotions.get(i).toParams("&promo" + (i + 1)));
            }
            int listIndex = 1;
            for (Map.Entry<String, List<Product>> list : mImpressions.entrySet()) {
                String prefix = "&il" + listIndex;
                hit.put(prefix + "nm", list.getKey());
                List<Product> products = list.getValue();
                for (int i = 0; i < products.size(); i++) {
                    hit.putAll(products.get(i).toParams(prefix + "pi" + (i + 1)));
                }
                listIndex++;
            }
            return hit;
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {

        /**
         * Only the empty constructor exists; the library's EventBuilder also has a constructor
         * that takes category and action.
         */
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }

        public EventBuilder setPromotionAction(String action) {
            return set("&promoa", action);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {

        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }

    public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {

        public ExceptionBuilder() {
            set("&t", "exception");
        }

        public ExceptionBuilder setDescription(String description) {
            return set("&exd", description);
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            return set("&exf", fatal ? "1" : "0");
        }
    }
}
