/*
 * Selects the one-person or two-person layout and scope handling.
 */
package com.pelvania.mobile.lifecapsule.coshoot

enum class CoShootParticipantMode {
    SINGLE,
    COUPLE,
}
