/*
 * Records whether a classic expression is shown, which variant, and its source frame.
 */
package com.pelvania.mobile.home.hero

internal class MutableHeroClassicExpression {
    var active: Boolean = false
    /**
     * -1 means no variant is selected; clear sets it back to -1.
     */
    var variantIndex: Int = -1
    var sourceFrame: Float = 0f

    fun clear() {
        active = false
        variantIndex = -1
        sourceFrame = 0f
    }
}
