/*
 * Singleton boolean callback that ignores every value it is given.
 */
package com.pelvania.mobile.coreadingrecords

internal object CoReadingRecordsRouteCallback2 : (Boolean) -> Unit {
    override fun invoke(it: Boolean) = Unit
}
