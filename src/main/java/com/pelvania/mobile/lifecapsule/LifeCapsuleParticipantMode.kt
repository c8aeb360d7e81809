/*
 * Lists the participant counts a capsule can have, each with a fixed display label.
 */
package com.pelvania.mobile.lifecapsule

enum class LifeCapsuleParticipantMode(val label: String) {
    SINGLE("单人"),
    DOUBLE("双人"),
}
