/*
 * Degradation reasons paired with wire strings; fromWire parses them ignoring case and surrounding
 * whitespace.
 */
package com.pelvania.mobile.home

enum class HomePelvaniaCreditDegradationState(val wireValue: String) {
    NONE("none"),
    CREDIT_REQUIRED_FEATURE_DISABLED("credit_required_feature_disabled"),
    PRODUCT_DECIDED_DEGRADED("product_decided_degraded");

    companion object {
        fun fromWire(value: String?): HomePelvaniaCreditDegradationState? {
            val normalized = value?.trim()?.lowercase()
            // Null or unmatched input yields null; for example, " NONE " parses to NONE.
            return entries.firstOrNull { it.wireValue == normalized }
        }
    }
}
