package com.pelvania.mobile.companionprobe

/**
 * Pairs each candidate kind with a fixed lowercase string in wireValue.
 */
enum class CompanionProbeCandidateKind(val wireValue: String) {
    INITIAL("initial"),
    REPLY("reply"),
}
