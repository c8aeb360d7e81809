/*
 * Parses stage strings into enum constants; blank, null or unknown input throws
 * IllegalArgumentException.
 */
package com.pelvania.mobile.auth

enum class NativeAuthStage(val wireValue: String) {
    PASSWORD_SETUP("password_setup"),
    COMPLETE("complete"),
    PROVISIONAL("provisional"),
    PASSWORD_RESET_REQUIRED("password_reset_required"),
    PASSWORD_MFA_REQUIRED("password_mfa_required"),
    ;

    companion object {
        fun fromWire(value: String?): NativeAuthStage {
            // Trims and lowercases first, so " Complete " matches COMPLETE; null becomes empty and
            // fails the require.
            val normalized = value?.trim()?.lowercase().orEmpty()
            require(normalized.isNotEmpty()) { "auth stage is required" }
            return entries.firstOrNull { it.wireValue == normalized }
                ?: throw IllegalArgumentException("Unsupported authStage: $normalized")
        }
    }
}
