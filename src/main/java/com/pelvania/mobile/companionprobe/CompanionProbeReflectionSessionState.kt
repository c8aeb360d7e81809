/*
 * Gives each of the two session states a lowercase string in wireValue.
 */
package com.pelvania.mobile.companionprobe

enum class CompanionProbeReflectionSessionState(val wireValue: String) {
    ACTIVE("active"),
    READ_ONLY("read_only"),
}
