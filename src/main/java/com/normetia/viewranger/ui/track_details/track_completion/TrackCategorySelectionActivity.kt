/*
 * Shows a screen for choosing a track activity type and returns the chosen sub-category id to the
 * caller. onCreate binds the views and starts getTrackCategories, which combines the category list
 * with the current user, builds suggested activities from the user's preferred activities, and
 * then, on the main thread, fills both the suggestion flexbox and the full category list. Every
 * tapped suggestion or list row goes through activitySelected, which stores the id under the same
 * extra key used to open the screen and finishes. When no suggestions can be built, or the request
 * fails, default categories from TrackCategoryUtils are shown instead.
 */
package com.normetia.viewranger.ui.track_details.track_completion

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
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
import com.normetia.viewranger.network.api.models.track.TrackCategoryUtils
import com.normetia.viewranger.ui.BaseActivity
import com.normetia.viewranger.ui.views.UrlImageView
import com.google.android.flexbox.FlexboxLayout
import java.util.concurrent.TimeUnit
import rx.android.schedulers.AndroidSchedulers

class TrackCategorySelectionActivity : BaseActivity() {
    private var mTitle: TextView? = null
    private var mErrorMessage: TextView? = null
    private var mSuggestedActivityView: FlexboxLayout? = null
    private var mRecyclerView : RecyclerView? = null
    private var mExtraBottomMargin : View? = null
    /**
     * Id of the activity currently set on the track; it stays -1 when the screen is opened without
     * one, which skips the current-activity handling in getTrackCategories.
     */
    private var activityCode = -1

    companion object {
        private const val CURRENT_ACTIVITY_CODE: String = "activityCode"
        /**
         * Passes the track's current activity code so that it can be added to the suggestions; the
         * overload below opens the screen without one.
         */
        fun createIntent(context: Context, activityCode: Int): Intent {
            val intent = Intent(context, TrackCategorySelectionActivity::class.java)
            intent.putExtra(CURRENT_ACTIVITY_CODE, activityCode)
            return intent
        }
        fun createIntent(context : Context) : Intent{
            return Intent(context,TrackCategorySelectionActivity::class.java)
        }
    }

    /**
     * Replaced inside the zip function with the server's categories, then read by the success
     * handler to fill the category list.
     */
    private var trackCategories: ArrayList<TrackCategory> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_track_activity_list)
        mToolbar = findViewById(R.id.toolbar)
        mToolbar.title = getString(R.string.Trip_Save_Details_ActivityType)
        setSupportActionBar(mToolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        if(intent.hasExtra(CURRENT_ACTIVITY_CODE)){
            activityCode = intent.getIntExtra(CURRENT_ACTIVITY_CODE, -1)
        }

        mTitle = findViewById(R.id.details_title)
        mErrorMessage = findViewById(R.id.error_msg)
        mSuggestedActivityView = findViewById(R.id.suggestedactivity_view)
        mRecyclerView = findViewById(R.id.vertical_recycler)
        mExtraBottomMargin = findViewById(R.id.extra_bottom_margin)
        mExtraBottomMargin!!.visibility = View.GONE

        getTrackCategories()
    }


    private fun getTrackCategories() {
        // The category request fails if it does not emit within two seconds, which sends the flow
        // to the error handler; zipWith pairs its result with the user, and the lambda's return
        // value, either the suggestion list or null, is what the subscriber receives.
        TrackCategoriesService.getService().getCategories(CacheService.CacheMode.CACHE_THEN_NETWORK_THEN_CACHE)
                .timeout(2, TimeUnit.SECONDS)
                .zipWith(UserService.getService().getMe(CacheService.CacheMode.CACHE_THEN_NETWORK_THEN_CACHE)) { trackCategories: EmbeddedResponse?, user: User? ->
                    var mSuggestedActivities: ArrayList<TrackCategory.TrackSubCategory>? = null;

                    // Suggestions stay null when the response has no categories or the user has no
                    // preferred activities, which makes the subscriber show the default
                    // categories.
                    if (trackCategories != null && trackCategories.trackCategories != null) {
                        this.trackCategories?.clear()
                        this.trackCategories = trackCategories.trackCategories
                        if (user != null && user.preferredActivities != null && user.preferredActivities.size > 0) {
                            mSuggestedActivities = ArrayList<TrackCategory.TrackSubCategory>()
                            // Each preferred id is looked up in every category, so suggestions
                            // follow the user's preference order; an id found in no category adds
                            // nothing.
                            for (i in user.preferredActivities) {
                                for (trackCategory in trackCategories.trackCategories!!) {
                                    if (trackCategory.getSubCategory(i) != null) {
                                        mSuggestedActivities.add(trackCategory.getSubCategory(i))
                                    }
                                }
                            }

                            // Make sure the current activity is among the suggestions, in place of the last one, since the user is modifying it.
                            if (activityCode > 0) {
                                for (trackCategory in trackCategories.trackCategories!!) {
                                    if (trackCategory.getSubCategory(activityCode) != null && !mSuggestedActivities.contains(trackCategory.getSubCategory(activityCode))) {
                                        // For example, suggestions for ids 3, 7, 9 with current
                                        // activity 12 become 3, 7, 12; if no preferred id matched,
                                        // the current activity is simply added.
                                        if (mSuggestedActivities.isNotEmpty()) mSuggestedActivities.removeAt(mSuggestedActivities.size - 1);
                                        mSuggestedActivities.add(trackCategory.getSubCategory(activityCode));
                                    }
                                }
                            }
                        }
                    }
                    mSuggestedActivities
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ suggestedActivities ->
                    loadCategoryList(trackCategories)
                    // Null suggestions mean the server data yielded none, so defaults are shown
                    // and the title and error visibility are left unchanged.
                    if (suggestedActivities != null) {
                        loadSuggestedUI(suggestedActivities, true)
                        mSuggestedActivityView!!.visibility = View.VISIBLE
                        mTitle!!.visibility = View.VISIBLE
                        mErrorMessage!!.visibility = View.GONE
                    } else {
                        loadSuggestedUI(TrackCategoryUtils().getDefaultCategories(this), false)
                    }
                }, { e ->
                    e.printStackTrace()
                    // Failures, including the timeout, leave the category list unfilled and fall
                    // back to the default suggestions.
                    VRDebug.logDebug(e.message)
                    mErrorMessage!!.visibility = View.GONE
                    loadSuggestedUI(TrackCategoryUtils().getDefaultCategories(this), false)
                })
    }

    /**
     * Rebuilds the suggestion flexbox from the given sub-categories; both branches build the same
     * rows, but only server suggestions also reveal the extra bottom margin.
     */
    private fun loadSuggestedUI(activities: ArrayList<TrackCategory.TrackSubCategory>, fromServer: Boolean) {
        mSuggestedActivityView!!.removeAllViews()
        if (fromServer) {
            for (i in activities) {
                val view = LayoutInflater.from(this).inflate(R.layout.listitem_track_category, null);
                val mName = view.findViewById<TextView>(R.id.type_name)
                val mIcon = view.findViewById<UrlImageView>(R.id.type_icon)
                mName.text = i.name
                mIcon.visibility = View.VISIBLE
                // A server icon URL is used first; otherwise a bundled drawable is set when
                // TrackCategoryUtils maps the id to a resource, and with neither no image is set.
                if (i.icon != null) {
                    mIcon.setImageUrl(i.icon)
                } else if (TrackCategoryUtils().getResourceIdForCategory(i.id) > -1) {
                    mIcon.setImageDrawable(ContextCompat.getDrawable(this, TrackCategoryUtils().getResourceIdForCategory(i.id)))
                }

                view.setOnClickListener { activitySelected(i.id) }

                mSuggestedActivityView!!.addView(view);
            }
            mSuggestedActivityView!!.visibility = View.VISIBLE
            mExtraBottomMargin!!.visibility = View.VISIBLE
        } else {
            for (i in activities) {
                val trackType = LayoutInflater.from(this).inflate(R.layout.listitem_track_category, null)
                val mName = trackType.findViewById<TextView>(R.id.type_name)
                val mIcon = trackType.findViewById<UrlImageView>(R.id.type_icon)
                mName.text = i.name
                mIcon.visibility = View.VISIBLE


                if (i.icon != null) {
                    mIcon.setImageUrl(i.icon)
                } else if (TrackCategoryUtils().getResourceIdForCategory(i.id) > -1) {
                    mIcon!!.setImageDrawable(ContextCompat.getDrawable(this, TrackCategoryUtils().getResourceIdForCategory(i.id)))
                }
                trackType.setOnClickListener { activitySelected(i.id) }
                mSuggestedActivityView!!.addView(trackType);
            }
            mSuggestedActivityView!!.visibility = View.VISIBLE
        }
    }

    /**
     * Does nothing for a null or empty list, leaving the RecyclerView without an adapter.
     */
    private fun loadCategoryList(list: ArrayList<TrackCategory>?) {
        if (list != null && !list.isEmpty()) {
            // Every category row click, like a suggestion click, ends in activitySelected.
            val listener = object : TrackCategoryListAdapter.ItemClickListener {
                override fun itemClicked(position: Int, activityId: Int) {
                    activitySelected(activityId)
                }
            }
            val adapter = TrackCategoryListAdapter(this, listener)
            mRecyclerView!!.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL))
            mRecyclerView!!.isNestedScrollingEnabled = false
            mRecyclerView!!.adapter = adapter
            mRecyclerView!!.layoutManager = LinearLayoutManager(this)
            adapter.setCategoryList(list)
        }
    }

    /**
     * Returns the id to the caller under the same extra key that createIntent uses for the
     * incoming code, with result code 43211, and then closes the screen.
     */
    private fun activitySelected(activityCode: Int) {
        val data = Intent()
        data.putExtra(CURRENT_ACTIVITY_CODE, activityCode)
        setResult(43211, data)
        finish()
    }

    /**
     * The Up button closes the screen without setting a result here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
