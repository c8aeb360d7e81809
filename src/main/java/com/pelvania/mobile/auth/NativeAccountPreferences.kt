/*
 * Carries an account's notification and call settings, including the call ringing timeout in
 * seconds.
 */
package com.pelvania.mobile.auth

data class NativeAccountPreferences(
    val accountId: String,
    val notificationsEnabled: Boolean,
    val callsEnabled: Boolean,
    val callRingingTimeoutSec: Int,
    val updatedAt: String,
)
