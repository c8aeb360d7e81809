/*
 * Holds the phone, challenge ID, code, password, message and cooldown fields of the native login
 * and password-reset screens as one immutable value, all defaulting to empty or zero.
 */
package com.pelvania.mobile.ui

internal data class NativeAuthFlowLocalState(
    val phoneInput: String = "",
    val otpChallengeId: String = "",
    val otpCode: String = "",
    val mfaChallengeId: String = "",
    val mfaCode: String = "",
    val resetPhoneInput: String = "",
    val resetChallengeId: String = "",
    val resetCode: String = "",
    val resetPassword: String = "",
    val resetConfirmPassword: String = "",
    val helperText: String = "",
    val errorText: String = "",
    val otpCooldownSec: Int = 0,
    val resetCooldownSec: Int = 0,
)
