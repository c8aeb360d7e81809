/*
 * String constants for call status, stored as-is in NativeCallState.status and its JSON.
 */
package com.pelvania.mobile.call

object CallStatus {
    const val IDLE = "idle"
    const val OUTGOING = "outgoing"
    const val INCOMING = "incoming"
    const val CONNECTING = "connecting"
    const val JOINED = "joined"
    const val LEFT = "left"
}
