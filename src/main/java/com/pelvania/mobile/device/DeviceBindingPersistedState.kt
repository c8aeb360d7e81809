/*
 * Flat record of a device-binding flow's inputs and pairing progress, where only pairingCode is
 * required, pairingMode defaults to "ble" and updatedAtEpochMs stays 0 unless set.
 */
package com.pelvania.mobile.device

import com.pelvania.mobile.auth.NativeDevicePairingPreview
import com.pelvania.mobile.auth.NativeDevicePairingResponse

data class DeviceBindingPersistedState(
    val accountId: String? = null,
    val pairingCode: String,
    val aliasInput: String = "",
    val initialSpaceIdInput: String? = null,
    val pairingMode: String = "ble",
    val preview: NativeDevicePairingPreview? = null,
    val pairedResult: NativeDevicePairingResponse? = null,
    val confirmIdempotencyKey: String? = null,
    val updatedAtEpochMs: Long = 0L,
)
