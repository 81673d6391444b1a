package com.normetia.viewranger.network.api.models.track

import android.content.Context
import com.normetia.viewranger.android.R

/**
 * Utility class for examining and finding UX elements for track categories
 */
class TrackCategoryUtils {

    /**
     * Retrieves default whitelisted categories to use.
     *
     * @param context
     * @return ArrayList of [TrackCategory.TrackSubCategory] objects
     */
    fun getDefaultCategories(context: Context): ArrayList<TrackCategory.TrackSubCategory> {
        // Order is walking (10), hiking (11), mountain biking (21). These ids must match the cases
        // in getActivityName and getResourceIdForCategory.
        val categoriesList = ArrayList<TrackCategory.TrackSubCategory>()

        // TrackSubCategory is an inner class, so each entry is created through this one outer
        // TrackCategory instance.
        val modelTrackCat = TrackCategory()
        val name1 = getActivityName(context, 10)
        val trackCat1 = modelTrackCat.TrackSubCategory(10, name1)
        categoriesList.add(trackCat1)

        val name2 = getActivityName(context, 11)
        val trackCat2 = modelTrackCat.TrackSubCategory(11, name2)
        categoriesList.add(trackCat2)

        val name3 = getActivityName(context, 21)
        val trackCat3 = modelTrackCat.TrackSubCategory(21, name3)
        categoriesList.add(trackCat3)

        return categoriesList
    }

    /**
     * Takes the locally stored category and returns the activity name to show the user in the UI
     *
     * @param context
     * @param categoryToConvert
     * @return Human-readable activity string
     */
    fun getActivityName(context: Context, categoryToConvert: Int): String? {
        // Zero, negative and any id other than 10, 11 or 21 yield null, so callers must handle a
        // missing name.
        if (categoryToConvert <= 0) {
            return null
        }

        return when (categoryToConvert) {
            21 -> context.resources.getString(R.string.activity_type_mountain_biking)
            11 -> context.resources.getString(R.string.activity_type_hiking)
            10 -> context.resources.getString(R.string.activity_type_walking)
            else -> null
        }
    }

    /**
     * Returns the proper drawable for a category item
     */
    fun getResourceIdForCategory(catId: Int): Int {
        // -1 marks "no drawable" for zero, negative and unknown ids, so check for it before
        // loading a resource.
        if (catId <= 0) {
            return -1
        }

        return when (catId) {
            21 -> R.drawable.ic_mountain_biking
            11 -> R.drawable.ic_hiking
            10 -> R.drawable.ic_walk_svg
            else -> -1
        }
    }
}
