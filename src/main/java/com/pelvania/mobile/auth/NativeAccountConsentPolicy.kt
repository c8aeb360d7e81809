/*
 * Holds one consent policy that a native account may need to accept, with its body and that body's
 * SHA-256 digest.
 */
package com.pelvania.mobile.auth

data class NativeAccountConsentPolicy(
    val productId: String,
    val scope: String,
    val consentCode: String,
    val policyVersion: String,
    val effectiveAt: String = "",
    val required: Boolean = true,
    val title: String = "",
    val policyBody: String = "",
    val policyBodySha256: String,
)
