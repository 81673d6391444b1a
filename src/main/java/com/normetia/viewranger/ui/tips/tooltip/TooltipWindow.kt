/*
 * Shows a message in a popup window with a pointer-shaped background, placed relative to an anchor
 * view's position on screen. The constructor inflates the tooltip layout and sets its text once.
 * showToolTip then builds a TooltipDrawable from the given alignment and direction, pads the
 * content on the pointer's side, measures it and places the window above or below the anchor. Each
 * show schedules dismissTooltip after eight seconds, and that call does nothing if the window is
 * already closed.
 */
package com.normetia.viewranger.ui.tips.tooltip

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.normetia.viewranger.android.R
import com.normetia.viewranger.ui.utils.ScreenUtils

class TooltipWindow(private val mContext: Context, private val tooltipMessage: String, private val pointerAlignment: Int, private val pointerDirection: Int) {

    private val tipWindow = PopupWindow(mContext)
    private val contentView: View
    private val inflater: LayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    init {
        contentView = inflater.inflate(R.layout.tooltip_item, null)
        contentView.findViewById<TextView>(R.id.tooltip_message).text = tooltipMessage

    }

    internal fun showToolTip(anchor: View?) {
        if (anchor == null) {
            return
        }

        tipWindow.height = LinearLayout.LayoutParams.WRAP_CONTENT
        tipWindow.width = LinearLayout.LayoutParams.WRAP_CONTENT
        tipWindow.setBackgroundDrawable(BitmapDrawable())

        // Pointer width and height are half of the 16dp and 12dp values, and the pointerHeight
        // read back later feeds the below-anchor position.
        val tooltipDrawable = TooltipDrawable(pointerAlignment, pointerDirection, ScreenUtils.dp(16f) / 2, 0xff02aec2.toInt())
        tooltipDrawable.setCornerRadius(6f)
        tooltipDrawable.setPointerWidth(ScreenUtils.dp(16f) / 2)
        tooltipDrawable.setPointerHeight(ScreenUtils.dp(12f) / 2)

        val location = IntArray(2)
        anchor.getLocationOnScreen(location)

        tipWindow.contentView = contentView
        tipWindow.contentView.background = tooltipDrawable

         // The 6dp padding goes on the top for direction 10, which places the window below the
         // anchor, and on the bottom otherwise, keeping the text on the side away from the
         // pointer.
         if (pointerDirection == 10) {
            tipWindow.contentView.setPadding(0, ScreenUtils.dp(6f),
                    0, 0)
        } else {
            tipWindow.contentView.setPadding(0, 0,
                    0, ScreenUtils.dp(6f))
        }

        // Measured before showing, so its width and height are known when computing the screen
        // position.
        contentView.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val popUpViewHeight = contentView.measuredHeight
        val popUpViewWidth = contentView.measuredWidth
        // Centres the window on the anchor's left edge: with the anchor at x=300 and a 200px-wide
        // tooltip, x is 200.
        var x_position = location[0] - popUpViewWidth/2
        // By default the window sits directly above the anchor's top. Direction 10 moves it below
        // that point by the anchor's height, plus the pointer height and 4dp.
        var y_position = location[1]- popUpViewHeight
        if (pointerDirection == 10){
             y_position = location[1] + anchor.height + tooltipDrawable.pointerHeight + ScreenUtils.dp(4f)
        }

        tipWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x_position, y_position)

        // The 8000 ms delayed call goes through dismissTooltip, whose isShowing check makes it a
        // no-op if the tooltip was already closed.
        Handler().postDelayed({
            dismissTooltip()
        },8000)

    }

    internal val isTooltipShown: Boolean
        get() = tipWindow != null && tipWindow.isShowing

    internal fun dismissTooltip() {
        if (tipWindow != null && tipWindow.isShowing) {
            tipWindow.dismiss();
        }
    }
}
