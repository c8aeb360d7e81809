/*
 * Enumerates the seven connection phases of a native call, from invitation through terminal or
 * error.
 */
package com.pelvania.mobile.call

enum class NativeCallConnectionPhase {
    INVITATION,
    JOINING,
    WAITING_FOR_COUNTERPART,
    CONNECTED,
    RECOVERING,
    TERMINAL,
    ERROR
}
