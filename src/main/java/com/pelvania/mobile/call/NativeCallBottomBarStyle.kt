/*
 * Enumerates the four bottom-bar styles available to native call UI.
 */
package com.pelvania.mobile.call

enum class NativeCallBottomBarStyle {
    DECISION,
    HANGUP_ONLY,
    HANGUP_WITH_QUICK_ACTIONS,
    DISMISS_ONLY
}
