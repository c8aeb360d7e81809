/*
 * Drives device pairing: a typed or scanned code is previewed through the repository, can be
 * refreshed, and is then confirmed to the signed-in account, after which the bound-device list is
 * reloaded. Each step writes a new DeviceBindingUiState into a StateFlow. The pairing in progress
 * lives apart in activePairing, which refresh and confirm require. After input edits and pairing
 * updates, the state is saved to the state store under the current account. On creation, saved
 * state is restored only for that same account. Confirmation reuses a saved idempotency key, so a
 * retried or restored confirm sends the same key.
 */
package com.pelvania.mobile.device

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvania.mobile.analytics.MobileAnalyticsTracker
import com.pelvania.mobile.app.defaultMobileViewModelDispatcher
import com.pelvania.mobile.auth.NativeDeviceEndpoint
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Keeps an error message only if, after trimming, it starts with the same prefix as the fallback
 * text. A null, blank or other message is replaced by the fixed fallback. For example, a message
 * of only spaces trims to empty and gets the fallback.
 */
fun releaseDeviceBindingFailureMessage(error: Exception): String {
    val message = error.message?.trim().orEmpty()
    return if (message.startsWith("暂时")) message else "暂时无法完成设备绑定，请稍后再试。"
}

/**
 * Same rule as the binding message, with its own fallback for the bound-device list.
 */
fun releaseBoundDevicesFailureMessage(error: Exception): String {
    val message = error.message?.trim().orEmpty()
    return if (message.startsWith("暂时")) message else "暂时无法刷新已连接设备，请稍后再试。"
}

/**
 * The state store defaults to the no-op store, so without one nothing is kept. The dispatcher
 * decides where launched jobs run.
 */
class DeviceBindingViewModel internal constructor(
    private val repository: DeviceBindingRepository,
    private val stateStore: DeviceBindingStateStore = NoOpDeviceBindingStateStore,
    dispatcher: CoroutineDispatcher = defaultMobileViewModelDispatcher(),
) : ViewModel() {
    /**
     * SupervisorJob stops one failed job from cancelling the scope, so later actions can still
     * launch. onCleared cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * The pairing that refresh and confirm act on. It also carries the confirm idempotency key,
     * which the UI state does not hold. It is set to null when a different code is typed.
     */
    private var activePairing: DeviceBindingPairing? = null

    /**
     * initialState reads the store, so the first published state already holds any restored inputs
     * and pairing.
     */
    private val _state = MutableStateFlow(initialState())
    val state: StateFlow<DeviceBindingUiState> = _state.asStateFlow()

    /**
     * Runs after activePairing has been initialised to null, so the restored pairing is not
     * overwritten. It reads the store a second time, after initialState.
     */
    init {
        hydratePersistedPairingLocally()
    }

    fun updatePairingCodeInput(value: String) {
        val trimmed = value.trim()
        // Typing a different code invalidates the previously previewed pairing.
        val shouldResetPairing = _state.value.lastPairingCode.isNotBlank() &&
            trimmed != _state.value.lastPairingCode
        // Clearing drops the saved pairing and its key. persistCurrentState below then saves just
        // the new input.
        if (shouldResetPairing) {
            activePairing = null
            stateStore.clear()
        }
        // pairingCodeInput keeps the raw text, and only the comparison uses the trimmed value.
        // Example: with lastPairingCode "ABC", typing "ABC " trims to "ABC", so nothing resets.
        _state.value = _state.value.copy(
            pairingCodeInput = value,
            lastPairingCode = if (shouldResetPairing) "" else _state.value.lastPairingCode,
            preview = if (shouldResetPairing) null else _state.value.preview,
            pairedResult = if (shouldResetPairing) null else _state.value.pairedResult,
            noticeMessage = if (shouldResetPairing) null else _state.value.noticeMessage,
            errorMessage = null,
        )
        persistCurrentState()
    }

    fun updateAliasInput(value: String) {
        _state.value = _state.value.copy(aliasInput = value, errorMessage = null)
        persistCurrentState()
    }

    fun updateInitialSpaceIdInput(value: String) {
        _state.value = _state.value.copy(initialSpaceIdInput = value, errorMessage = null)
        persistCurrentState()
    }

    fun updatePairingMode(value: String) {
        // A blank or whitespace-only mode falls back to ble, the same as the default.
        _state.value = _state.value.copy(pairingMode = value.trim().ifEmpty { "ble" }, errorMessage = null)
        persistCurrentState()
    }

    /**
     * The code is read before launching, so later edits do not change what is sent. On failure
     * only flags and messages change; the earlier preview and activePairing stay as they were.
     */
    fun previewPairing(): Job {
        val pairingCode = _state.value.pairingCodeInput
        beginBusy()
        MobileAnalyticsTracker.devicePairingStarted()
        return scope.launch {
            try {
                val pairing = repository.previewPairing(pairingCode)
                activePairing = pairing
                // The repository's code replaces the typed input, so the next edit is compared
                // against it.
                _state.value = _state.value.copy(
                    busy = false,
                    lastPairingCode = pairing.pairingCode,
                    pairingCodeInput = pairing.pairingCode,
                    preview = pairing.preview,
                    pairedResult = pairing.pairedResult,
                    noticeMessage = "已找到设备，确认后即可绑定到当前账号。",
                    errorMessage = null,
                )
                persistCurrentState()
            } catch (error: Exception) {
                fail(error)
            }
        }
    }

    fun previewScannedPairingCode(value: String): Job {
        val pairingCode = value.trim()
        // A blank scan publishes an error and returns an empty job, so callers get a Job either
        // way.
        if (pairingCode.isEmpty()) {
            publishExternalError("暂时没能识别二维码里的绑定码。")
            return scope.launch { }
        }
        // Going through updatePairingCodeInput resets an old pairing with a different code before
        // the new preview starts.
        updatePairingCodeInput(pairingCode)
        return previewPairing()
    }

    fun refreshPairing(): Job {
        // Throws IllegalStateException before busy is set, so with no previewed pairing the state
        // stays unchanged.
        val pairing = requirePairing()
        beginBusy()
        return scope.launch {
            try {
                val refreshed = repository.refreshPairing(pairing)
                activePairing = refreshed
                publishPairing(refreshed, "设备预览已刷新。")
            } catch (error: Exception) {
                fail(error)
            }
        }
    }

    fun refreshBoundDevices(): Job {
        // Unlike the internal default, this skips the session check. Without a session the request
        // is still sent, and its failure reaches the list error.
        return refreshBoundDevicesFromServer(publishMissingSessionError = true)
    }

    fun confirmPairing(): Job {
        val pairing = requirePairing()
        // A key from an earlier attempt, including one restored from the store, is reused so
        // repeats count as one confirmation. Otherwise a new key is made.
        val idempotencyKey = pairing.confirmIdempotencyKey ?: createIdempotencyKey(pairing.pairingCode)
        // The key is put on activePairing and saved before the request starts, so a restore after
        // an interrupted request keeps the same key.
        activePairing = pairing.copy(confirmIdempotencyKey = idempotencyKey)
        persistCurrentState()
        beginBusy()
        MobileAnalyticsTracker.devicePairingStarted()
        return scope.launch {
            try {
                // Alias and space are read when the job runs, not when confirm is called. A blank
                // alias is sent as null.
                val alias = _state.value.aliasInput.trim().ifEmpty { null }
                val initialSpaceId = resolvedInitialSpaceId()
                // requirePairing returns the copy made above, which carries the key, unless
                // activePairing changed in the meantime.
                val confirmedPairing = repository.confirmPairing(
                    pairing = requirePairing(),
                    alias = alias,
                    initialSpaceId = initialSpaceId,
                    pairingMode = _state.value.pairingMode,
                    idempotencyKey = idempotencyKey,
                )
                // A failed list load does not fail the confirmation; the devices already shown are
                // kept.
                val boundDevicesResult = listBoundDevicesOrCurrent()
                activePairing = confirmedPairing
                publishPairing(
                    confirmedPairing,
                    "设备已绑定成功。",
                    boundDevices = boundDevicesResult.devices,
                    boundDevicesLoaded = boundDevicesResult.fromServer,
                )
            } catch (error: Exception) {
                fail(error)
            }
        }
    }

    /**
     * Sets both activePairing and the UI state, as a preview would, without calling the
     * repository.
     */
    internal fun seedForTest(pairing: DeviceBindingPairing) {
        activePairing = pairing
        _state.value = _state.value.copy(
            preview = pairing.preview,
            pairedResult = pairing.pairedResult,
            lastPairingCode = pairing.pairingCode,
            pairingCodeInput = pairing.pairingCode,
        )
        persistCurrentState()
    }

    override fun onCleared() {
        // Cancelling stops running requests, so they no longer write to the state.
        scope.cancel()
        super.onCleared()
    }

    /**
     * The restored code fills the input. lastPairingCode is set only when a preview or result was
     * saved, so a typed-only code does not count as previewed. The space input falls back to the
     * repository's mirrored active space when none was saved.
     */
    private fun initialState(): DeviceBindingUiState {
        val restored = readRestorablePersistedState()
        return DeviceBindingUiState(
            pairingCodeInput = restored?.pairingCode.orEmpty(),
            lastPairingCode = restored?.pairingCode
                ?.takeIf { restored.preview != null || restored.pairedResult != null }
                .orEmpty(),
            aliasInput = restored?.aliasInput.orEmpty(),
            initialSpaceIdInput = restored?.initialSpaceIdInput
                ?: repository.mirroredActiveSpaceId().orEmpty(),
            pairingMode = restored?.pairingMode ?: "ble",
            preview = restored?.preview,
            pairedResult = restored?.pairedResult,
        )
    }

    private fun requirePairing(): DeviceBindingPairing {
        return activePairing ?: throw IllegalStateException("请先预览设备绑定码。")
    }

    /**
     * Example: an input of "  " trims to empty, so the mirrored active space is used, which may
     * itself be null.
     */
    private fun resolvedInitialSpaceId(): String? {
        return _state.value.initialSpaceIdInput
            .trim()
            .ifEmpty { repository.mirroredActiveSpaceId() }
    }

    /**
     * A missing or blank account ID counts as no session, which blocks both restore and save.
     */
    private fun currentAccountId(): String? {
        return repository.currentSession()?.accountId?.trim()?.takeIf(String::isNotEmpty)
    }

    /**
     * Clears both messages so an old notice or error does not show beside the new request.
     */
    private fun beginBusy() {
        _state.value = _state.value.copy(
            busy = true,
            errorMessage = null,
            noticeMessage = null,
        )
    }

    /**
     * When boundDevicesLoaded is true the list error is cleared. When it is false the old list
     * error is kept, because the devices shown may be stale.
     */
    private fun publishPairing(
        pairing: DeviceBindingPairing,
        noticeMessage: String,
        boundDevices: List<NativeDeviceEndpoint> = _state.value.boundDevices,
        boundDevicesLoaded: Boolean = false,
    ) {
        _state.value = _state.value.copy(
            busy = false,
            lastPairingCode = pairing.pairingCode,
            pairingCodeInput = pairing.pairingCode,
            preview = pairing.preview,
            pairedResult = pairing.pairedResult,
            noticeMessage = noticeMessage,
            errorMessage = null,
            boundDevices = boundDevices,
            boundDevicesErrorMessage = if (boundDevicesLoaded) {
                null
            } else {
                _state.value.boundDevicesErrorMessage
            },
        )
        persistCurrentState()
    }

    private fun fail(error: Exception) {
        publishExternalError(releaseDeviceBindingFailureMessage(error))
    }

    /**
     * Changes only the busy flag and messages. The pairing, preview and store are left as they
     * were.
     */
    private fun publishExternalError(message: String) {
        _state.value = _state.value.copy(
            busy = false,
            errorMessage = message,
            noticeMessage = null,
        )
    }

    private fun hydratePersistedPairingLocally() {
        val persisted = readRestorablePersistedState() ?: return
        // Only a previewed or paired code becomes the active pairing; a typed-only code stays input.
        if (persisted.preview == null && persisted.pairedResult == null) return
        // The key comes only from the store here, so a restored confirm retries with its saved
        // key.
        activePairing = DeviceBindingPairing(
            pairingCode = persisted.pairingCode,
            preview = persisted.preview,
            pairedResult = persisted.pairedResult,
            confirmIdempotencyKey = persisted.confirmIdempotencyKey,
        )
    }

    // Falls back to the devices already shown when the server list cannot be loaded.
    private suspend fun listBoundDevicesOrCurrent(): BoundDevicesRefreshResult {
        return try {
            BoundDevicesRefreshResult(
                devices = repository.listBoundDevices(),
                fromServer = true,
            )
        } catch (error: Exception) {
            BoundDevicesRefreshResult(
                devices = _state.value.boundDevices,
                fromServer = false,
            )
        }
    }

    /**
     * With the default false and no session, it returns an empty job and touches no state.
     * Otherwise it sets the loading flag and clears the list error before the request, and both
     * outcomes clear the loading flag.
     */
    private fun refreshBoundDevicesFromServer(publishMissingSessionError: Boolean = false): Job {
        if (!publishMissingSessionError && repository.currentSession() == null) {
            return scope.launch { }
        }
        _state.value = _state.value.copy(
            loadingBoundDevices = true,
            boundDevicesErrorMessage = null,
        )
        return scope.launch {
            try {
                val devices = repository.listBoundDevices()
                _state.value = _state.value.copy(
                    loadingBoundDevices = false,
                    boundDevices = devices,
                    boundDevicesErrorMessage = null,
                )
            } catch (error: Exception) {
                _state.value = _state.value.copy(
                    loadingBoundDevices = false,
                    boundDevicesErrorMessage = releaseBoundDevicesFailureMessage(error),
                )
            }
        }
    }

    /**
     * Saved state is cleared and ignored when there is no current account, the saved account is
     * blank, or it differs from the current one. A saved result without an idempotency key is also
     * dropped, matching the rule persistCurrentState keeps.
     */
    private fun readRestorablePersistedState(): DeviceBindingPersistedState? {
        val persisted = stateStore.read() ?: return null
        val currentAccountId = currentAccountId()
        val persistedAccountId = persisted.accountId?.trim().orEmpty()
        if (currentAccountId == null || persistedAccountId.isBlank() || persistedAccountId != currentAccountId) {
            stateStore.clear()
            return null
        }
        if (persisted.pairedResult != null && persisted.confirmIdempotencyKey == null) {
            stateStore.clear()
            return null
        }
        return persisted
    }

    /**
     * Clears instead of saving when there is no account, when a result exists without a known key,
     * or when there is nothing to restore: an empty input, no preview and no key.
     */
    private fun persistCurrentState() {
        val snapshot = _state.value
        val accountId = currentAccountId()
        if (accountId == null) {
            stateStore.clear()
            return
        }
        val pairingCode = snapshot.pairingCodeInput.trim()
        val pairing = activePairing
        // A finished pairing is only kept while its confirmation key is known.
        if (snapshot.pairedResult != null && pairing?.confirmIdempotencyKey == null) {
            stateStore.clear()
            return
        }
        if (
            pairingCode.isEmpty() &&
            snapshot.preview == null &&
            pairing?.confirmIdempotencyKey == null
        ) {
            stateStore.clear()
            return
        }
        stateStore.save(
            DeviceBindingPersistedState(
                accountId = accountId,
                pairingCode = pairing?.pairingCode ?: pairingCode,
                aliasInput = snapshot.aliasInput,
                initialSpaceIdInput = snapshot.initialSpaceIdInput.trim().ifEmpty { null },
                pairingMode = snapshot.pairingMode,
                preview = snapshot.preview,
                pairedResult = snapshot.pairedResult,
                confirmIdempotencyKey = pairing?.confirmIdempotencyKey,
                updatedAtEpochMs = System.currentTimeMillis(),
            ),
        )
    }

    private fun createIdempotencyKey(pairingCode: String): String {
        // A random UUID after the code makes each new key unique, even when the same code is
        // confirmed again.
        return "device-pairing-$pairingCode-${UUID.randomUUID()}"
    }

    companion object {
        /**
         * Builds the repository and a persisting state store from the context.
         */
        fun factory(context: Context): ViewModelProvider.Factory {
            return factory(
                repository = DeviceBindingRepository.fromContext(context),
                stateStore = DeviceBindingStateStore.fromContext(context),
            )
        }

        /**
         * The store defaults to the no-op store, and the view model gets the default dispatcher.
         */
        fun factory(
            repository: DeviceBindingRepository,
            stateStore: DeviceBindingStateStore = NoOpDeviceBindingStateStore,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Accepts DeviceBindingViewModel or a supertype. Any other class fails with
                // IllegalArgumentException.
                require(modelClass.isAssignableFrom(DeviceBindingViewModel::class.java)) {
                    "Unsupported ViewModel class: ${modelClass.name}"
                }
                return DeviceBindingViewModel(repository, stateStore) as T
            }
        }
    }
}
