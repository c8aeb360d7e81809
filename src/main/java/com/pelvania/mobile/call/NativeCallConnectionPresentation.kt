/*
 * Holds call connection display state; semanticLabel joins label and detail with a CJK full stop.
 */
package com.pelvania.mobile.call

data class NativeCallConnectionPresentation(
    val phase: NativeCallConnectionPhase,
    val progressStep: Int,
    val label: String,
    val detail: String,
    val busy: Boolean,
) {
    val semanticLabel: String
        get() = "$label。$detail"
}
