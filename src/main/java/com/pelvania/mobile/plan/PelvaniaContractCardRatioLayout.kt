/*
 * Frame layout that sets its own height from the width it is given, so its content keeps a fixed
 * card proportion.
 */
package com.pelvania.mobile.plan

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import kotlin.math.roundToInt

class PelvaniaContractCardRatioLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // With no usable width there is nothing to scale from, so the normal measurement is kept.
        if (widthMode == MeasureSpec.UNSPECIFIED || width <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else {
            // Height follows the card's width-to-height ratio.
            val height = (width / 1.586f).roundToInt()
            // Only the height spec is replaced, and EXACTLY forces that height; for example, a
            // width of 1586 gives a height of 1000.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        }
    }
}
