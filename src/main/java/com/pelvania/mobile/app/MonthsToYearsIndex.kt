/*
 * Maps a month offset to a year index by integer division by twelve.
 */
package com.pelvania.mobile.app

private object MonthsToYearsIndex : (Int) -> Int {
    /**
     * Division truncates toward zero, so 25 gives 2, 11 gives 0 and -13 gives -1.
     */
    override fun invoke(index: Int) = index / 12
}
