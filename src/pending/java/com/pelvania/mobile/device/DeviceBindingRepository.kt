package com.pelvania.mobile.device

import android.content.Context
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.NativeDeviceEndpoint
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import java.io.FileNotFoundException

interface DeviceBindingRepository {
    fun currentSession(): NativeAuthSessionSnapshot

    fun mirroredActiveSpaceId(): String

    suspend fun listBoundDevices(): List<NativeDeviceEndpoint>

    suspend fun previewPairing(pairingCode: String): DeviceBindingPairing

    suspend fun refreshPairing(pairing: DeviceBindingPairing): DeviceBindingPairing

    suspend fun confirmPairing(
        pairing: DeviceBindingPairing,
        alias: String? = null,
        initialSpaceId: String? = null,
        pairingMode: String = "ble",
        idempotencyKey: String? = null,
    ): DeviceBindingPairing

    companion object {
        /**
         * Only the application context is kept, so the stores never hold an Activity beyond its
         * lifetime.
         */
        fun fromContext(context: Context): DeviceBindingRepository {
            val appContext = context.applicationContext
            val runtimeProvider = RuntimeConfigProvider()
            val endpointStore = EndpointIdStore.fromContext(appContext)
            val sessionStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(appContext))
            val appMirrorStore = AppMirrorStore.fromContext(appContext)
            return DeviceBindingRepository(
                NativeAuthApiClient(
                    apiBaseUrlProvider = { runtimeProvider.read().apiUrl },
                    apiAuthorityHostProvider = { runtimeProvider.read().apiAuthorityHost },
                    endpointIdProvider = endpointStore::ensure,
                    trustedCustomRootCaPem = loadBundledCustomRootCaPem(appContext),
                ),
                sessionStore,
                appMirrorStore,
            )
        }

        // Returns null when the optional CA asset is not bundled.
        private fun loadBundledCustomRootCaPem(context: Context): ByteArray? {
            // Only a missing asset gives null; any other read failure propagates out of
            // fromContext.
            return try {
                context.assets.open("pelvania_caddy_root_ca.pem").use { input -> input.readBytes() }
            } catch (_: FileNotFoundException) {
                null
            }
        }
    }
}
