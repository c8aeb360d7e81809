/*
 * Private holder pairing an optional field name with an optional reason.
 */
package com.pelvania.mobile.ui

private data class AuthApiErrorDetails(
    val field: String?,
    val reason: String?,
)
