/*
 * Names the three message roles, each with its wire string.
 */
package com.pelvania.mobile.companionprobe

enum class CompanionProbeMessageRole(val wireValue: String) {
    USER("user"),
    ASSISTANT("assistant"),
    SYSTEM("system"),
}
