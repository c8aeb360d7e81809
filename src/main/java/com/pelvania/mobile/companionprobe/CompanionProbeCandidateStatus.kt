/*
 * Names the four states a candidate can be in, each with its wire string.
 */
package com.pelvania.mobile.companionprobe

enum class CompanionProbeCandidateStatus(val wireValue: String) {
    CURRENT("current"),
    SUPERSEDED("superseded"),
    CONSUMED("consumed"),
    EXPIRED("expired"),
}
