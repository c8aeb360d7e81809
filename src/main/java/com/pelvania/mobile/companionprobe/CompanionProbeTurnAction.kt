/*
 * Names three turn actions, each with a lowercase wireValue string that differs from its enum
 * name.
 */
package com.pelvania.mobile.companionprobe

enum class CompanionProbeTurnAction(val wireValue: String) {
    REPLY("reply"),
    DECLINE("decline"),
    OPEN_REFLECTION("open_reflection"),
}
