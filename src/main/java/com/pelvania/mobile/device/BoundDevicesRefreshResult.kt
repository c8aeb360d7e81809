/*
 * Pairs a device endpoint list with whether it came from the server.
 */
package com.pelvania.mobile.device

import com.pelvania.mobile.auth.NativeDeviceEndpoint

internal data class BoundDevicesRefreshResult(
    val devices: List<NativeDeviceEndpoint>,
    val fromServer: Boolean,
)
