/*
 * Enumerates three instant presentation modes: two single variants and one pair.
 */
package com.pelvania.mobile.app

enum class SharedMomentsInstantPresentationMode {
    SINGLE,
    SINGLE_HISTORICAL_READ_ONLY,
    PAIR,
}
