/*
 * Groups a capture's scope key, route surface, prompt identity and three editability flags into
 * one value, so equality compares all nine fields.
 */
package com.pelvania.mobile.records

internal data class LifeScreenPhotoCaptureOwner(
    val scopeKey: String,
    val surface: LifeScreenRouteSurface,
    val capsuleDate: String?,
    val promptType: String,
    val editable: Boolean,
    val promptConfigurationValid: Boolean,
    val historicalReadOnly: Boolean,
    val promptSnapshotId: String?,
    val promptFingerprint: String
)
