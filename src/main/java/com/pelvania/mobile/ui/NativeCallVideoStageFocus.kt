/*
 * A two-value choice between the remote and local side for stage focus.
 */
package com.pelvania.mobile.ui

enum class NativeCallVideoStageFocus {
    REMOTE,
    LOCAL,
}
