/*
 * Shows a screen where the user picks an activity type for a track and returns the chosen code to
 * the caller. On creation it loads track categories and the current user together. The category
 * tree fills a vertical list, and the user's preferred activity codes are matched against it to
 * build a row of suggested items. Tapping a list row or a suggestion goes through
 * activitySelected, which sets the result and closes the screen. If loading fails, the suggestions
 * and title are hidden and an error message says whether the network is down.
 */
package com.normetia.viewranger.ui.track_details.track_completion

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.normetia.util.VRDebug
import com.normetia.viewranger.android.R
import com.normetia.viewranger.network.api.CacheService
import com.normetia.viewranger.network.api.TrackCategoriesService
import com.normetia.viewranger.network.api.UserService
import com.normetia.viewranger.network.api.models.EmbeddedResponse
import com.normetia.viewranger.network.api.models.User
import com.normetia.viewranger.network.api.models.track.TrackCategory
import com.normetia.viewranger.ui.BaseActivity
import com.normetia.viewranger.ui.views.UrlImageView
import com.normetia.viewranger.utils.MiscUtils
import com.google.android.flexbox.FlexboxLayout

import java.util.ArrayList

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func2

class ActivityTypeSelectionActivity : BaseActivity() {

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mTitle: TextView
    private lateinit var mErrorMessage: TextView
    private lateinit var mSuggestedActivityView: com.google.android.flexbox.FlexboxLayout
    /**
     * Starts at -1 and keeps that value unless the launching intent carries the
     * CURRENT_ACTIVITY_CODE extra; createIntent never adds that extra.
     */
    private var activityCode = -1

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_track_activity_list)
        mToolbar = findViewById(R.id.toolbar)
        mToolbar.title = getString(R.string.Trip_Save_Details_ActivityType)

        setSupportActionBar(mToolbar)

        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        if (intent.hasExtra(CURRENT_ACTIVITY_CODE)) {
            activityCode = intent.getIntExtra(CURRENT_ACTIVITY_CODE, -1)
        }

        mTitle = findViewById(R.id.details_title)
        mErrorMessage = findViewById(R.id.error_msg)
        mSuggestedActivityView = findViewById(R.id.suggestedactivity_view)
        mRecyclerView = findViewById(R.id.vertical_recycler)
        // Called last because the callbacks write to the views found just above, and the lateinit
        // fields would throw if touched before they are assigned.
        getTrackCategories()

    }

    private fun getTrackCategories() {

        // Zips the category and user requests so the combiner sees both results at once. Both use
        // ANY_CACHE_THEN_NETWORK, and zip pairs their emissions in order, so if each source emits
        // more than once the combiner runs once per pair and rebuilds the list each time.
        TrackCategoriesService.getService()
                .getCategories(CacheService.CacheMode.ANY_CACHE_THEN_NETWORK)
                .observeOn(AndroidSchedulers.mainThread())
                .zipWith(UserService.getService().getMe(CacheService.CacheMode.ANY_CACHE_THEN_NETWORK),
                        Func2<EmbeddedResponse?, User?, java.util.ArrayList<TrackCategory.TrackSubCategory>?> { trackCategoryResponse, user ->
                            if (trackCategoryResponse != null && trackCategoryResponse.trackCategories != null) {
                                // The full list loads whenever categories arrive, even with no
                                // user or no preferences; only the suggestions depend on the user.
                                loadCategoryList(trackCategoryResponse.trackCategories)
                                if (user != null) {
                                    if (user.preferredActivities != null && user.preferredActivities.size > 0) {
                                        val suggestedCategoryList =
                                                java.util.ArrayList<TrackCategory.TrackSubCategory>()
                                        // The outer loop runs over the preferences, so suggestions
                                        // follow the user's order. With preferences [3, 7], where
                                        // category A holds subcategory 3 and category B holds 7,
                                        // the result is [A's 3, B's 7]. A code found in several
                                        // categories, or listed twice, adds one entry per match.
                                        for (code in user.preferredActivities) {
                                            for (category in trackCategoryResponse.trackCategories) {
                                                if (category.getSubCategory(code) != null) {
                                                    suggestedCategoryList.add(
                                                            category.getSubCategory(code)!!
                                                    )
                                                }
                                            }
                                        }
                                        // An empty list comes back when no preference matches, so
                                        // the title is then shown above an empty suggestion area.
                                        return@Func2 suggestedCategoryList
                                    }
                                }
                            }
                            // Null means there is nothing to suggest: the categories are missing,
                            // there is no user, or the user has no preferences.
                            null
                        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ categories ->
                    if (categories != null) {
                        loadSuggestedUI(categories)
                        mSuggestedActivityView.visibility = View.VISIBLE
                        mTitle.visibility = View.VISIBLE
                        mErrorMessage.visibility = View.GONE
                    } else {
                        mSuggestedActivityView.visibility = View.GONE
                        mTitle.visibility = View.GONE
                    }
                }) { throwable ->
                    VRDebug.logDebug(throwable.message)
                    mSuggestedActivityView.visibility = View.GONE
                    mTitle.visibility = View.GONE
                    mErrorMessage.visibility = View.VISIBLE
                    // The text chooses between a no-network and a general error from the current
                    // connectivity, not from the throwable's type.
                    if (!MiscUtils.isNetworkConnected()) {
                        mErrorMessage.text =
                                getString(R.string.social_feed_no_network_error_title)
                    } else {
                        mErrorMessage.text =
                                getString(R.string.social_feed_general_error)

                    }
                }
    }

    private fun loadSuggestedUI(suggestedCategoryList: java.util.ArrayList<TrackCategory.TrackSubCategory>) {
        // Cleared first so that a repeated emission replaces the suggestions instead of appending
        // to them.
        mSuggestedActivityView.removeAllViews()
        for (category in suggestedCategoryList) {
            val view: View =
                    LayoutInflater.from(this).inflate(R.layout.listitem_track_category, null)
            val name = view.findViewById<TextView>(R.id.type_name)
            val icon = view.findViewById<UrlImageView>(R.id.type_icon)
            name.text = category.name
            icon.visibility = View.VISIBLE
            icon.setImageUrl(category.icon)
            // Passes the subcategory's id, the same kind of code that the list adapter hands to
            // activitySelected.
            view.setOnClickListener { activitySelected(category.id) }
            mSuggestedActivityView.addView(view)

        }
        mSuggestedActivityView.visibility = View.VISIBLE

    }

    private fun loadCategoryList(trackCategories: java.util.ArrayList<TrackCategory>?) {
        // When there is nothing to show, the list keeps whatever adapter it already had.
        if (trackCategories == null || trackCategories.isEmpty()) {
            return
        }

        val itemClick = object : TrackCategoryListAdapter.ItemClickListener {
            // The row position is ignored; only the code goes back to the caller.
            override fun itemClicked(itemPosition: Int, activityCode: Int) {
                activitySelected(activityCode)
            }
        }
        val trackCategoryListAdapter = TrackCategoryListAdapter(this, itemClick)
        mRecyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL))
        mRecyclerView.isNestedScrollingEnabled = false
        mRecyclerView.adapter = trackCategoryListAdapter
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        trackCategoryListAdapter.setCategoryList(trackCategories)
    }

    internal fun activitySelected(code: Int) {
        val intent = Intent()
        intent.putExtra(CURRENT_ACTIVITY_CODE, code)
        // The caller receives 43211 as the result code and the choice under CURRENT_ACTIVITY_CODE.
        // setResult must come before finish for the result to be delivered.
        setResult(43211, intent)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Up navigation finishes without calling setResult, so the caller sees a cancelled result
        // with no data. super still runs afterwards.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private val CURRENT_ACTIVITY_CODE = "activityCode"

        /**
         * Builds a plain launch intent without the current-code extra, so activityCode stays -1 on
         * screens started this way.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, ActivityTypeSelectionActivity::class.java)

        }
    }

}
