/*
 * Builds the repository that lists bound devices and previews, refreshes and confirms pairing
 * codes against the native auth API. fromContext wires Android stores and an API client into the
 * first top-level factory, which turns client and store methods into lambdas. The second factory
 * fills any lambda the caller left out with a default and hands them all to
 * DefaultDeviceBindingRepository. Session snapshots are read and saved through
 * NativeAuthSessionStore, the active space comes from the app mirror, and the confirmation hook
 * refreshes that mirror.
 */
package com.pelvania.mobile.device

import android.content.Context
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.NativeDeviceEndpoint
import com.pelvania.mobile.auth.NativeDevicePairingPreview
import com.pelvania.mobile.auth.NativeDevicePairingResponse
import com.pelvania.mobile.binding.RelationshipBindingRepository
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.pelvaniaRuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import java.io.FileNotFoundException

/**
 * Callers get instances through fromContext or the top-level factories below, which share this
 * name.
 */
interface DeviceBindingRepository {
    fun currentSession(): NativeAuthSessionSnapshot?

    fun mirroredActiveSpaceId(): String?

    suspend fun listBoundDevices(): List<NativeDeviceEndpoint>

    suspend fun previewPairing(pairingCode: String): DeviceBindingPairing

    suspend fun refreshPairing(pairing: DeviceBindingPairing): DeviceBindingPairing

    /**
     * The "ble" default for pairingMode matches the default in DeviceBindingPersistedState.
     */
    suspend fun confirmPairing(
        pairing: DeviceBindingPairing,
        alias: String? = null,
        initialSpaceId: String? = null,
        pairingMode: String = "ble",
        idempotencyKey: String? = null,
    ): DeviceBindingPairing

    companion object {
        fun fromContext(context: Context): DeviceBindingRepository {
            // The stores and API client get the application context, so none of them holds on to
            // the possibly short-lived context passed in.
            val appContext = context.applicationContext
            val runtimeProvider = pelvaniaRuntimeConfigProvider()
            val endpointStore = EndpointIdStore.fromContext(appContext)
            val sessionStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(appContext))
            val appMirrorStore = AppMirrorStore.fromContext(appContext)
            // The URL and authority-host lambdas read runtimeProvider when the client calls them,
            // not once here, and endpoint ids come from endpointStore.ensure.
            return DeviceBindingRepository(
                NativeAuthApiClient(
                    baseUrlProvider = { runtimeProvider.read().apiUrl },
                    authorityHostProvider = { runtimeProvider.read().apiAuthorityHost },
                    endpointIdProvider = endpointStore::ensure,
                    debugCaPem = loadBundledCustomRootCaPem(appContext),
                ),
                sessionStore,
                appMirrorStore,
            )
        }

        // Returns null when the optional CA asset is not bundled.
        private fun loadBundledCustomRootCaPem(context: Context): ByteArray? {
            // Only a missing asset maps to null; any other I/O failure propagates out of
            // fromContext, and use closes the stream either way.
            return try {
                context.assets.open("pelvania_caddy_root_ca.pem").use { input -> input.readBytes() }
            } catch (_: FileNotFoundException) {
                null
            }
        }
    }
}

fun DeviceBindingRepository(
    apiClient: NativeAuthApiClient,
    sessionStore: NativeAuthSessionStore,
    appMirrorStore: AppMirrorStore,
): DeviceBindingRepository {
    // Built with autoRefreshMirror false and used here only as the target of the mirror refresh
    // after a confirmed pairing.
    val repository = RelationshipBindingRepository(
        apiClient = apiClient,
        sessionStore = sessionStore,
        appMirrorStore = appMirrorStore,
        autoRefreshMirror = false,
    )
    // Adapts the client and stores to lambda form: refreshPreviewCall previews again by the
    // pairing's stored pairingCode, and confirmPairingCall forwards its five values to pairDevice
    // in the same order.
    return DeviceBindingRepository(
        currentSessionReader = sessionStore::read,
        sessionSaver = sessionStore::save,
        refreshSessionCall = apiClient::refreshSession,
        activeSpaceIdReader = { appMirrorStore.read().activeRelationshipSpaceIdOrNull() },
        listDevicesCall = apiClient::listDevices,
        previewPairingCall = apiClient::previewDevicePairing,
        refreshPreviewCall = { snapshot, pairing ->
            apiClient.previewDevicePairing(snapshot, pairing.pairingCode)
        },
        confirmPairingCall = { snapshot, first, second, third, fourth, fifth ->
            apiClient.pairDevice(snapshot, first, second, third, fourth, fifth)
        },
        onPairingConfirmed = { repository.refreshMirrorFromServer() },
    )
}

/**
 * The defaults let callers supply only what they use: readers return null, the saver does nothing,
 * and each network lambda throws UnsupportedOperationException naming its method. The default
 * refreshPreviewCall calls whichever previewPairingCall was passed, so passing only
 * previewPairingCall makes preview and refresh both use it, while listDevicesCall still throws
 * "missing dependency for listBoundDevices".
 */
fun DeviceBindingRepository(
    currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
    sessionSaver: (NativeAuthSessionSnapshot) -> Unit = {},
    refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot = {
        unsupported("refreshSession")
    },
    activeSpaceIdReader: () -> String? = { null },
    listDevicesCall: suspend (NativeAuthSessionSnapshot) -> List<NativeDeviceEndpoint> = {
        unsupported("listBoundDevices")
    },
    previewPairingCall: suspend (NativeAuthSessionSnapshot, String) -> NativeDevicePairingPreview = { _, _ ->
        unsupported("previewPairing")
    },
    refreshPreviewCall: suspend (NativeAuthSessionSnapshot, DeviceBindingPairing) -> NativeDevicePairingPreview = { snapshot, pairing ->
        previewPairingCall(snapshot, pairing.pairingCode)
    },
    confirmPairingCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        String?,
        String?,
        String,
        String,
    ) -> NativeDevicePairingResponse = { _, _, _, _, _, _ ->
        unsupported("confirmPairing")
    },
    onPairingConfirmed: suspend () -> Unit = {},
): DeviceBindingRepository = DefaultDeviceBindingRepository(
    currentSessionReader = currentSessionReader,
    sessionSaver = sessionSaver,
    refreshSessionCall = refreshSessionCall,
    activeSpaceIdReader = activeSpaceIdReader,
    listDevicesCall = listDevicesCall,
    previewPairingCall = previewPairingCall,
    refreshPreviewCall = refreshPreviewCall,
    confirmPairingCall = confirmPairingCall,
    onPairingConfirmed = onPairingConfirmed,
)

/**
 * Returning Nothing lets one call serve as the body of lambdas with any return type.
 */
private fun unsupported(methodName: String): Nothing {
    throw UnsupportedOperationException("DeviceBindingRepository missing dependency for $methodName")
}
