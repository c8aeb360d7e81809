/*
 * Singleton string callback that ignores every value it is given.
 */
package com.pelvania.mobile.coreadingrecords

internal object CoReadingRecordsRouteCallback1 : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
