/*
 * Wraps one presentation mode and derives two flags from it, which are never both true.
 */
package com.pelvania.mobile.app

data class SharedMomentsInstantPresentation(
    val mode: SharedMomentsInstantPresentationMode,
) {
    val relationshipBound: Boolean
        get() = mode == SharedMomentsInstantPresentationMode.PAIR

    val historicalReadOnly: Boolean
        get() = mode == SharedMomentsInstantPresentationMode.SINGLE_HISTORICAL_READ_ONLY
}
