package com.pelvania.mobile.countdown

/**
 * Initial vertical offset of the error text: a third of its height.
 */
internal object ErrorSlideOffset : Function1<Int, Int> {
override fun invoke(fullHeight: Int): Int {
    // Integer division truncates: a 100 px tall text starts 33 px below.
    return fullHeight / 3
}
}
