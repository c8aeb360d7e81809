/*
 * Wraps exactly one non-null send intent in a response object.
 */
package com.pelvania.mobile.companionprobe

data class CompanionProbeSendIntentViewResponse(
    val sendIntent: CompanionProbeSendIntent,
)
