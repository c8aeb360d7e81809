/*
 * Gives each send intent state its lowercase string form through wireValue.
 */
package com.pelvania.mobile.companionprobe

enum class CompanionProbeSendIntentStatus(val wireValue: String) {
    SENDING("sending"),
    SUCCEEDED("succeeded"),
    FAILED("failed"),
    CANCELLED("cancelled"),
}
