/*
 * Records what started a shell transition: a tab selection, forward navigation, the back button or
 * a back swipe.
 */
package com.pelvania.mobile.app

internal enum class MobileShellTransitionReason {
    TAB_SELECTION,
    FORWARD,
    BACK_BUTTON,
    BACK_SWIPE,
}
