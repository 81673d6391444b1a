/*
 * Converts between coordinates and three-word addresses, and fetches address suggestions, through
 * the what3words v3 API. Each call passes through a single CacheService in CACHE_THEN_NETWORK
 * mode, keyed by a prefix plus the input, and its handler builds the request only when the cache
 * asks for network data. The language sent is taken from the device locale, with English used when
 * that language is not in SUPPORTED_LANGUAGES.
 */
package com.normetia.viewranger.network.api;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.network.api.models.What3WordsModel;
import com.google.android.gms.common.util.ArrayUtils;

import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public class What3WordsService extends AuthenticatedService {

    /**
     * Sent as the key query parameter on every request.
     */
    private static final String KEY = "YOUR_WHAT3WORDS_API_KEY";
    /**
     * Language codes that get3WordsLanguage passes through unchanged; any other locale language is
     * replaced by en.
     */
    private static final String[] SUPPORTED_LANGUAGES = new String[]{
            "de", "no", "fi", "ru", "pt", "fr", "mn", "id", "sv", "ko", "sw",
            "af", "el", "en", "it", "es", "zh", "cs", "xh", "ar", "th", "ja", "zu", "pl", "da", "nl", "tr"
    };

    private Retrofit mAdapter;
    private IWhat3WordsService mService;
    private CacheService<What3WordsModel> mCache = new CacheService<>("service", "what3words", this);

    private static What3WordsService sService;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static What3WordsService getService() {
        if (sService == null) {
            sService = new What3WordsService();
        }
        return sService;
    }

    public What3WordsService() {
        super();
        mAdapter = createRestAdapterBuilder().build();
        mService = mAdapter.create(IWhat3WordsService.class);
    }

    public Observable<What3WordsModel> convertTo3W(final VRCoordinate pos) {
        // The key is "to3w-" plus pos.toString(); the request sends latitude and longitude joined
        // by a comma, so 51.5 and -0.12 give "51.5,-0.12".
        final String cacheKey = "to3w-" + pos.toString();
        return mCache.handle(CacheService.CacheMode.CACHE_THEN_NETWORK, cacheKey, CacheService.getCacheTime(60 * 60 * 4, 60 * 60 * 24, 60 * 60 * 24 * 7, 0),
                new CacheService.CacheHandler<What3WordsModel>() {
                    @Override
                    public Observable<What3WordsModel> getFromNetwork() {
                        return mService.convertTo3w(KEY, pos.getLatitude() + "," + pos.getLongitude(),
                                get3WordsLanguage(), "json");
                    }

                    @Override
                    public boolean acceptCachedError(String key, long age) {
                        // Accepts a cached error only while its age is below 30 * 1000, that is
                        // 30000.
                        return age < 30 * 1000;
                    }
                });
    }

    public Observable<What3WordsModel> convertToCoordinates(final String words) {
        final String cacheKey = "towords-" + words;
        return mCache.handle(CacheService.CacheMode.CACHE_THEN_NETWORK, cacheKey, CacheService.getCacheTime(60 * 60 * 4, 60 * 60 * 24, 60 * 60 * 24 * 7, 0),
                new CacheService.CacheHandler<What3WordsModel>() {
                    @Override
                    public Observable<What3WordsModel> getFromNetwork() {
                        return mService.convertToCoordinates(KEY, words, "json");
                    }

                    @Override
                    public boolean acceptCachedError(String key, long age) {
                        // A cached error is never accepted for word-to-coordinate lookups.
                        return false;
                    }
                });
    }

    public Observable<What3WordsModel> suggestCoordinates(final String input, final VRCoordinate pos) {
        // The key holds only the input text, so calls with a different pos use the same cache
        // entry.
        final String cacheKey = "suggest-" + input;
        return mCache.handle(CacheService.CacheMode.CACHE_THEN_NETWORK, cacheKey, CacheService.getCacheTime(60 * 60 * 4, 60 * 60 * 24, 60 * 60 * 24 * 7, 0),
                new CacheService.CacheHandler<What3WordsModel>() {
                    @Override
                    public Observable<What3WordsModel> getFromNetwork() {
                        // Without a position the focus value is null, and Retrofit leaves a null
                        // query parameter out; up to 20 results and 5 focus results are requested
                        // either way.
                        String coords = pos != null ? pos.getLatitude() + "," + pos.getLongitude() : null;
                        return mService.suggestCoordinates(KEY, input, 20, coords, 5, get3WordsLanguage());
                    }

                    @Override
                    public boolean acceptCachedError(String key, long age) {
                        return age < 30 * 1000;
                    }
                });
    }

    /**
     * A locale language of fr returns fr, while one not in the list returns en.
     */
    private String get3WordsLanguage() {
        String currentLanguage = getLocaleOnlyLanguage();

        if (ArrayUtils.contains(SUPPORTED_LANGUAGES, currentLanguage)) {
            return currentLanguage;
        }

        return "en";
    }

    interface IWhat3WordsService {

        @GET("https://api.what3words.com/v3/autosuggest")
        Observable<What3WordsModel> suggestCoordinates(@Query("key") String key, @Query("input") String input,
                                                       @Query("n-results") int nResults,
                                                       @Query("focus") String coordinates,
                                                       @Query("n-focus-results") int nFocusResults,
                                                       @Query("language") String apiLanguage);

        @GET("https://api.what3words.com/v3/convert-to-coordinates")
        Observable<What3WordsModel> convertToCoordinates(@Query("key") String key, @Query("words") String coordinates,
                                                         @Query("format") String format);

        @GET("https://api.what3words.com/v3/convert-to-3wa")
        Observable<What3WordsModel> convertTo3w(@Query("key") String key, @Query("coordinates") String coordinates,
                                                @Query("language") String language,
                                                @Query("format") String format);


    }


}
