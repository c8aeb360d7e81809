/*
 * Lists the two states that a stored, unexpired launch token can be in.
 */
package com.pelvania.mobile.call

internal enum class CallActionLaunchTokenState {
    AVAILABLE,
    RESERVED,
}
