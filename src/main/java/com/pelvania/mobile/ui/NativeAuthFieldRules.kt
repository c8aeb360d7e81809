package com.pelvania.mobile.ui

// The rules that NativeAuthRedesignCopy's hints state: a display name of 1 to 80 characters, and
// a password of 8-32 characters with a letter and a digit and no control characters.
fun isAuthDisplayNameValid(displayName: String): Boolean =
    displayName.trim().length in 1..80 && displayName.none(Char::isISOControl)

// Null when the password and its confirmation may be sent, else the hint to show.
fun releasePasswordAssistText(password: String, confirmPassword: String): String? = when {
    password.length !in 8..32 || password.none(Char::isLetter) || password.none(Char::isDigit) ||
        password.any(Char::isISOControl) -> NativeAuthRedesignCopy.passwordRuleHint
    password != confirmPassword -> NativeAuthRedesignCopy.passwordMismatchHint
    else -> null
}
