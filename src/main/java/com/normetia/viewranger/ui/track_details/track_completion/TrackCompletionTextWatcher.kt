/*
 * TextWatcher whose three callbacks are all empty, so attaching it to a text field reacts to no
 * edits.
 */
package com.normetia.viewranger.ui.track_details.track_completion

import android.text.Editable
import android.text.TextWatcher

class TrackCompletionTextWatcher : TextWatcher {
    override fun afterTextChanged(editable: Editable) {}
    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
}
