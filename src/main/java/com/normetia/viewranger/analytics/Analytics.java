/*
 * Sends the app's analytics to Google Analytics through one shared Tracker. init creates the
 * Tracker and sets sInitialized, but only when analytics is enabled in AppSettings; every sending
 * method returns early until then, so init must run first. Event, screen-view and ecommerce hits
 * are each assembled with a HitBuilders builder. They are stamped with a timestamp in dimension 1
 * and the logged-in user id in dimension 2, and filled from a Dimensions or ProductInfo subclass
 * after calling its assign(). Each built hit is then passed to debug, which can show it as a toast
 * and append it to a cache file.
 */
package com.normetia.viewranger.analytics;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.settings.DebugSettings;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.android.gms.analytics.ecommerce.Promotion;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;

@SuppressWarnings("unused")
public class Analytics {
    /**
     * Created only by init and null until then; every method that uses it first checks
     * sInitialized.
     */
    private static Tracker mGoogleTracker;
    /**
     * Becomes true only after the tracker exists, so calls made before init, or with analytics
     * disabled, are dropped without error.
     */
    private static boolean sInitialized = false;

    /**
     * The enabled setting is read only here, so turning analytics on later sends nothing until
     * init runs again; a second call replaces the tracker with a new one.
     */
    public static void init(Application app){
        if (!AppSettings.getInstance().getAnalyticsEnabled()) {
            return;
        }
        mGoogleTracker = GoogleAnalytics.getInstance(app.getApplicationContext())
                .newTracker(R.xml.google_tracking);
        mGoogleTracker.enableAdvertisingIdCollection(true);

        sInitialized = true;
    }

    /**
     * Each constant's name() is sent as the event category, so renaming a constant changes the
     * reported value; _3dFlyover is sent with its leading underscore.
     */
    public enum Category {
        Account,
        Subscriptions,
        Maps,
        Feeds,
        RouteOverview,
        Debug,
        Discover,
        Map,
        VerticalRouteList,
        Wear,
        MyAdventure,
        Search,
        Notifications,
        UserPrompt,
        MapPrompt,
        PromoPanel,
        PremiumPurchaseLink,
        PremiumBanner,
        Settings,
        SOMR,
        Skyline,
        _3dFlyover,
        Paywall,
        MapWithThat,
        Credits,
        Challenges,
        AppseeConsentDialog
    }

    /**
     * Like Category, each constant's name() is sent verbatim, here as the event action.
     */
    public enum Action {
        SignIn,
        SignUp,
        EditProfile,
        EditPassword,
        StartRecordingATrack,
        StopRecordingATrack,
        ResumeRecordingATrack,
        PauseRecordingATrack,
        OpenAppForFirstTime,
        Purchase,
        Press,
        Error,
        Show,
        Dismissed,
        Activated,
        Deactivated,
        Connect,
        Pan,
        Open,
        Scroll,
        Cancel
    }

    /**
     * A changed setting, logged the way UserSettings logs one: the setting's key as the label and
     * its new value in dimension 4.
     */
    public static void logSetting(Context context, String key, boolean value) {
        logEvent(Category.Settings, Action.Press, key, value ? "enabled" : "disabled");
    }

    /**
     * A map opened for viewing: its name as the label, online or offline in dimension 4.
     */
    public static void logMap(Context context, boolean online, String mapName) {
        logEvent(Category.Maps, Action.Open, mapName, online ? "online" : "offline");
    }

    /**
     * The int goes into dimension 4 as decimal text, e.g. 5 becomes "5".
     */
    public static void logSetting(Context context, String key, int value) {
        logEvent(Category.Settings, Action.Press, key, String.valueOf(value));
    }

    /**
     * These enum overloads pass name() strings to the String overload and fill the unused fields
     * with null, which that overload leaves unset.
     */
    public static void logEvent(Category category, Action action){
        logEvent(category.name(), action.name(), null, null, null, null);
    }

    public static void logEvent(Category category, Action action, String label) {
        logEvent(category.name(), action.name(), label, null, null , null);
    }

    /**
     * The id is sent as the numeric event value, not as the label.
     */
    public static void logEvent(Category category, Action action, Long id) {
        logEvent(category.name(), action.name(), null, id, null, null);
    }

    /**
     * dimension4 reaches the String overload as dim2, which is written to custom dimension 4.
     */
    public static void logEvent(Category category, Action action, String label, String dimension4) {
        logEvent(category.name(), action.name(), label, null, null, dimension4);
    }
    /**
     * dimension3 goes in as dim1 (custom dimension 3) and dimension4 as dim2 (custom dimension 4).
     */
    public static void logEvent(Category category, Action action, String label, String dimension3, String dimension4) {
        logEvent(category.name(), action.name(), label, null, dimension3, dimension4);
    }

    /**
     * Builds a full event: label, value, an optional promotion with no promotion action,
     * timestamp, user id and dimensions 3 to 10 from dims.
     */
    public static void logEcommPromotionEvent(Category category, Action action, String label, Long id, Dimensions dims, Promotion promotion){
        if (!sInitialized){
            return;
        }

        // assign() must run before the fields are read below, because subclasses fill them there;
        // each log call runs it again, so the values are current as of that call.
        if (dims != null) {
            dims.assign();
        }

        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setCategory(category.name());
        eventBuilder.setAction(action.name());

        if(label != null) {
            eventBuilder.setLabel(label);
        }

        if(id != null) {
            eventBuilder.setValue(id);
        }

        if(promotion != null) {
            eventBuilder.addPromotion(promotion);
        }

        // Custom dimension #1 (timestamp)
        Date date = Calendar.getInstance().getTime();

        // Two-digit day, month and year, then 24-hour time, in the device's default time zone;
        // Locale.US keeps the digits ASCII whatever the device language.
        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.US);

        eventBuilder.setCustomDimension(1, fmt.format(date));

        // Custom dimension #2 (Login Status)
        if (UserIdentity.getInstance().isUserLoggedIn()) {
            UserIdentity userIdentity = UserIdentity.getInstance();

            long userId = userIdentity.getUserId();

            // A logged-in user with an id of 0 or less gets no dimension 2, the same as a
            // logged-out user.
            if(userId > 0) {
                eventBuilder.setCustomDimension(2,String.valueOf(userId));
            }
        }

        // The fields map to fixed slots: routeId 3, general 4, subscriptionId 5, trackId 6,
        // notificationTrackingId 7, countryId 8, appRunCount 9; a null field is simply not sent.
        if(dims != null) {
            if(dims.routeId != null) {
                eventBuilder.setCustomDimension(3, dims.routeId);
            }

            if(dims.general != null) {
                eventBuilder.setCustomDimension(4, dims.general);
            }

            if(dims.subscriptionId != null) {
                eventBuilder.setCustomDimension(5, dims.subscriptionId);
            }

            if(dims.trackId != null) {
                eventBuilder.setCustomDimension(6, dims.trackId);
            }

            if(dims.notificationTrackingId != null) {
                eventBuilder.setCustomDimension(7, dims.notificationTrackingId);
            }

            if(dims.countryId != null) {
                eventBuilder.setCustomDimension(8, dims.countryId);
            }

            if(dims.appRunCount != null) {
                eventBuilder.setCustomDimension(9, dims.appRunCount);
            }

            // Custom dimension #10 (Experiments)
            if(dims.experiment != null) {
                eventBuilder.setCustomDimension(10, dims.experiment);
            }
        }

        Map<String, String> params = eventBuilder.build();
        mGoogleTracker.send(params);

        // The debug text lists the raw parameter keys of the built hit map, not the friendly names
        // used above.
        StringBuilder sb = new StringBuilder();
        for (String key : params.keySet()) {
            sb.append(key).append(": ").append(params.get(key)).append("  ");
        }

        debug(sb.toString());
    }

    /**
     * Identical to logEcommPromotionEvent except that a present promotion is tagged with the
     * "click" promotion action; with no promotion the two send the same hit.
     */
    public static void logEcommPromotionPressEvent(Category category, Action action, String label, Long id, Dimensions dims, Promotion promotion){
        if (!sInitialized){
            return;
        }

        if (dims != null) {
            dims.assign();
        }

        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setCategory(category.name());
        eventBuilder.setAction(action.name());

        if(label != null) {
            eventBuilder.setLabel(label);
        }

        if(id != null) {
            eventBuilder.setValue(id);
        }

        if(promotion != null) {
            eventBuilder.setPromotionAction("click");
            eventBuilder.addPromotion(promotion);
        }

        // Custom dimension #1 (timestamp)
        Date date = Calendar.getInstance().getTime();

        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.US);

        eventBuilder.setCustomDimension(1, fmt.format(date));

        // Custom dimension #2 (Login Status)
        if (UserIdentity.getInstance().isUserLoggedIn()) {
            UserIdentity userIdentity = UserIdentity.getInstance();

            long userId = userIdentity.getUserId();

            if(userId > 0) {
                eventBuilder.setCustomDimension(2,String.valueOf(userId));
            }
        }

        if(dims != null) {
            if(dims.routeId != null) {
                eventBuilder.setCustomDimension(3, dims.routeId);
            }

            if(dims.general != null) {
                eventBuilder.setCustomDimension(4, dims.general);
            }

            if(dims.subscriptionId != null) {
                eventBuilder.setCustomDimension(5, dims.subscriptionId);
            }

            if(dims.trackId != null) {
                eventBuilder.setCustomDimension(6, dims.trackId);
            }

            if(dims.notificationTrackingId != null) {
                eventBuilder.setCustomDimension(7, dims.notificationTrackingId);
            }

            if(dims.countryId != null) {
                eventBuilder.setCustomDimension(8, dims.countryId);
            }

            if(dims.appRunCount != null) {
                eventBuilder.setCustomDimension(9, dims.appRunCount);
            }

            // Custom dimension #10 (Experiments)
            if(dims.experiment != null) {
                eventBuilder.setCustomDimension(10, dims.experiment);
            }
        }

        Map<String, String> params = eventBuilder.build();
        mGoogleTracker.send(params);

        StringBuilder sb = new StringBuilder();
        for (String key : params.keySet()) {
            sb.append(key).append(": ").append(params.get(key)).append("  ");
        }

        debug(sb.toString());
    }

    /**
     * Passes no promotion, so this sends the same hit as logEcommPromotionEvent without one.
     */
    public static void logEventWithDimensions(Category category, Action action, String label, Long id, final Dimensions dims) {
        logEcommPromotionEvent(category, action, label, id, dims, null);
    }

    /**
     * Unlike the Dimensions paths, this sends no timestamp dimension 1 and calls no assign(); dim1
     * goes to dimension 3 and dim2 to dimension 4.
     */
    public static void logEvent(String category, String action, String label, Long value, String dim1, String dim2) {
        if (!sInitialized){
            return;
        }
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setCategory(category);
        eventBuilder.setAction(action);

        if(label != null) {
            eventBuilder.setLabel(label);
        }

        if(value != null) {
            eventBuilder.setValue(value);
        }

        if (UserIdentity.getInstance().isUserLoggedIn()) {
            UserIdentity userIdentity = UserIdentity.getInstance();

            long userId = userIdentity.getUserId();

            if(userId > 0) {
                eventBuilder.setCustomDimension(2,String.valueOf(userId));
            }
        }

        if (dim1 != null) {
            eventBuilder.setCustomDimension(3, dim1);
        }

        if (dim2 != null) {
            eventBuilder.setCustomDimension(4, dim2);
        }

        mGoogleTracker.send(eventBuilder.build());

        // For category Settings, action Press, label "gps" and dim2 "enabled", the text is "Event:
        // event.Settings.Press.gps enabled"; a null category or action shows as "-", a null label
        // is left out, and a null dim2 prints as "null".
        String s = "Event: event";
        if(category == null) {
            s += ".-";
        } else {
            s += "." + category;
        }
        if(action == null) {
            s += ".-";
        } else {
            s += "." + action;
        }

        if(label!= null) {
            s += "." + label;
        }
        debug(s + " " + dim2);
    }

    /**
     * Subclasses set these fields in assign(), which the logging methods call right before reading
     * them; any field left null is omitted from the hit.
     */
    public abstract static class Dimensions {
        protected String routeId;
        protected String general;
        protected String subscriptionId;
        protected String trackId;
        protected String notificationTrackingId;
        protected String countryId;
        protected String appRunCount;
        protected String experiment;

        public abstract void assign();
    }

    /**
     * getProduct calls assign() before building a Product from these fields; the price is used
     * only when storeName is set and not "Server".
     */
    public abstract static class ProductInfo {
        protected String id;
        protected String analyticsType;
        protected String storeName;
        protected double price;
        protected String currencyCode;
        protected String countryId;

        public abstract void assign();

        public ProductInfo() {
        }

    }

    /**
     * Sends a product "click" event; screen must not be null because equals is called on it.
     * ComparisonPanel is listed as "Comparison Panel" and every other screen by its enum name.
     */
    public static void logEcommPressEvent(Category category, Action action, String label, final ProductInfo product, Screen screen) {
        if (!sInitialized){
            return;
        }

        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setCategory(category.name());
        eventBuilder.setAction(action.name());

        if(label != null) {
            eventBuilder.setLabel(label);
        }

        // Custom dimension #1 (timestamp)
        Date date = Calendar.getInstance().getTime();

        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.US);

        eventBuilder.setCustomDimension(1, fmt.format(date));

        // Custom dimension #2 (Login Status)
        if (UserIdentity.getInstance().isUserLoggedIn()) {
            UserIdentity userIdentity = UserIdentity.getInstance();

            long userId = userIdentity.getUserId();

            if(userId > 0) {
                eventBuilder.setCustomDimension(2,String.valueOf(userId));
            }
        }

        // These dimensions are read before getProduct below calls assign(), so they take whatever
        // the fields hold at this point.
        if (product != null) {
            eventBuilder.setCustomDimension(4, product.analyticsType);
            eventBuilder.setCustomDimension(5, product.id);
            eventBuilder.setCustomDimension(8, product.countryId);
        }

        ProductAction productAction = new ProductAction("click");
        productAction.setProductActionList(screen.equals(Screen.ComparisonPanel) ? "Comparison Panel" : screen.toString());

        eventBuilder.setProductAction(productAction);

        if (product != null) {
            Product myProduct = getProduct(product);

            eventBuilder.addProduct(myProduct);

            // The currency is set on the tracker itself rather than on the hit, so it stays with
            // later hits until replaced; a null or "Server" store leaves it unchanged.
            if (product.storeName != null && !product.storeName.equals("Server"))
            {
                mGoogleTracker.set("&cu", product.currencyCode);
            }
        }

        Map<String, String> params = eventBuilder.build();
        mGoogleTracker.send(params);

        StringBuilder sb = new StringBuilder();
        for (String key : params.keySet()) {
            sb.append(key).append(": ").append(params.get(key)).append("  ");
        }

        debug(sb.toString());
    }

    @SuppressWarnings("deprecation")
    public static void logEcommPurchaseEvent(Category category, Action action, String label, final ProductInfo product, Screen screen, String orderID) {
        if (!sInitialized){
            return;
        }

        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setCategory(category.name());
        eventBuilder.setAction(action.name());

        if(label != null) {
            eventBuilder.setLabel(label);
        }

        // Custom dimension #1 (timestamp)
        Date date = Calendar.getInstance().getTime();

        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.US);

        eventBuilder.setCustomDimension(1, fmt.format(date));

        // Custom dimension #2 (Login Status)
        if (UserIdentity.getInstance().isUserLoggedIn()) {
            UserIdentity userIdentity = UserIdentity.getInstance();

            long userId = userIdentity.getUserId();

            if(userId > 0) {
                eventBuilder.setCustomDimension(2,String.valueOf(userId));
            }
        }

        if (product != null) {
            eventBuilder.setCustomDimension(4, product.analyticsType);
            eventBuilder.setCustomDimension(5, product.id);
            eventBuilder.setCustomDimension(8, product.countryId);
        }

        ProductAction productAction = new ProductAction("purchase");
        productAction.setProductActionList(screen.equals(Screen.ComparisonPanel) ? "Comparison Panel" : screen.toString());

        productAction.setTransactionId(orderID);
        if (product != null) {
            productAction.setTransactionAffiliation(product.analyticsType);
        }

        // getProduct runs assign() only here, after dimensions 4, 5 and 8 were read above; for a
        // null product it returns null.
        eventBuilder.addProduct(getProduct(product));

        eventBuilder.setProductAction(productAction);

        if (product != null)
        {
            if (product.storeName != null && !product.storeName.equals("Server"))
            {
                mGoogleTracker.set("&cu", product.currencyCode);
            }
        }

        Map<String, String> params = eventBuilder.build();
        mGoogleTracker.send(params);

        StringBuilder sb = new StringBuilder();
        for (String key : params.keySet()) {
            sb.append(key).append(": ").append(params.get(key)).append("  ");
        }

        debug(sb.toString());
    }

    /**
     * name() is the screen name sent, except that the ecommerce paths send ComparisonPanel as
     * "Comparison Panel"; logShowScreen sends it as "ComparisonPanel".
     */
    public enum Screen {
        SplashScreen,
        SignUp,
        LoginWithOnboarding,
        LoginExistingUser,
        EditProfile,
        ResetPassword,
        DiscoveryTab,
        MapTab,
        adventureTab,
        SearchTab,
        miscTab,
        @Deprecated MyShop,
        MyAdventureFeeds,
        MyAdventureTracks,
        MyAdventureRoutes,
        MyMaps,
        MyAccount,
        MyAdventureProfile,
        OthersAdventureTracks,
        OthersAdventureRoutes,
        OthersAdventureProfile,
        SubscriptionsBuyAfterTrial,
        SubscriptionsPrompt,
        MapPrompt,
        SubscriptionsDetails,
        RouteOverview,
        FullRouteMap,
        RouteReviews,
        Discover,
        VerticalRouteList,
        BackgroundOrOthers,
        SearchDashboard,
        SearchEntry,
        KeywordSearchResults,
        UserPrompt,
        Paywall,
        MapShop,
        ComparisonPanel,
        PurchaseOptionsPanel,
        OldMapShop,
        StartActivityDialog
    }

    /**
     * In the code shown, only MapShop gets special handling, in logEcommerceScreen.
     */
    public enum SourceAction
    {
        MainMap,
        MapOptions,
        MyMapsRenewal,
        MyMapsBanner,
        MyMapsList,
        SubsReminderDialog,
        SubsExpiredDialog,
        SubsOtherCountry,
        Push,
        Bullitt,
        External,
        TileAdvert,
        PromoPanel,
        PromoLozenge,
        Feed,
        Flyover,
        Paywall,
        EmbeddedAds,
        adventureTab,
        miscTab,
        MapShop,
        SOMR,
        TrackPhotos,
        MyAccount,
        StartActivityDialog,
        Profile,
        Tracks,
        Routes,
        DiscoveryTab,
    }

    /**
     * Sends a bare screen view with no custom dimensions; setScreenName is stored on the tracker,
     * so later hits carry this name too.
     */
    public static void logShowScreen(Screen screen) {
        if (!sInitialized) {
            return;
        }

        String screenName = screen.name();

        mGoogleTracker.setScreenName(screenName);
        mGoogleTracker.send(new HitBuilders.ScreenViewBuilder().build());

        debug("Screen: " + screenName); //$NON-NLS-1$
    }

    /**
     * Passes no products and no source action, so only the dimensions and screen name are sent.
     */
    public static void logShowScreenWithDimension(Screen screen, Dimensions dims) {
        logEcommerceScreen(screen, dims, null, null);
    }

    /**
     * The string goes out unchanged, so it bypasses the ComparisonPanel renaming done by the
     * Screen overload.
     */
    public static void logScreenNameWithDimension(String screenName, Dimensions dims){
        logEcommerceScreen(screenName, dims, null, null);
    }

    public static void logEcommerceScreen(Screen screen, Dimensions dims, List<ProductInfo> products, SourceAction action) {
        logEcommerceScreen(screen.equals(Screen.ComparisonPanel) ? "Comparison Panel" : screen.name(), dims, products, action);
    }

    /**
     * The screen name is stored on the tracker before the hit is built, so the screen view and any
     * later hits carry it.
     */
    private static void logEcommerceScreen(String screenName, Dimensions dims, List<ProductInfo> products, SourceAction action) {
        if (!sInitialized){
            return;
        }

        if (dims != null) {
            dims.assign();
        }

        mGoogleTracker.setScreenName(screenName);

        HitBuilders.HitBuilder<HitBuilders.ScreenViewBuilder> eventBuilder = new HitBuilders.ScreenViewBuilder();

        // Custom dimension #1 (timestamp)
        Date date = Calendar.getInstance().getTime();

        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.US);

        eventBuilder.setCustomDimension(1, fmt.format(date));

        // Custom dimension #2 (Login Status)
        if (UserIdentity.getInstance().isUserLoggedIn()) {
            UserIdentity userIdentity = UserIdentity.getInstance();

            long userId = userIdentity.getUserId();

            if(userId > 0) {
                eventBuilder.setCustomDimension(2,String.valueOf(userId));
            }
        }

        if(dims != null) {
            if(dims.routeId != null) {
                eventBuilder.setCustomDimension(3, dims.routeId);
            }

            if(dims.general != null) {
                eventBuilder.setCustomDimension(4, dims.general);
            }

            if(dims.subscriptionId != null) {
                eventBuilder.setCustomDimension(5, dims.subscriptionId);
            }

            if(dims.trackId != null) {
                eventBuilder.setCustomDimension(6, dims.trackId);
            }

            if(dims.notificationTrackingId != null) {
                eventBuilder.setCustomDimension(7, dims.notificationTrackingId);
            }

            if(dims.countryId != null) {
                eventBuilder.setCustomDimension(8, dims.countryId);
            }

            if(dims.appRunCount != null) {
                eventBuilder.setCustomDimension(9, dims.appRunCount);
            }

            // Custom dimension #10 (Experiments)
            if(dims.experiment != null) {
                eventBuilder.setCustomDimension(10, dims.experiment);
            }
        }

        if (action != null) {
            if (action.equals(SourceAction.MapShop)) {
                // Mobile Shop
                ProductAction prodAction = new ProductAction("detail");
                prodAction.setProductActionList(screenName);
            }
        }

        // Each product is added as an impression in a list named after the screen, and getProduct
        // runs its assign(); an empty or null list adds none.
        if (products != null) {
            if (products.size() > 0) {
                for (ProductInfo product : products) {
                    eventBuilder.addImpression(getProduct(product), screenName);
                }
            }
        }

        Map<String, String> params = eventBuilder.build();
        mGoogleTracker.send(params);

        StringBuilder sb = new StringBuilder();
        for (String key : params.keySet()) {
            sb.append(key).append(": ").append(params.get(key)).append("  ");
        }

        debug(sb.toString());
    }

    /**
     * A product with storeName "Server" or null gets only its id, the same id as its name, and
     * quantity 1; other stores also get price and analyticsType as the variant.
     */
    private static Product getProduct(ProductInfo product)
    {
        if (product != null)
        {
            product.assign();
        }

        // A null product returns null here, after the assign() step was skipped for it.
        if (product == null)
        {
            return null;
        }

        Product myProduct = new Product();
        myProduct.setId(product.id);
        myProduct.setName(product.id);
        myProduct.setQuantity(1);

        if (product.storeName != null && !product.storeName.equals("Server"))
        {
            myProduct.setPrice(product.price);
            myProduct.setVariant(product.analyticsType);

        }
        return myProduct;
    }

    /**
     * When both the throwable and the context are present, the parser's description of the
     * throwable on the current thread comes first, then a blank line, then message; otherwise only
     * message is sent.
     */
    public static void logError(Context context, Throwable t, String message, boolean fatal) {
        if (t != null && context != null) {
            StandardExceptionParser exceptionParser =
                    new StandardExceptionParser(context, null);

            String description =
                    exceptionParser.getDescription(Thread.currentThread().getName(), t);

            logError(description + "\n\n" + message, fatal); //$NON-NLS-1$
        } else {
            logError(message, fatal);
        }
    }

    /**
     * Sends an exception hit whose description is the message; like the other senders, it does
     * nothing before a successful init.
     */
    public static void logError(String message, boolean fatal) {
        if (!sInitialized) {
            return;
        }

        mGoogleTracker
                .send(new HitBuilders.ExceptionBuilder()
                        .setDescription(message)
                        .setFatal(fatal)
                        .build()
                );

        debug("Error: " + message); //$NON-NLS-1$
    }

    /**
     * Created on first use inside debug's main-thread runnable and reused afterwards, so it is
     * only touched on the main looper.
     */
    private static File logFile = null;

    /**
     * Runs only when the debug setting for showing stat events is on. Toast and file work are
     * posted to the main looper because callers may be on other threads. Each string is appended
     * as one line to a file in the external cache directory; an IOException is printed and
     * ignored.
     */
    private static void debug(final String str) {
        if (!DebugSettings.getInstance().getShowStatEvents()) return;
        final VRApplication app = VRApplication.getApp();
        if (app != null){
            new Handler(app.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(app.getApplicationContext(), str, Toast.LENGTH_SHORT).show();
                    if (logFile == null)
                        logFile = new File(app.getApplicationContext().getExternalCacheDir(), "analytics_log_file.txt");
                    try {
                        FileUtils.write(logFile, str + "\n", true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

}
