/*
 * Availability outcomes for a feature, each paired with its wire string.
 */
package com.pelvania.mobile.home

enum class HomePelvaniaCreditFeatureAvailability(val wireValue: String) {
    AVAILABLE("available"),
    DISABLED("disabled"),
    DEGRADED("degraded"),
}
