package com.pelvania.mobile.device

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeDeviceEndpoint
import com.pelvania.mobile.auth.NativeDevicePairingPreview
import com.pelvania.mobile.auth.NativeDevicePairingResponse
import com.pelvania.mobile.auth.withSessionRefreshRetry
import java.util.UUID

/**
 * Implements DeviceBindingRepository only by calling the injected functions, so the network calls,
 * session storage and space source can all be swapped. Every remote operation runs inside
 * withSessionRefreshRetry with the same session reader, saver, refresh call and sign-in message,
 * and its block receives the session to use.
 */
internal class DefaultDeviceBindingRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    private val activeSpaceIdReader: () -> String?,
    private val listDevicesCall: suspend (NativeAuthSessionSnapshot) -> List<NativeDeviceEndpoint>,
    private val previewPairingCall: suspend (NativeAuthSessionSnapshot, String) -> NativeDevicePairingPreview,
    private val refreshPreviewCall: suspend (NativeAuthSessionSnapshot, DeviceBindingPairing) -> NativeDevicePairingPreview,
    private val confirmPairingCall: suspend (
        session: NativeAuthSessionSnapshot,
        pairingCode: String,
        initialSpaceId: String?,
        alias: String?,
        pairingMode: String,
        idempotencyKey: String,
    ) -> NativeDevicePairingResponse,
    private val onPairingConfirmed: suspend () -> Unit,
) : DeviceBindingRepository {
    override fun currentSession(): NativeAuthSessionSnapshot? = currentSessionReader()

    /**
     * A blank value reads as null: "  " gives null, and " s1 " gives "s1".
     */
    override fun mirroredActiveSpaceId(): String? =
        activeSpaceIdReader()
            ?.trim()
            ?.takeIf(String::isNotEmpty)

    override suspend fun listBoundDevices(): List<NativeDeviceEndpoint> =
        withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "Sign in before pairing a device.",
        ) { session ->
            listDevicesCall(session)
        }

    override suspend fun previewPairing(pairingCode: String): DeviceBindingPairing {
        // The trimmed code is both checked and sent, so " AB12 " is stored in the returned pairing
        // as "AB12".
        val normalizedCode = pairingCode.trim()
        require(normalizedCode.isNotEmpty()) { "Enter a pairing code." }
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "Sign in before pairing a device.",
        ) { session ->
            DeviceBindingPairing(
                pairingCode = normalizedCode,
                preview = previewPairingCall(session, normalizedCode),
            )
        }
    }

    override suspend fun refreshPairing(pairing: DeviceBindingPairing): DeviceBindingPairing {
        // A pairing that already holds a confirmation result comes back unchanged, with no server
        // call.
        if (pairing.pairedResult != null) {
            return pairing
        }
        // This runs before any session or network work.
        pairing.requirePreview()
        // The result keeps the original code and pairing. It replaces only the preview and keeps
        // pairedResult null.
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "Sign in before pairing a device.",
        ) { session ->
            pairing.copy(
                preview = refreshPreviewCall(session, pairing),
                pairedResult = null,
            )
        }
    }

    override suspend fun confirmPairing(
        pairing: DeviceBindingPairing,
        alias: String?,
        initialSpaceId: String?,
        pairingMode: String,
        idempotencyKey: String?,
    ): DeviceBindingPairing {
        pairing.requirePreview()
        // The code is trimmed again here, so a pairing built with surrounding spaces still sends
        // the bare code.
        val normalizedCode = pairing.pairingCode.trim()
        require(normalizedCode.isNotEmpty()) { "Enter a pairing code." }
        // A blank or whitespace-only mode falls back to "ble".
        val normalizedPairingMode = pairingMode.trim().ifEmpty { "ble" }
        val normalizedAlias = alias?.trim()?.takeIf(String::isNotEmpty)
        // An explicit initial space wins over the mirrored one. For example, initialSpaceId " "
        // with mirrored "home" sends "home", while both blank sends null.
        val normalizedInitialSpaceId = initialSpaceId?.trim()?.takeIf(String::isNotEmpty) ?: mirroredActiveSpaceId()
        // The idempotency key is the caller's trimmed key if it is not blank. Otherwise a new key
        // is built inside the block, so each time the block runs without a caller key it gets a
        // different random key.
        val response = withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "Sign in before pairing a device.",
        ) { session ->
            confirmPairingCall(
                session,
                normalizedCode,
                normalizedInitialSpaceId,
                normalizedAlias,
                normalizedPairingMode,
                idempotencyKey?.trim()?.takeIf(String::isNotEmpty) ?: createIdempotencyKey(normalizedCode),
            )
        }
        // A failing confirmation callback does not fail the completed pairing.
        runCatching { onPairingConfirmed() }
        // Setting preview to pairing.preview is the same as the copy default. Only pairedResult
        // changes, to the server response.
        return pairing.copy(
            preview = pairing.preview,
            pairedResult = response,
        )
    }

    /**
     * Produces keys such as "device-pairing-AB12-" followed by a random UUID, so two confirmations
     * of the same code get different keys.
     */
    private fun createIdempotencyKey(pairingCode: String): String =
        "device-pairing-$pairingCode-${UUID.randomUUID()}"
}
