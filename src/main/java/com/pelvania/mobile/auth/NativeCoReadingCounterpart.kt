/*
 * Holds an account id, display name and an avatar URL defaulting to null.
 */
package com.pelvania.mobile.auth

data class NativeCoReadingCounterpart(
    val accountId: String,
    val displayName: String,
    val avatarUrl: String? = null
)
