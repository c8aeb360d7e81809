/*
 * Names the two message kinds, each with its wire string.
 */
package com.pelvania.mobile.companionprobe

enum class CompanionProbeMessageKind(val wireValue: String) {
    TEXT("text"),
    AI_MESSAGE("ai-message"),
}
