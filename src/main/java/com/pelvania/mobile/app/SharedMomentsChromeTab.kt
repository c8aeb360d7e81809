/*
 * Enumerates the two tabs offered by the shared moments chrome.
 */
package com.pelvania.mobile.app

enum class SharedMomentsChromeTab {
    SAME_SHOT,
    INSTANT,
}
