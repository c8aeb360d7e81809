/*
 * No-argument function object that asks MainActivity to clear past relationship records.
 */
package com.pelvania.mobile

internal class ClearPastRelationshipRecordsReference(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.clearPastRelationshipRecords()
    }
}
