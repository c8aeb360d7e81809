/*
 * Lists the four kinds a reflection UI row can take.
 */
package com.pelvania.mobile.companionprobe

enum class CompanionProbeReflectionUiItemKind {
    PROBE_CARD,
    PRIVATE_SESSION_MESSAGE,
    REPLY_CANDIDATE,
    TERMINAL_NOTICE
}
