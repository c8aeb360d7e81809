/*
 * Seven screen states; NativeAuthRedesignCopy maps each to a title and caption.
 */
package com.pelvania.mobile.ui

enum class NativeAuthMode {
    OTP,
    PASSWORD,
    MFA,
    RESET,
    PROFILE_HYDRATION,
    PASSWORD_SETUP,
    PROFILE_SETUP,
}
