/*
 * Lists the states a turn can be in, each with its wire string.
 */
package com.pelvania.mobile.companionprobe

enum class CompanionProbeTurnStatus(
    val wireValue: String,
) {
    UNOPENED("unopened"),
    AWAITING_ACTION("awaiting_action"),
    REPLIED("replied"),
    DECLINED("declined"),
    EXPIRED("expired"),
}
