/*
 * Stores a user's route reviews as JSON files in the app cache, at
 * RouteReviews/<userId>/<routeId>.json, serialized with the Gson instance from JsonSerialization.
 * The public observable methods run their file work on VRSchedulers.disk(). The overloads without
 * a user id take the current user from UserIdentity. uploadReviews reads the stored reviews, sends
 * each through RoutesService.rate, and removes the local file for each review the server returns
 * with an id, emitting one Boolean per review. A user id of zero or below skips the disk entirely.
 */
package com.normetia.viewranger.network.api;

import com.normetia.viewranger.JsonSerialization;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.models.route.CreatedRouteReview;
import com.normetia.viewranger.network.api.models.route.RouteReview;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FileUtils;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class RoutesLocalService {

    private File cacheDir;
    private Gson gson;

    private static RoutesLocalService sInstance;

    public static RoutesLocalService getInstance() {
        if (sInstance == null)
            sInstance = new RoutesLocalService();
        return sInstance;
    }

    public RoutesLocalService() {
        // mkdir creates only the RouteReviews folder. Per-user folders are not created here; they
        // appear when a review is first written.
        cacheDir = VRApplication.getAppContext().getCacheDir();
        cacheDir = new File(cacheDir, "RouteReviews/");
        cacheDir.mkdir();
        gson = JsonSerialization.getGson();
    }

    /**
     * Files that cannot be parsed are skipped, and getReviewFromFile deletes them along the way.
     * The order of results follows listFiles, which has no defined order.
     */
    private ArrayList<RouteReview> getReviews(long userId) {
        ArrayList<RouteReview> rv = new ArrayList<>();
        File userDir = new File(cacheDir, userId + "/");
        if (userDir.exists()) {
            File[] files = userDir.listFiles();
            for (File f : files) {
                RouteReview review = getReviewFromFile(f);
                if (review != null)
                    rv.add(review);
            }
        }
        return rv;
    }

    private RouteReview getReviewBlocking(long userId, String routeId) {
        File userDir = new File(cacheDir, userId + "/");
        File file = new File(userDir, routeId + ".json");
        return getReviewFromFile(file);
    }

    /**
     * Returns null for a missing file. If reading or parsing fails, the file is deleted so the
     * same broken entry is not read again, and null is returned.
     */
    private RouteReview getReviewFromFile(File file) {
        if (file.exists()) {
            RouteReview review = null;
            try {
                String str = FileUtils.readFileToString(file);
                review = gson.fromJson(str, RouteReview.class);
                return review;
            } catch (Exception e) {
                file.delete();
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Only the route id, rating and review text go into the stored RouteReview. The completed date
     * is not written.
     */
    private boolean saveReviewBlocking(long userId, String routeId, @Deprecated Date completed, int rating, String review) {
        File userDir = new File(cacheDir, userId + "/");
        File file = new File(userDir, routeId + ".json");
        RouteReview dto = new RouteReview();
        dto.setId(routeId);
        dto.setRating(rating);
        dto.setReview(review);
        try {
            // FileUtils.write creates missing parent folders, so the user's folder appears on the
            // first save. An existing review for the same route is overwritten.
            FileUtils.write(file, gson.toJson(dto));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean deleteReview(String routeId) {
        long userId = UserIdentity.getInstance().getUserId();
        return deleteReview(userId, routeId);
    }

    public boolean deleteReview(long userId, String routeId) {
        File userDir = new File(cacheDir, userId + "/");
        File file = new File(userDir, routeId + ".json");
        // Returns false when the file does not exist or cannot be deleted.
        return file.delete();
    }

    public Observable<Boolean> save(String routeId, @Deprecated Date completed, int rating, String review) {
        long userId = UserIdentity.getInstance().getUserId();
        return save(userId, routeId, completed, rating, review);
    }

    public Observable<Boolean> save(final long userId, final String routeId, final Date completed, final int rating, final String review) {
        // A user id of zero or below gives an empty observable. Subscribers then see only
        // onCompleted, never a false result.
        if (userId <= 0)
            return Observable.empty();
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                boolean result = saveReviewBlocking(userId, routeId, completed, rating, review);
                subscriber.onNext(result);
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.disk());
    }

    public Observable<RouteReview> getReview(String routeId) {
        long userId = UserIdentity.getInstance().getUserId();
        return getReview(userId, routeId);
    }

    public Observable<RouteReview> getReview(final long userId, final String routeId) {
        // Unlike save and getUserReviews, an invalid user id emits a single null. Callers must
        // handle null here as well as for a route with no stored file.
        if (userId <= 0)
            return Observable.just(null);
        return Observable.create(new Observable.OnSubscribe<RouteReview>() {
            @Override
            public void call(Subscriber<? super RouteReview> subscriber) {
                RouteReview review = getReviewBlocking(userId, routeId);
                subscriber.onNext(review);
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.disk());
    }

    public Observable<RouteReview> getUserReviews() {
        long userId = UserIdentity.getInstance().getUserId();
        return getUserReviews(userId);
    }

    public Observable<RouteReview> getUserReviews(final long userId) {
        if (userId <= 0)
            return Observable.empty();
        // The whole folder is read and parsed first. Each review is then emitted in turn before
        // onCompleted.
        return Observable.create(new Observable.OnSubscribe<RouteReview>() {
            @Override
            public void call(Subscriber<? super RouteReview> subscriber) {
                ArrayList<RouteReview> reviewList = getReviews(userId);
                for (RouteReview review : reviewList) {
                    subscriber.onNext(review);
                }
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.disk());
    }

    public Observable<Boolean> uploadReviews(final long userId) {
        if (userId <= 0)
            return Observable.empty();
        // For example, with stored reviews A and B, where A uploads and B fails, the result emits
        // true for A (if its file deleted) and false for B. Because flatMap merges results, their
        // order can vary.
        return getUserReviews(userId)
                       .flatMap(new Func1<RouteReview, Observable<CreatedRouteReview>>() {
                           @Override
                           public Observable<CreatedRouteReview> call(final RouteReview review) {
                               return RoutesService.getService().rate(review.getId(), review.getRating(), review.getReview())
                                              .onErrorReturn(new Func1<Throwable, CreatedRouteReview>() {
                                                  @Override
                                                  public CreatedRouteReview call(Throwable throwable) {
                                                      // A failed upload keeps the review in local storage
                                                      // for the next upload. The null moves on to the next
                                                      // step, which emits false for this review.
                                                      return null;
                                                  }
                                              });
                           }
                       })
                       .flatMap(new Func1<CreatedRouteReview, Observable<Boolean>>() {
                           @Override
                           public Observable<Boolean> call(CreatedRouteReview createdRouteReview) {
                               // The file to delete is named from the id the server returns, so
                               // that id must match the local routeId used when saving. For
                               // example, a returned id of 123 deletes 123.json in this user's
                               // folder. If no file has that name, the result is false.
                               Boolean result = false;
                               if (createdRouteReview != null && createdRouteReview.getId() != null)
                                   result = deleteReview(userId, createdRouteReview.getId() + "");
                               return Observable.just(result);
                           }
                       });
    }
}
