/*
 * Turns a negative month offset into a positive year count.
 */
package com.pelvania.mobile.app

private object NegatedMonthsToYearsIndex : (Int) -> Int {
    /**
     * Negation happens before division, so -25 becomes 25 and then 2.
     */
    override fun invoke(negativeMonthOffset: Int) = -negativeMonthOffset / 12
}
