/*
 * Models the entries of a saved-content message stream as a closed set of date separators, time
 * separators and wrapped message presentations, each with a key and a content type.
 */
package com.pelvania.mobile.savedcontent

/** Presentation-level stream entry. */
sealed interface PrivateSavedContentMessageStreamItem {
    /**
     * The caller supplies separator keys, while Message copies its key from the presentation.
     */
    val stableKey: String
    val contentType: String

    data class DateSeparator(
        override val stableKey: String,
        val label: String,
    ) : PrivateSavedContentMessageStreamItem {
        /**
         * Fixed per class, so every date separator reports the same type.
         */
        override val contentType: String = "date_separator"
    }

    data class TimeSeparator(
        override val stableKey: String,
        val label: String,
    ) : PrivateSavedContentMessageStreamItem {
        override val contentType: String = "time_separator"
    }

    /**
     * Both the key and the content type come from the wrapped presentation.
     */
    data class Message(val presentation: PrivateSavedContentMessagePresentation) : PrivateSavedContentMessageStreamItem {
        override val stableKey: String = presentation.stableKey
        override val contentType: String = presentation.contentType
    }
}
