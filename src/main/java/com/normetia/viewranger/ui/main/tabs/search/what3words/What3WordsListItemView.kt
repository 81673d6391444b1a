/*
 * List row for a What3WordsModel suggestion. update stores the model, shows its words after a red
 * "///" prefix, and puts the nearest place on the second line. A click passes the most recently
 * stored model to the OnModelClick callback.
 */
package com.normetia.viewranger.ui.main.tabs.search.what3words

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.normetia.viewranger.android.R
import com.normetia.viewranger.network.api.models.What3WordsModel
import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView

class What3WordsListItemView constructor(
        context: Context,
        parent: ViewGroup,
        onClick: What3WordsContentFragment.OnModelClick) : AbstractModelView<What3WordsModel>(context, parent, LayoutInflater.from(context).inflate(R.layout.listitem_3words_suggestion, parent, false)) {

    private var text: TextView = itemView.findViewById(R.id.text)
    private var subText: TextView = itemView.findViewById(R.id.subText)

    private var model: What3WordsModel? = null

    init {
        // Clicks that come before the first update call do nothing, because model is still null.
        itemView.setOnClickListener {
            model?.let { onClick.onModelClick(it) }
        }
    }

    override fun update(model: What3WordsModel, extra: Any?) {
        this.model = model
        val words = model.words

        val text = SpannableString("///" + words)

        val fcs = ForegroundColorSpan(Color.RED)
        // The span from 0 to 3 covers exactly the three slashes, so for "///a.b.c" only "///"
        // turns red.
        text.setSpan(fcs, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        this.text.text = text

        // Both null and empty nearestPlace set empty text, so no value from an earlier update call
        // stays on screen.
        if (TextUtils.isEmpty(model.nearestPlace)) {
            subText.text = ""
        } else {
            subText.text = model.nearestPlace
        }
    }
}
