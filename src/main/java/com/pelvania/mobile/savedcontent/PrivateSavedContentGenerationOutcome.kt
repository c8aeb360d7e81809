/*
 * Lists four outcomes, each paired with the lowercase string held in wireValue.
 */
package com.pelvania.mobile.savedcontent

enum class PrivateSavedContentGenerationOutcome(val wireValue: String) {
    FULL("full"),
    PARTIAL("partial"),
    NO_RESULT("no_result"),
    FAILED("failed"),
}
