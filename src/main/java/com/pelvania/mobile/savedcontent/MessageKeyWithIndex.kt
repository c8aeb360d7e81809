/*
 * Joins sentAt, index and senderRole with hyphens; the index keeps keys distinct when sentAt and
 * role repeat.
 */
package com.pelvania.mobile.savedcontent

internal object MessageKeyWithIndex : (Int, PrivateSavedContentMessage) -> Any {
    override fun invoke(index: Int, message: PrivateSavedContentMessage): Any =
        "${message.sentAt}-$index-${message.senderRole}"
}
