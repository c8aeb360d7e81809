/*
 * Tells whether the viewer sent or received a turn.
 */
package com.pelvania.mobile.companionprobe

enum class CompanionProbeTurnViewerRole(
    val wireValue: String,
) {
    SENDER("sender"),
    RECIPIENT("recipient"),
}
