/*
 * Displays track categories as a RecyclerView list in which each row shows a category name above a
 * vertical list of its sub-categories. The activity supplies the list through setCategoryList, and
 * onBindViewHolder passes each category and its position to SubCategoryView.updateUI, which
 * rebuilds the sub-category rows inside that row's LinearLayout. Tapping a sub-category row calls
 * ItemClickListener.itemClicked with the row position and the sub-category id.
 */
package com.normetia.viewranger.ui.track_details.track_completion

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.normetia.viewranger.android.R
import com.normetia.viewranger.network.api.models.track.TrackCategory
import com.normetia.viewranger.ui.views.UrlImageView

class TrackCategoryListAdapter(private var mContext: Context, private val mListener: ItemClickListener) : RecyclerView.Adapter<TrackCategoryListAdapter.SubCategoryView>() {
    private var mTrackCategoryList: ArrayList<TrackCategory>

    /**
     * Receives the adapter position of the category row and the id of the tapped sub-category.
     */
    interface ItemClickListener {
        fun itemClicked(position: Int, activityId: Int)
    }

    init {
        mTrackCategoryList = ArrayList()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubCategoryView {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.listitem_track_category_title, parent, false)
        return SubCategoryView(mContext, itemView, mListener)
    }

    override fun onBindViewHolder(holder: SubCategoryView, position: Int) {
        holder.updateUI(position, mTrackCategoryList[position])
    }

    /**
     * Keeps a reference to the given list rather than a copy, so getItemCount and binding read the
     * caller's list directly.
     */
    fun setCategoryList(list: ArrayList<TrackCategory>) {
        mTrackCategoryList = list
    }

    override fun getItemCount(): Int {
        return mTrackCategoryList.size
    }

    class SubCategoryView(private var mContext: Context, private var mItemView: View, private var mListener: ItemClickListener) : RecyclerView.ViewHolder(mItemView) {
        private val mTitle: TextView = mItemView.findViewById(R.id.details_title)
        private var mName: TextView? = null
        private val mListView: LinearLayout = mItemView.findViewById(R.id.activity_list)
        fun updateUI(position: Int, category: TrackCategory) {
            mTitle.text = category.name
            // A category with a null or empty children list leaves the sub-category container as
            // it is.
            if (category.children != null && category.children!!.size > 0) {
                loadVerticalList(position, category.children)
            }
        }

        fun loadVerticalList(position: Int, subCategories: ArrayList<TrackCategory.TrackSubCategory>) {
            // Holders are reused, so the rows built for an earlier category are cleared before the
            // new ones are added.
            mListView.removeAllViews()
            for (i in subCategories) {
                val view = LayoutInflater.from(mContext).inflate(R.layout.listitem_track_category, null)
                mName = view.findViewById(R.id.type_name)
                val mParent: LinearLayout = view.findViewById(R.id.parent)
                mName!!.text = i.name
                // The lambda captures this binding's position and sub-category, so each row
                // reports its own pair.
                view.setOnClickListener { mListener.itemClicked(position, i.id) }
                view.findViewById<UrlImageView>(R.id.type_icon).visibility = View.GONE
                view.findViewById<View>(R.id.divider).visibility = View.VISIBLE
                mListView.addView(view)
                // The row is inflated without a parent, so the margins are applied only when the
                // name view carries LinearLayout parameters; it is then stretched to full width,
                // aligned to the start and given small_padding on both sides.
                val layoutParams = mName!!.layoutParams as LinearLayout.LayoutParams?
                if (layoutParams != null) {
                    layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
                    layoutParams.gravity = Gravity.START
                    layoutParams.leftMargin = mContext.resources.getDimension(R.dimen.small_padding).toInt()
                    layoutParams.rightMargin = mContext.resources.getDimension(R.dimen.small_padding).toInt()
                    mName!!.layoutParams = layoutParams
                }
            }
        }
    }
}
