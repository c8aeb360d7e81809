/*
 * Four modes a reflection entry can take, from hidden to read-only history.
 */
package com.pelvania.mobile.companionprobe

enum class CompanionProbeReflectionEntryMode {
    HIDDEN,
    CAN_CREATE,
    OPEN_EXISTING,
    READ_ONLY_HISTORY,
}
