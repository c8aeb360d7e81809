/*
 * Names five thread states, each carrying a snake_case wireValue; every state except ACTIVE is
 * named as closed or expired.
 */
package com.pelvania.mobile.companionprobe

enum class CompanionProbeThreadStatus(val wireValue: String) {
    ACTIVE("active"),
    CLOSED_DECLINED("closed_declined"),
    EXPIRED_INACTIVITY("expired_inactivity"),
    EXPIRED_ABSOLUTE("expired_absolute"),
    CLOSED_RELATIONSHIP_UNBOUND("closed_relationship_unbound"),
}
