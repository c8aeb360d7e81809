/*
 * Holds one pairing attempt: its code, plus the preview, confirmed result and confirmation
 * idempotency key once each step supplies them.
 */
package com.pelvania.mobile.device

import com.pelvania.mobile.auth.NativeDevicePairingPreview
import com.pelvania.mobile.auth.NativeDevicePairingResponse

data class DeviceBindingPairing(
    val pairingCode: String,
    val preview: NativeDevicePairingPreview? = null,
    val pairedResult: NativeDevicePairingResponse? = null,
    val confirmIdempotencyKey: String? = null,
) {
    /**
     * Both accessors fail fast through error, which throws IllegalStateException with the given
     * message when the earlier step has not run.
     */
    fun requirePreview(): NativeDevicePairingPreview {
        return preview ?: error("Preview a device before refreshing or confirming pairing.")
    }

    fun requirePairedResult(): NativeDevicePairingResponse {
        return pairedResult ?: error("Pair the device before reading the binding result.")
    }
}
