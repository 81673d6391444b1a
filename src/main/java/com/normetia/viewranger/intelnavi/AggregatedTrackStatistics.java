/*
 * Estimates travel speed for a slope from stored per-gradient track statistics, Tobler's hiking
 * function and a live schedule correction. getInstance starts one background load and returns the
 * same promise on later calls, so callers must wait on it before calling guessSpeed. loadStats
 * groups the table by gradient and, given enough confident rows, learns a personal flat speed that
 * rescales the Tobler curve. guessSpeed prefers nearby confident history, falls back to the
 * rescaled curve, or uses a per-category speed, then multiplies by CurrentScheduleAnalyzer's
 * factor.
 */
package com.normetia.viewranger.intelnavi;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.Cache;
import com.normetia.viewranger.intelnavi.SingleTrackAnalyzer.TrackStatisticsEntry;
import com.normetia.viewranger.utils.VRExecutorProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.osito.androidpromise.deferred.Promise;

public class AggregatedTrackStatistics {
    /**
     * Reused once set, so the table is read only once and later database changes are not picked
     * up.
     */
    private static Promise<AggregatedTrackStatistics> promise = null;

    public static Promise<AggregatedTrackStatistics> getInstance() {
        if (promise == null) {
            promise = VRExecutorProvider.getMediumPriorityExecutable().execute(new Callable<AggregatedTrackStatistics>() {
                @Override
                public AggregatedTrackStatistics call() throws Exception {
                    AggregatedTrackStatistics stats = new AggregatedTrackStatistics();
                    stats.loadStats();
                    return stats;
                }
            });
        }
        return promise;
    }

    /**
     * Keyed by exact gradient; null until loadStats finishes, then replaced as a whole.
     */
    HashMap<Double, TrackStatisticsEntry> stats = null;
    /**
     * Stays null unless rows with confidence of at least 5 add up to more than 20 confidence.
     */
    Double mToblerFlatSpeed = null;       //used to normalize the Tobler speeds

    private void loadStats()
    {
        double flatByInvertedToblerSum = 0;
        double flatByInvertedToblerCount = 0;
        HashMap<Double, TrackStatisticsEntry> stats = new HashMap<Double, TrackStatisticsEntry>();

        // Rows from all tracks merge per gradient: confidence is summed and speed averaged without
        // weighting.
        String q = "select gradient, sum(confidence) as c, avg(speed) as s from trackstatistics group by gradient";
        SQLiteDatabase db = Cache.openDatabase();
        Cursor c = db.rawQuery(q, null);
        while (c != null && c.moveToNext()) {
            TrackStatisticsEntry e = TrackStatisticsEntry.createForAggregated();
            e.slope = c.getDouble(c.getColumnIndex("gradient"));
            e.speed = c.getDouble(c.getColumnIndex("s"));
            e.confidence = c.getDouble(c.getColumnIndex("c"));
            stats.put(e.slope, e);
            // Example: slope 0, speed 1.2, confidence 10 and slope 0.1, speed 0.9, confidence 15
            // invert to about 1.2 and 1.28, giving (12 + 19.2) / 25 ≈ 1.25.
            if (e.confidence >= 5) {
                flatByInvertedToblerSum += guessFlatSpeedByInvertingTobler(e.speed, e.slope) * e.confidence;
                flatByInvertedToblerCount += e.confidence;
            }
        }

        if (flatByInvertedToblerCount > 20) {
            mToblerFlatSpeed = flatByInvertedToblerSum / flatByInvertedToblerCount;
        }

        this.stats = stats;
    }

    private CurrentScheduleAnalyzer currentTrackAnalyzer = null;

    public double guessSpeed(double slope, Double userSetFlatSpeed, int routeCategoryId) {
        double speed;

        // Created on first use; its factor is recomputed on every call.
        if (currentTrackAnalyzer == null) {
            currentTrackAnalyzer = new CurrentScheduleAnalyzer();
        }

        double correctionFactor = currentTrackAnalyzer.getCorrectionFactor();


        // Only categories 10 and 11 use the slope; every other category ignores it.
        if (routeCategoryId == 11 ||
            routeCategoryId == 10) {

            if (userSetFlatSpeed != null) {
                //apparently the user has manually set a flat speed. Use it!

                //First we obtain the flat speed we'd suggest the user. We should correct it to the user's setting
                Double flatSpeedSuggested = guessFromPreviousTracks(0);
                if (flatSpeedSuggested == null) {
                    flatSpeedSuggested = guessUsingToblerIntelligent(0);
                }
                // Scales so the flat estimate matches the user's value: a suggested 1.2 against a
                // setting of 1.5 multiplies the factor by 1.25 for every slope.
                correctionFactor *= userSetFlatSpeed / flatSpeedSuggested;
            }

            Double speedPreviousTracks = guessFromPreviousTracks(slope);
            if (speedPreviousTracks != null) {
                speed = speedPreviousTracks * correctionFactor;
            } else {
                speed = guessUsingToblerIntelligent(slope) * correctionFactor;
            }
        }
        else {
            if (userSetFlatSpeed == null) {
                speed = speedByCategory(routeCategoryId) * correctionFactor;
            } else {
                speed = userSetFlatSpeed * correctionFactor;
            }
        }

        return speed;
    }

    public double guessFlatSpeed(int routeCategoryId) {
        return guessSpeed(0, null, routeCategoryId);
    }

    private Double guessFromPreviousTracks(double slope)
    {
        TrackStatisticsEntry smaller = null;
        TrackStatisticsEntry larger = null;
        Double d = null;

        // Finds the nearest confident gradient at or below the target and the nearest at or above
        // it; an exact match becomes both.
        for (Map.Entry<Double, TrackStatisticsEntry> e : this.stats.entrySet()) {
            if (e.getKey() <= slope &&
                    (smaller == null || smaller.slope < e.getKey()) &&
                    e.getValue().isConfident()) {
                smaller = e.getValue();
            }
            if (e.getKey() >= slope &&
                    (larger == null || larger.slope > e.getKey()) &&
                    e.getValue().isConfident()) {
                larger = e.getValue();
            }
        }

        if (smaller != null && larger != null) { //we have the mean value between two known slopes
            // Neighbours more than 0.1 apart count as too sparse and return null: slope 0.05
            // between 0.0 and 0.08 averages them, between 0.0 and 0.2 falls back to Tobler.
            if (Math.abs(smaller.slope - larger.slope) > .1) {
                return null;
            }
            d = (smaller.speed + larger.speed) / 2;
        } else if (smaller != null) {
            // With only lower data, slopes of 0.1 or steeper reuse the steepest known speed
            // however far away; shallower slopes need data within 0.1. The downhill case below
            // mirrors this at -0.1.
            if (Math.abs(smaller.slope - slope) > .1 &&
                    slope < .1) {
                return null;
            }
            d = smaller.speed;
        } else if (larger != null) {
            if (Math.abs(larger.slope - slope) > .1 &&
                    slope > -.1) {
                return null;
            }
            d = larger.speed;
        }
        return d;
    }

    /**
     * Returns value in m/s
     */
    private static double guessUsingTobler(double slope) {
        // avg should be 5 km/h
        final double d = 6 * Math.exp(-3.5 * Math.abs(0.05 + slope));
        // The formula is in km/h and peaks at 6 for slope -0.05; slope 0 gives about 5.04 km/h,
        // here about 1.40 m/s.
        return d * 1000.0 / 3600.0;
    }

    private double guessUsingToblerIntelligent(double slope)
    {
        double d = guessUsingTobler(slope);

        if (mToblerFlatSpeed != null) {
            // Multiplies the whole curve by learned flat speed over Tobler's flat value, keeping
            // its shape.
            d = d * mToblerFlatSpeed / guessUsingTobler(0);
        }

        return d;
    }

    private static double guessFlatSpeedByInvertingTobler(double speed, double slope)
    {
        double toblerSpeed = guessUsingTobler(slope);
        double toblerFlat = guessUsingTobler(0);

        // Inverse of that scaling: an observed 0.9 at slope 0.1, where Tobler gives about 0.99,
        // maps to 0.9 / 0.99 × 1.40 ≈ 1.28.
        double ret = (speed / toblerSpeed * toblerFlat);

        return ret;
    }

    /**
     * Fixed speed for categories without a slope model; any unlisted category yields 2.
     */
    private double speedByCategory(int category) {
        switch (category) {
            case 13:
            case 30:
                return 2.7;
            case 14:
                return 2.5;
            case 15:
                return 0.5;
            case 20:
                return 4.16;
            case 21:
                return 3.5;
            case 40:
                return 7;
            case 42:
                return 11;
            case 45:
                return 1.9;
            case 50:
                return 50;
            case 52:
                return 6.7;
            case 53:
                return 6.1;
            case 60:
                return 1.8;
            case 61:
                return 20;
            case 62:
                return 4.5;
            case 65:
                return 3.5;
            default:
                return 2;
        }
    }
}
