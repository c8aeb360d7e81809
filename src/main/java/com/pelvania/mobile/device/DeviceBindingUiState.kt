/*
 * Holds the whole screen state for binding a device: form inputs, loading flags, messages, the
 * bound-device list, and the current pairing's preview and result. The view model replaces it
 * through copy.
 */
package com.pelvania.mobile.device

import com.pelvania.mobile.auth.NativeDeviceEndpoint
import com.pelvania.mobile.auth.NativeDevicePairingPreview
import com.pelvania.mobile.auth.NativeDevicePairingResponse

data class DeviceBindingUiState(
    val pairingCodeInput: String = "",
    val lastPairingCode: String = "",
    val aliasInput: String = "",
    val initialSpaceIdInput: String = "",
    val pairingMode: String = "ble",
    val busy: Boolean = false,
    val loadingBoundDevices: Boolean = false,
    val errorMessage: String? = null,
    val boundDevicesErrorMessage: String? = null,
    val noticeMessage: String? = null,
    val boundDevices: List<NativeDeviceEndpoint> = emptyList(),
    val preview: NativeDevicePairingPreview? = null,
    val pairedResult: NativeDevicePairingResponse? = null,
) {
    /**
     * Refresh and confirm both need a previewed pairing that has no result yet. Confirm is also
     * blocked while a request runs.
     */
    val canRefresh: Boolean
        get() = preview != null && pairedResult == null
    val canConfirm: Boolean
        get() = preview != null && pairedResult == null && !busy
}
