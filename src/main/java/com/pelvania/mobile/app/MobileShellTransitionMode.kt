/*
 * Names the four modes a shell scene transition can run in.
 */
package com.pelvania.mobile.app

internal enum class MobileShellTransitionMode {
    FORWARD,
    BACKWARD,
    LATERAL,
    STATIC,
}
