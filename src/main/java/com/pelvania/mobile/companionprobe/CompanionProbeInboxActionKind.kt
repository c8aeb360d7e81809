/*
 * Lists the three kinds of action an inbox card can offer.
 */
package com.pelvania.mobile.companionprobe

enum class CompanionProbeInboxActionKind {
    REPLY,
    DECLINE,
    OPEN_REFLECTION,
}
