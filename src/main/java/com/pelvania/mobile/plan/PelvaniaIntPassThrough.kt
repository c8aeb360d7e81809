/*
 * Identity mapping from an Int index to Int?; the result is never null.
 */
package com.pelvania.mobile.plan

private object PelvaniaIntPassThrough : (Int) -> Int? {
    override fun invoke(index: Int): Int? = index
}
