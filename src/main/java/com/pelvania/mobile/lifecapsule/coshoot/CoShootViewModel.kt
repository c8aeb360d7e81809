/*
 * Holds the screen state for a co-shoot view as one StateFlow of CoShootUiState and drives it from
 * user actions and from a CoShootRepositoryPort. Loading, month fetches, caption saves, capture
 * staging and upload, retries, resumption of pending captures and reconciliation after an upload
 * all run as coroutines in viewModelScope and write back through _state.update. Most of this work
 * records generation counters and the scope it started with, and compares them with the current
 * values before writing. A scope change, reload, new capture or surface shutdown bumps a counter,
 * so older results are dropped. Scopes are also checked against an external scope reader, and the
 * export methods only move exportState through its statuses; no export work runs here.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The repository does all loading, staging, uploading and caption writes. currentScopeReader lets
 * the scope checks compare against a scope held outside this object; when the default reader has
 * no top-level reader to call it yields null, and isCurrentScope then relies on currentScope
 * alone. clock and businessZone together decide the business day and hour used for selection.
 */
public class CoShootViewModel(
    private val repository: CoShootRepositoryPort,
    private val currentScopeReader: () -> CoShootScope? = { currentCoShootScopeReader?.invoke() },
    private val clock: Clock = Clock.system(CO_SHOOT_BUSINESS_ZONE),
    private val businessZone: ZoneId = CO_SHOOT_BUSINESS_ZONE,
) : ViewModel() {
    // viewModelScope is cancelled when the ViewModel is cleared, so every job launched here ends
    // with it; launches that name no dispatcher run on its main dispatcher.
    private val executionScope = viewModelScope
    // Identity-based set: owners are matched by reference, not equals, so two distinct owners that
    // compare equal still count separately, and registering the same object twice counts once. The
    // surface is treated as inactive only after every registered owner has reported inactive.
    private val activeSurfaceOwners = Collections.newSetFromMap<Any>(IdentityHashMap<Any, Boolean>())
    // Shared token for callers of onSurfaceActive that pass no owner; all such calls register and
    // unregister the same entry.
    private val defaultSurfaceOwner = Any()

    // Writes from IO coroutines go through update, which may run its lambda more than once on
    // concurrent change, so each lambda only computes a new state from the one it is given.
    private val _state = MutableStateFlow(initialCoShootUiState(clock, businessZone))
    public val state: StateFlow<CoShootUiState> = _state.asStateFlow()

    // Scope this ViewModel works for; set by onScopeChanged and load, and always compared by
    // stableKey.
    private var currentScope: CoShootScope? = null
    // Handle of the latest job of each kind, kept so later calls and onCleared can cancel it; each
    // handle is cancelled before it is replaced.
    private var loadJob: Job? = null
    private var resumeJob: Job? = null
    internal var uploadReconcileJob: Job? = null
    private var uploadJob: Job? = null
    private var captionJob: Job? = null
    // One counter per kind of work. An operation copies the value when it starts and writes its
    // result only if the counter is unchanged, so an increment invalidates in-flight work even
    // when cancellation comes too late. Example: a load starts at loadGeneration 3, onScopeChanged
    // moves it to 4, and the finished load sees 3 != 4 and discards its snapshot.
    private var loadGeneration: Long = 0
    private var uploadGeneration: Long = 0
    private var captureGeneration: Long = 0
    private var captionGeneration: Long = 0
    // True while at least one owner has the surface active; the change from true to false is what
    // bumps the generations in onSurfaceActive.
    internal var surfaceActive = false

    // Switches to another scope or to none. Unlike load, it fetches nothing: it invalidates and
    // cancels every kind of in-flight work and clears the scope-specific parts of the state, so
    // nothing from the old scope is shown or written afterwards.
    public fun onScopeChanged(scope: CoShootScope?) {
        // Same stableKey, including both null, is a no-op, so repeated reports of an unchanged
        // scope keep the loaded data and running jobs.
        if (scope?.stableKey == currentScope?.stableKey) return
        // The generations are bumped before cancelling, so a job that has already resumed and is
        // about to write still fails its currency check.
        loadGeneration += 1
        uploadGeneration += 1
        captureGeneration += 1
        captionGeneration += 1
        loadJob?.cancel()
        uploadJob?.cancel()
        resumeJob?.cancel()
        uploadReconcileJob?.cancel()
        captionJob?.cancel()
        currentScope = scope
        // A null scope resets to the initial state for the current clock. A new scope keeps the
        // selected date, selected hour and view mode, and empties slots, dates and hours until the
        // next load fills them.
        if (scope == null) {
            _state.value = initialCoShootUiState(clock, businessZone)
        } else {
            _state.update {
                it.copy(
                    participantMode = scope.participantMode,
                    scope = scope,
                    availableDates = emptySet(),
                    datesWithContent = emptySet(),
                    orderedHours = emptyList(),
                    captureHours = emptyList(),
                    latestCaptureHour = null,
                    captureCapabilityAllowed = false,
                    slots = emptyMap(),
                    captionUpdateState = CoShootCaptionUpdateState(),
                    captureState = CoShootCaptureState(),
                    exportState = CoShootExportState(),
                    isRefreshing = false,
                    errorMessage = null,
                )
            }
        }
    }

    // Counts visible surfaces by owner. Becoming active only registers the owner and starts no
    // load. When the last owner leaves, load, resume and reconcile work is cancelled and
    // invalidated, in-progress capture and export states are reset, and the refreshing flag is
    // cleared.
    public fun onSurfaceActive(active: Boolean, owner: Any = defaultSurfaceOwner) {
        if (active) {
            activeSurfaceOwners += owner
            surfaceActive = true
            return
        }
        activeSurfaceOwners -= owner
        // Other owners remain, so nothing is torn down. Example: owners A and B are active, A
        // reports inactive, the set still holds B and the method returns.
        if (activeSurfaceOwners.isNotEmpty()) {
            return
        }
        // Generations move only on the true-to-false change, so repeated inactive reports do not
        // keep invalidating work. Caption work is neither invalidated nor cancelled, and uploadJob
        // is not cancelled: a running upload still reaches the repository, but its UI writes fail
        // isCurrentUpload because uploadGeneration changed.
        if (surfaceActive) {
            loadGeneration += 1
            uploadGeneration += 1
            captureGeneration += 1
        }
        surfaceActive = false
        loadJob?.cancel()
        resumeJob?.cancel()
        uploadReconcileJob?.cancel()
        _state.update { state ->
            state.copy(
                captureState = if (state.captureState.status == CoShootCaptureStatus.IDLE) {
                    state.captureState
                } else {
                    CoShootCaptureState()
                },
                exportState = if (
                    state.exportState.status == CoShootExportStatus.PREPARING ||
                    state.exportState.status == CoShootExportStatus.RENDERING ||
                    state.exportState.status == CoShootExportStatus.SAVING
                ) {
                    // Only the running export statuses are reset; finished results such as SUCCESS
                    // or FAILED stay as they are.
                    CoShootExportState()
                } else {
                    state.exportState
                },
                isRefreshing = false,
            )
        }
    }

    // Choosing the current mode does nothing. Switching to MONTH also calls repository.loadMonth
    // with the selected date on viewModelScope's main dispatcher. No job handle is kept for it, so
    // only clearing the ViewModel cancels it.
    public fun selectViewMode(mode: CoShootViewMode) {
        if (mode == _state.value.viewMode) return
        _state.update { it.copy(viewMode = mode) }
        val scope = currentScope ?: return
        if (mode == CoShootViewMode.MONTH) executionScope.launch {
            // Any failure turns into null and the month result is dropped without a message.
            val month = runCatching { repository.loadMonth(scope, _state.value.selectedDate) }.getOrNull() ?: return@launch
            // Only the scope is rechecked, not a generation. The right-hand map of + wins on equal
            // keys, so if both hold key K the current slot for K is kept over the month's;
            // withSlots then recomputes the date sets.
            if (isCurrentScope(scope)) _state.update { s -> withSlots(s, month.associateBy { it.key } + s.slots) }
        }
    }

    // Starts an export for expectedScope, resetting progress to 0 and clearing the top-level
    // error. Returns false without touching state when that scope is not current. The stableKey
    // test inside update covers the state's scope changing between the check and the write; the
    // state is then left unchanged, but true is still returned.
    @Suppress("ReturnCount")
    public fun setExportPreparing(expectedScope: CoShootScope? = currentScope): Boolean {
        if (!isCurrentScope(expectedScope)) return false
        _state.update { state ->
            if (state.scope?.stableKey != expectedScope?.stableKey) return@update state
            state.copy(
                exportState = CoShootExportState(
                    status = CoShootExportStatus.PREPARING,
                    progress = 0f,
                ),
                errorMessage = null,
            )
        }
        return true
    }

    // Moves the export to RENDERING with progress clamped to 0..1; once SAVING has begun the
    // status stays SAVING and only progress changes. Example: 1.3 is stored as 1.0 and -0.2 as
    // 0.0.
    public fun setExportProgress(progress: Float, expectedScope: CoShootScope? = currentScope) {
        if (!isCurrentScope(expectedScope)) return
        _state.update { state ->
            if (state.scope?.stableKey != expectedScope?.stableKey) return@update state
            state.copy(
                exportState = state.exportState.copy(
                    status = if (state.exportState.status == CoShootExportStatus.SAVING) {
                        CoShootExportStatus.SAVING
                    } else {
                        CoShootExportStatus.RENDERING
                    },
                    progress = progress.coerceIn(0f, 1f),
                    errorMessage = null,
                ),
            )
        }
    }

    // Marks the export as saving while keeping its current progress; same scope checks and return
    // rule as setExportPreparing.
    @Suppress("ReturnCount")
    public fun setExportSaving(expectedScope: CoShootScope? = currentScope): Boolean {
        if (!isCurrentScope(expectedScope)) return false
        _state.update { state ->
            if (state.scope?.stableKey != expectedScope?.stableKey) return@update state
            state.copy(
                exportState = state.exportState.copy(
                    status = CoShootExportStatus.SAVING,
                    errorMessage = null,
                ),
            )
        }
        return true
    }

    // Ends the export: success sets progress to 1 and clears both error fields, failure keeps the
    // last reported progress. On failure the same fixed message is written to the export state and
    // to the top-level errorMessage.
    public fun finishExport(
        success: Boolean,
        expectedScope: CoShootScope? = currentScope,
    ) {
        if (!isCurrentScope(expectedScope)) return
        _state.update { state ->
            if (state.scope?.stableKey != expectedScope?.stableKey) return@update state
            val message = if (success) null else "保存失败，请稍后重试。"
            state.copy(
                exportState = state.exportState.copy(
                    status = if (success) CoShootExportStatus.SUCCESS else CoShootExportStatus.FAILED,
                    progress = if (success) 1f else state.exportState.progress,
                    errorMessage = message,
                ),
                errorMessage = message,
            )
        }
    }

    // Resets the export to a default CoShootExportState for the still-current scope; a stale
    // expectedScope is ignored.
    public fun cancelExport(expectedScope: CoShootScope? = currentScope) {
        if (!isCurrentScope(expectedScope)) return
        _state.update { state ->
            if (state.scope?.stableKey != expectedScope?.stableKey) return@update state
            state.copy(exportState = CoShootExportState())
        }
    }

    // Fetches a full snapshot for scope and replaces the loaded part of the state, keeping pending
    // local uploads when the scope is unchanged. Unlike onScopeChanged it bumps only
    // loadGeneration, so a running upload is left alone and reconciled afterwards. Returns the
    // launched job, which is also kept in loadJob.
    public fun load(scope: CoShootScope): Job {
        loadJob?.cancel()
        resumeJob?.cancel()
        uploadReconcileJob?.cancel()
        captionJob?.cancel()
        // Taken before anything else changes. If an upload is running now, a reconcile after that
        // upload replaces the resume of pending captures, so pending captures are not resumed
        // while it is in flight.
        val activeUpload = uploadJob?.takeIf { it.isActive }
        loadGeneration += 1
        val generation = loadGeneration
        currentScope = scope
        // isRefreshing is raised at once; the success path, the error path for a current load, or
        // onSurfaceActive on shutdown clears it.
        _state.update {
            it.copy(
                participantMode = scope.participantMode,
                isRefreshing = true,
                errorMessage = null,
            )
        }
        val job = executionScope.launch {
            try {
                // The only step on Dispatchers.IO; everything after it, including launching the
                // follow-up job, runs back on viewModelScope's main dispatcher.
                val snapshot = withContext(Dispatchers.IO) { repository.load(scope) }
                // Drops the snapshot if another load, a scope change or a surface shutdown bumped
                // loadGeneration, or if currentScope or the scope reader no longer match.
                if (!isCurrent(generation, scope)) return@launch
                // The selection is resolved once against the state seen right after loading.
                val loadedState = _state.value
                // Used only to decide the selection; pending uploads are kept only when the state
                // already shows the same scope.
                val loadedSlots = mergeCoShootLoadedSlotsWithLocalProjection(
                    loadedSlots = snapshot.slots,
                    localSlots = loadedState.slots,
                    preservePendingUploads = loadedState.scope?.stableKey == scope.stableKey,
                )
                val contentHours = coShootContentHoursByDate(loadedSlots.values)
                val loadedDatesWithContent = coShootDatesWithContent(loadedSlots.values)
                // Fallback selection computed from the business day, the capture hours and the
                // hours that have content.
                val initialSelection = initialCoShootSelection(
                    today = snapshot.businessToday,
                    availableCaptureHours = snapshot.captureHours,
                    contentHoursByDate = contentHours,
                    clock = clock,
                    businessZone = businessZone,
                )
                // The user's date and hour are kept only when the state belongs to the same scope,
                // hours were already loaded, and the selected date is still selectable under the
                // new snapshot. onScopeChanged empties orderedHours, so this skips preservation
                // right after a scope switch; preserveCoShootSelectionOrNull may still reject it.
                val preservedSelection = if (
                    loadedState.scope?.stableKey == scope.stableKey &&
                    loadedState.orderedHours.isNotEmpty() &&
                    canSelectCoShootDate(
                        date = loadedState.selectedDate,
                        today = snapshot.businessToday,
                        datesWithContent = loadedDatesWithContent,
                        availableCaptureHours = snapshot.captureHours,
                    )
                ) {
                    preserveCoShootSelectionOrNull(
                        current = CoShootSelection(
                            date = loadedState.selectedDate,
                            hour = loadedState.selectedHour,
                        ),
                        today = snapshot.businessToday,
                        availableCaptureHours = snapshot.captureHours,
                        contentHoursByDate = contentHours,
                        currentHour = currentBusinessHour(snapshot.businessToday),
                    )
                } else {
                    null
                }
                val selection = preservedSelection ?: initialSelection
                // Slots are merged again against the latest state inside update, because captions,
                // captures or resumed uploads may have changed slots while the snapshot loaded;
                // the selection stays the one computed above.
                _state.update { state ->
                    val mergedSlots = mergeCoShootLoadedSlotsWithLocalProjection(
                        loadedSlots = snapshot.slots,
                        localSlots = state.slots,
                        preservePendingUploads = state.scope?.stableKey == scope.stableKey,
                    )
                    val datesWithContent = coShootDatesWithContent(mergedSlots.values)
                    state.copy(
                        participantMode = scope.participantMode,
                        scope = scope,
                        businessToday = snapshot.businessToday,
                        selectedDate = selection.date,
                        selectedHour = selection.hour,
                        availableDates = buildSet {
                            // Available dates are the dates with content plus today whenever the
                            // snapshot offers capture hours. Example: content on two earlier days
                            // and captureHours [9, 10] give those two days and today; with no
                            // capture hours, only the two days.
                            addAll(datesWithContent)
                            if (snapshot.captureHours.isNotEmpty()) add(snapshot.businessToday)
                        },
                        datesWithContent = datesWithContent,
                        orderedHours = snapshot.orderedHours,
                        captureHours = snapshot.captureHours,
                        latestCaptureHour = snapshot.latestCaptureHour,
                        captureCapabilityAllowed = snapshot.captureCapabilityAllowed,
                        slots = mergedSlots,
                        captionUpdateState = CoShootCaptionUpdateState(),
                        isRefreshing = false,
                        errorMessage = snapshot.warningMessage,
                    )
                }
                val loadedUpload = activeUpload
                // Exactly one follow-up job starts: a reconcile when an upload was active at load
                // start, otherwise a resume of pending captures tagged with this load generation
                // and the current uploadGeneration.
                if (loadedUpload != null) {
                    uploadReconcileJob = reconcileAfterUpload(
                        scope = scope,
                        generation = generation,
                        activeUploadJob = loadedUpload,
                    )
                } else {
                    resumeJob = resumePendingUploads(
                        scope = scope,
                        generation = generation,
                        operationGeneration = uploadGeneration,
                    )
                }
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so the coroutine really stops instead of reaching the
                // generic error branch.
                throw cause
            } catch (cause: Throwable) {
                // Errors from a superseded load are dropped, leaving the newer load's isRefreshing
                // and error untouched.
                if (isCurrent(generation, scope)) {
                    _state.update {
                        it.copy(isRefreshing = false, errorMessage = coShootDisplayError(cause))
                    }
                }
            }
        }
        loadJob = job
        return job
    }

    // Changes the selected date if it is selectable. The set passed as datesWithContent is
    // availableDates, so today counts when capture hours exist. The hour is chosen from the target
    // date's renderable hours, with the current business hour supplied only when the target is
    // today. Returns false and changes nothing on rejection.
    public fun selectDate(date: LocalDate): Boolean {
        val state = _state.value
        if (
            !canSelectCoShootDate(
                date = date,
                today = state.businessToday,
                datesWithContent = state.availableDates,
                availableCaptureHours = state.captureHours,
            )
        ) {
            return false
        }
        // Only the target date's content hours are built. Example: slots at 9 and 14 on the target
        // date, with only the 14 slot renderable, give the target date mapped to [14].
        val contentHours = mapOf(
            date to state.slots.values.filter {
                it.key.date == date && it.hasRenderableContent
            }.map { it.key.hour },
        )
        val currentSelection = CoShootSelection(date = state.selectedDate, hour = state.selectedHour)
        val selection = selectCoShootDate(
            current = currentSelection,
            targetDate = date,
            today = state.businessToday,
            availableCaptureHours = state.captureHours,
            contentHoursByDate = contentHours,
            currentHour = currentBusinessHour(state.businessToday).takeIf { date == state.businessToday },
        )
        _state.update {
            it.copy(
                selectedDate = selection.date,
                selectedHour = selection.hour,
                errorMessage = null,
            )
        }
        return true
    }

    // Jumps back to the business day's default selection. Returns false when the state's scope is
    // not current, when coShootTodaySelection yields nothing, or when the result fails
    // canSelectCoShootDate. Unlike selectDate, that check gets datesWithContent instead of
    // availableDates.
    public fun returnToToday(): Boolean {
        val state = _state.value
        if (!isCurrentScope(state.scope)) return false
        val contentHours = mapOf(
            state.businessToday to state.slots.values.filter {
                it.key.date == state.businessToday && it.hasRenderableContent
            }.map { it.key.hour },
        )
        val selection = coShootTodaySelection(
            today = state.businessToday,
            availableCaptureHours = state.captureHours,
            contentHoursByDate = contentHours,
            clock = clock,
            businessZone = businessZone,
        ) ?: return false
        if (
            !canSelectCoShootDate(
                date = selection.date,
                today = state.businessToday,
                datesWithContent = state.datesWithContent,
                availableCaptureHours = state.captureHours,
            )
        ) {
            return false
        }
        _state.update {
            it.copy(
                selectedDate = selection.date,
                selectedHour = selection.hour,
                errorMessage = null,
            )
        }
        return true
    }

    public fun selectHour(hour: Int): Boolean {
        // Accepts only hours in orderedHours, so while that list is empty every hour is rejected.
        if (hour !in _state.value.orderedHours) return false
        _state.update { it.copy(selectedHour = hour) }
        return true
    }

    // Saves a caption optimistically: the slot shows the normalized caption at once, the
    // repository write runs on Dispatchers.IO, and the result either confirms it or restores the
    // caption from before this call. Returns null without changes if there is no scope, the state
    // shows another scope, the slot is not editable or the scope reader disagrees.
    @Suppress("ReturnCount")
    public fun updateCaption(key: CoShootSlotKey, caption: String): Job? {
        val scope = currentScope ?: return null
        val state = _state.value
        val slot = state.slotState(key)
        if (
            state.scope?.stableKey != scope.stableKey ||
            !coShootCaptionIsEditable(key, slot, scope) ||
            !isCurrentScope(scope)
        ) {
            return null
        }
        val normalizedCaption = normalizeCoShootCaption(caption)
        // A new caption generation and the load generation at start are both captured, so a later
        // caption edit or any reload makes this result stale.
        captionGeneration += 1
        val generation = captionGeneration
        val operationLoadGeneration = loadGeneration
        // Only one caption save runs at a time; if cancellation comes after the repository call
        // returned, the generation bump above still blocks the older save's write.
        captionJob?.cancel()
        _state.update {
            it.copy(
                slots = it.slots + (key to slot.copy(caption = normalizedCaption)),
                captionUpdateState = CoShootCaptionUpdateState(
                    status = CoShootCaptionUpdateStatus.SAVING,
                    key = key,
                    generation = generation,
                ),
                errorMessage = null,
            )
        }
        val job = executionScope.launch(Dispatchers.IO) {
            try {
                val updated = repository.updateCaption(scope, slot, normalizedCaption)
                // A stale result is discarded even though the repository may already have stored
                // it.
                if (!isCurrentCaption(scope, operationLoadGeneration, generation)) return@launch
                // The returned slot is stored with key and caption forced to the requested values,
                // so the shown text matches what was sent.
                _state.update { current ->
                    current.copy(
                        slots = current.slots + (key to updated.copy(key = key, caption = normalizedCaption)),
                        captionUpdateState = CoShootCaptionUpdateState(
                            status = CoShootCaptionUpdateStatus.SAVED,
                            key = key,
                            generation = generation,
                        ),
                    )
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                if (!isCurrentCaption(scope, operationLoadGeneration, generation)) return@launch
                // Only the caption is rolled back, to the value captured before the edit; other
                // fields of the latest slot, such as an upload status changed meanwhile, are kept.
                _state.update { current ->
                    val currentSlot = current.slotState(key)
                    current.copy(
                        slots = current.slots + (key to currentSlot.copy(caption = slot.caption)),
                        captionUpdateState = CoShootCaptionUpdateState(
                            status = CoShootCaptionUpdateStatus.FAILED,
                            key = key,
                            errorMessage = coShootDisplayError(cause),
                            generation = generation,
                        ),
                        errorMessage = coShootDisplayError(cause),
                    )
                }
            }
        }
        captionJob = job
        return job
    }

    // Moves the selection to the neighbouring hour in orderedHours in the swipe direction. Returns
    // false when there is no neighbour or the neighbour is the current hour, so callers can tell
    // whether the view moved.
    public fun swipeHour(swipe: CoShootHourSwipe): Boolean {
        val adjacent = adjacentCoShootHour(_state.value.orderedHours, _state.value.selectedHour, swipe)
            ?: return false
        if (adjacent == _state.value.selectedHour) return false
        _state.update { it.copy(selectedHour = adjacent) }
        return true
    }

    // Opens the capture flow when canShowCoShootCaptureAdd allows it for the business day, latest
    // capture hour and capture capability, with a scope that is both valid and current. The new
    // captureGeneration is stored in captureState, and callers must pass it back to
    // setCapturePreview and confirmCapture.
    @Suppress("ReturnCount")
    public fun beginCapture(key: CoShootSlotKey): Boolean {
        val state = _state.value
        val canCapture = canShowCoShootCaptureAdd(
            key = key,
            slot = state.slotState(key),
            today = state.businessToday,
            latestCaptureHour = state.latestCaptureHour,
            scopeValid = currentScope?.isValid() == true && isCurrentScope(currentScope),
            captureCapabilityAllowed = state.captureCapabilityAllowed,
        )
        if (!canCapture) return false
        // Bumping uploadGeneration and cancelling resumeJob stop a resumed pending capture from
        // writing into slots while this capture is open. A running uploadJob is not cancelled, but
        // its later writes fail isCurrentUpload.
        captureGeneration += 1
        val generation = captureGeneration
        uploadGeneration += 1
        resumeJob?.cancel()
        _state.update {
            it.copy(
                captureState = CoShootCaptureState(
                    status = CoShootCaptureStatus.CAPTURING,
                    activeSlot = key,
                    generation = generation,
                ),
            )
        }
        return true
    }

    // Moves a capture to PREVIEWING with the recorded clip's local URI.
    // canAcceptCoShootCapturePreview judges the capture state, key, URI and generation, first on a
    // snapshot to skip the update, then inside update in case the capture state changed in
    // between.
    @Suppress("ReturnCount")
    public fun setCapturePreview(
        key: CoShootSlotKey,
        localPreviewUri: String,
        generation: Long,
        durationSeconds: Int = 2,
    ): Boolean {
        if (
            !canAcceptCoShootCapturePreview(
                captureState = _state.value.captureState,
                key = key,
                localPreviewUri = localPreviewUri,
                generation = generation,
                scopeValid = isCurrentScope(currentScope),
            )
        ) {
            return false
        }
        _state.update { state ->
            if (
                !canAcceptCoShootCapturePreview(
                    captureState = state.captureState,
                    key = key,
                    localPreviewUri = localPreviewUri,
                    generation = generation,
                    scopeValid = isCurrentScope(currentScope),
                )
            ) {
                return@update state
            }
            state.copy(
                captureState = state.captureState.copy(
                    status = CoShootCaptureStatus.PREVIEWING,
                    localPreviewUri = localPreviewUri,
                    // Previews always carry the fixed two-second clip duration.
                    previewDurationSeconds = 2,
                ),
            )
        }
        // Read back after the update, so the result is true only if the state now holds this
        // call's preview for that key and generation.
        val currentCapture = _state.value.captureState
        return currentCapture.activeSlot == key &&
            currentCapture.status == CoShootCaptureStatus.PREVIEWING &&
            currentCapture.generation == generation
    }

    // Abandons the capture: bumps uploadGeneration and cancels uploadJob, so an upload from
    // confirmCapture or retrySlot stops or has its writes dropped, then resets captureState.
    // captureGeneration is left as it is.
    public fun cancelCapture() {
        uploadGeneration += 1
        uploadJob?.cancel()
        _state.update { it.copy(captureState = CoShootCaptureState()) }
    }

    // Stages the previewed capture and uploads it on Dispatchers.IO. Staging is followed by an
    // UPLOADING slot with the staged local URI and a reset captureState; the upload is followed by
    // merging the confirmed slot. Returns the job, or null unless the capture is PREVIEWING for
    // key with the expected generation and preview URI and the scope is current.
    @Suppress("ReturnCount")
    public fun confirmCapture(
        key: CoShootSlotKey,
        bytes: ByteArray,
        mimeType: String,
        fileName: String?,
        durationSeconds: Int,
        expectedGeneration: Long,
        expectedPreviewUri: String?,
        onStaged: () -> Unit = {},
    ): Job? {
        val scope = currentScope ?: return null
        val capture = _state.value.captureState
        // Matching both generation and preview URI rejects a confirm meant for an older or
        // replaced capture of the same slot.
        if (
            capture.activeSlot != key ||
            capture.status != CoShootCaptureStatus.PREVIEWING ||
            capture.generation != expectedGeneration ||
            capture.localPreviewUri != expectedPreviewUri
        ) {
            return null
        }
        if (!isCurrentScope(scope)) return null
        val operationLoadGeneration = loadGeneration
        // The new upload generation supersedes any earlier upload or resume; cancelling both jobs
        // stops their repository work where it can, and the generation check blocks their
        // remaining writes.
        uploadGeneration += 1
        val generation = uploadGeneration
        resumeJob?.cancel()
        uploadJob?.cancel()
        // Since confirmCapture requires PREVIEWING, STAGING makes a second confirm of the same
        // capture return null.
        _state.update {
            it.copy(captureState = it.captureState.copy(status = CoShootCaptureStatus.STAGING))
        }
        val job = executionScope.launch(Dispatchers.IO) {
            // Records whether staging succeeded, which decides whether a failure is shown on the
            // capture or on the slot.
            var stagedCapture: CoShootStagedCapture? = null
            try {
                // Captures are staged and uploaded with a fixed two-second duration.
                val staged = repository.stageCapture(
                    scope = scope,
                    key = key,
                    bytes = bytes,
                    mimeType = mimeType,
                    fileName = fileName.orEmpty(),
                    durationSeconds = 2,
                )
                stagedCapture = staged
                // Running under NonCancellable keeps cancellation of this job from interrupting
                // the callback once staging has succeeded.
                withContext(NonCancellable + Dispatchers.IO) { onStaged() }
                // A scope change ends the job and the staged capture is not uploaded from here. If
                // only the upload generation moved, the UPLOADING write is skipped, the upload
                // below still runs, and its result is then dropped.
                if (!isCurrentScope(scope)) return@launch
                if (isCurrentUpload(operationLoadGeneration, scope, generation)) {
                    _state.update { current ->
                        val uploading = current.slotState(key).copy(
                            status = CoShootSlotStatus.UPLOADING,
                            localUri = staged.localUri,
                            durationSeconds = 2,
                        )
                        withSlots(current, current.slots + (key to uploading))
                            .copy(captureState = CoShootCaptureState())
                    }
                }
                val confirmed = repository.uploadStagedCapture(scope, staged)
                if (!isCurrentScope(scope)) return@launch
                if (!isCurrentUpload(operationLoadGeneration, scope, generation)) return@launch
                // mergeCoShootSlotStates combines the local slot with the confirmed one, which is
                // forced to CONFIRMED under this key; the capture state and the top-level error
                // are cleared.
                _state.update { current ->
                    val merged = mergeCoShootSlotStates(
                        listOf(
                            current.slotState(key),
                            confirmed.copy(
                                key = key,
                                status = CoShootSlotStatus.CONFIRMED,
                            ),
                        ),
                    ).getValue(key)
                    withSlots(current, current.slots + (key to merged))
                        .copy(captureState = CoShootCaptureState(), errorMessage = null)
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                // Retry permission comes from the classified failure state, computed before the
                // currency check.
                val failure = classifyCoShootUploadFailure(cause)
                val retryAllowed = shouldAllowManualCoShootRetry(failure.state)
                if (!isCurrentUpload(operationLoadGeneration, scope, generation)) return@launch
                _state.update { current ->
                    if (stagedCapture == null) {
                        current.copy(
                            captureState = current.captureState.copy(
                                status = CoShootCaptureStatus.FAILED,
                                retryAllowed = retryAllowed,
                                errorMessage = coShootDisplayError(cause),
                            ),
                            errorMessage = coShootDisplayError(cause),
                        )
                    } else {
                        withSlots(
                            current,
                            current.slots + (key to current.slotState(key).copy(
                                status = CoShootSlotStatus.FAILED,
                                retryAllowed = retryAllowed,
                                errorMessage = coShootDisplayError(cause),
                                durationSeconds = 2,
                            )),
                        ).copy(
                            captureState = CoShootCaptureState(),
                            errorMessage = coShootDisplayError(cause),
                        )
                    }
                }
            }
        }
        uploadJob = job
        return job
    }

    // Retries a failed capture that never got staged. Only a FAILED capture with retryAllowed and
    // the same key, generation and preview URI is accepted; it is put back to PREVIEWING so the
    // preconditions of confirmCapture hold, then confirmCapture runs with the same arguments.
    @Suppress("LongParameterList")
    public fun retryCapture(
        key: CoShootSlotKey,
        bytes: ByteArray,
        mimeType: String,
        fileName: String?,
        durationSeconds: Int,
        expectedGeneration: Long,
        expectedPreviewUri: String?,
        onStaged: () -> Unit = {},
    ): Job? {
        val capture = _state.value.captureState
        if (
            capture.activeSlot != key ||
            capture.status != CoShootCaptureStatus.FAILED ||
            !capture.retryAllowed ||
            capture.generation != expectedGeneration ||
            capture.localPreviewUri != expectedPreviewUri
        ) {
            return null
        }
        _state.update { current ->
            current.copy(
                captureState = current.captureState.copy(
                    status = CoShootCaptureStatus.PREVIEWING,
                    activeSlot = key,
                ),
            )
        }
        // expectedGeneration is passed on unchanged because a retry does not bump
        // captureGeneration.
        return confirmCapture(key, bytes, mimeType, fileName, durationSeconds, expectedGeneration, expectedPreviewUri, onStaged)
    }

    // Retries the upload of a slot that failed after staging, through
    // repository.retryPendingCapture. Only a FAILED slot with retryAllowed in the current scope
    // qualifies. The slot shows UPLOADING with its error cleared until the result arrives, and the
    // result is written much as in confirmCapture's upload phase.
    @Suppress("ReturnCount")
    public fun retrySlot(key: CoShootSlotKey): Job? {
        val scope = currentScope ?: return null
        val state = _state.value
        if (
            state.scope?.stableKey != scope.stableKey ||
            state.slotState(key).status != CoShootSlotStatus.FAILED ||
            !state.slotState(key).retryAllowed
        ) {
            return null
        }
        if (!isCurrentScope(scope)) return null
        val operationLoadGeneration = loadGeneration
        // uploadGeneration and uploadJob are shared with confirmCapture, so a slot retry
        // supersedes a capture upload and vice versa.
        uploadGeneration += 1
        val generation = uploadGeneration
        resumeJob?.cancel()
        uploadJob?.cancel()
        _state.update { current ->
            withSlots(
                current,
                current.slots + (key to current.slotState(key).copy(
                    status = CoShootSlotStatus.UPLOADING,
                    errorMessage = null,
                )),
            )
        }
        val job = executionScope.launch(Dispatchers.IO) {
            try {
                val confirmed = repository.retryPendingCapture(scope, key)
                if (!isCurrentUpload(operationLoadGeneration, scope, generation)) return@launch
                _state.update { current ->
                    val merged = mergeCoShootSlotStates(
                        listOf(
                            current.slotState(key),
                            confirmed.copy(key = key, status = CoShootSlotStatus.CONFIRMED),
                        ),
                    ).getValue(key)
                    withSlots(current, current.slots + (key to merged))
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                // retryAllowed is recomputed from the latest failure, so the slot's retry option
                // reflects only that failure.
                val failed = classifyCoShootUploadFailure(cause)
                val retryAllowed = shouldAllowManualCoShootRetry(
                    failed.state,
                )
                if (!isCurrentUpload(operationLoadGeneration, scope, generation)) return@launch
                _state.update { current ->
                    withSlots(
                        current,
                        current.slots + (key to current.slotState(key).copy(
                            status = CoShootSlotStatus.FAILED,
                            retryAllowed = retryAllowed,
                            errorMessage = coShootDisplayError(cause),
                        )),
                    ).copy(errorMessage = coShootDisplayError(cause))
                }
            }
        }
        uploadJob = job
        return job
    }

    // Cancels each tracked job explicitly before the base class tears down viewModelScope.
    override fun onCleared() {
        loadJob?.cancel()
        uploadJob?.cancel()
        resumeJob?.cancel()
        uploadReconcileJob?.cancel()
        captionJob?.cancel()
        super.onCleared()
    }

    // Returns the hour of the clock's current instant in businessZone, or null when that instant
    // falls on another day than businessToday. Example: at 14:30 business time on that day it
    // returns 14; just after midnight on the next day it returns null.
    private fun currentBusinessHour(businessToday: LocalDate): Int? {
        val now = clock.instant().atZone(businessZone)
        return if (now.toLocalDate() == businessToday) now.hour else null
    }

    // Currency test for load and reconcile work: loadGeneration must be unchanged and the scope
    // must still match currentScope and, when it yields one, the scope reader.
    internal fun isCurrent(generation: Long, scope: CoShootScope): Boolean {
        return generation == loadGeneration &&
            currentScope?.stableKey == scope.stableKey &&
            isCurrentScope(scope)
    }

    // Currency test for upload and resume work. The current scope key comes from the scope reader,
    // or from currentScope when the reader yields null; coShootOperationIsCurrent compares it and
    // both generations with the expected ones, and isCurrentScope must also hold.
    private fun isCurrentUpload(
        loadGenerationAtStart: Long,
        scope: CoShootScope,
        operationGeneration: Long,
    ): Boolean {
        return coShootOperationIsCurrent(
            expectedScopeKey = scope.stableKey,
            currentScopeKey = currentScopeReader()?.stableKey ?: currentScope?.stableKey,
            expectedLoadGeneration = loadGenerationAtStart,
            currentLoadGeneration = loadGeneration,
            expectedOperationGeneration = operationGeneration,
            currentOperationGeneration = uploadGeneration,
        ) && isCurrentScope(scope)
    }

    // True only when scope is non-null and matches currentScope by stableKey and, if the reader
    // yields a scope, matches that too; a reader returning null does not make a scope stale.
    private fun isCurrentScope(scope: CoShootScope?): Boolean {
        if (scope == null || currentScope?.stableKey != scope.stableKey) return false
        val readerScope = currentScopeReader() ?: return true
        return readerScope.stableKey == scope.stableKey
    }

    // Currency test for caption saves: no reload and no newer caption edit may have happened since
    // the save began, and the scope must still be current.
    private fun isCurrentCaption(
        scope: CoShootScope,
        operationLoadGeneration: Long,
        operationGeneration: Long,
    ): Boolean {
        return operationLoadGeneration == loadGeneration &&
            operationGeneration == captionGeneration &&
            currentScope?.stableKey == scope.stableKey &&
            isCurrentScope(scope)
    }

    // Waits for the upload that was running when load started, then fetches a fresh snapshot and
    // merges it, so the slots reflect the repository after that upload. It carries the load's
    // generation, so a newer load or scope change stops it at any of its checks, and a fetch error
    // leaves the state as it is.
    private fun reconcileAfterUpload(
        scope: CoShootScope,
        generation: Long,
        activeUploadJob: Job,
    ): Job = executionScope.launch(Dispatchers.IO) {
        // Refresh the loaded slots once the in-flight upload has finished.
        activeUploadJob.join()
        // Checked after join because a reload or scope change may have happened while the upload
        // ran.
        if (!isCurrent(generation, scope)) return@launch
        val rawSnapshot = try {
            repository.load(scope)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            return@launch
        }
        // Rechecked after the fetch and again inside update, since the scope can change while the
        // fetch is suspended or while update repeats its lambda.
        val snapshot = rawSnapshot.takeIf { isCurrent(generation, scope) } ?: return@launch
        _state.update { state ->
            if (!isCurrent(generation, scope)) return@update state
            val mergedSlots = mergeCoShootLoadedSlotsWithLocalProjection(
                loadedSlots = snapshot.slots,
                localSlots = state.slots,
                preservePendingUploads = state.scope?.stableKey == scope.stableKey,
            )
            val refreshedContentHours = coShootContentHoursByDate(mergedSlots.values)
            val refreshedDatesWithContent = coShootDatesWithContent(mergedSlots.values)
            // Same rule as in load: content dates plus today when the snapshot has capture hours.
            val refreshedAvailableDates = buildSet {
                addAll(refreshedDatesWithContent)
                if (snapshot.captureHours.isNotEmpty()) add(snapshot.businessToday)
            }
            // When preserveCoShootSelectionOrNull yields nothing, the existing date and hour are
            // kept instead of falling back to an initial selection. isRefreshing and errorMessage
            // are not touched by a reconcile.
            val refreshedSelection = if (state.scope?.stableKey == scope.stableKey) {
                preserveCoShootSelectionOrNull(
                    current = CoShootSelection(
                        date = state.selectedDate,
                        hour = state.selectedHour,
                    ),
                    today = snapshot.businessToday,
                    availableCaptureHours = snapshot.captureHours,
                    contentHoursByDate = refreshedContentHours,
                    currentHour = currentBusinessHour(snapshot.businessToday),
                ) ?: CoShootSelection(
                    date = state.selectedDate,
                    hour = state.selectedHour,
                )
            } else {
                CoShootSelection(state.selectedDate, state.selectedHour)
            }
            state.copy(
                selectedDate = refreshedSelection.date,
                selectedHour = refreshedSelection.hour,
                businessToday = snapshot.businessToday,
                availableDates = refreshedAvailableDates,
                datesWithContent = refreshedDatesWithContent,
                orderedHours = snapshot.orderedHours,
                captureHours = snapshot.captureHours,
                latestCaptureHour = snapshot.latestCaptureHour,
                captureCapabilityAllowed = snapshot.captureCapabilityAllowed,
                slots = mergedSlots,
            )
        }
    }

    // Asks the repository to resume captures left pending and merges the returned slots with
    // mergeCoShootPendingSlotState. CoroutineStart.UNDISPATCHED runs the block at once on the
    // caller's thread until it first suspends; after that it continues on Dispatchers.IO. A
    // repository failure counts as nothing to resume.
    @Suppress("TooGenericExceptionCaught")
    private fun resumePendingUploads(
        scope: CoShootScope,
        generation: Long,
        operationGeneration: Long,
    ): Job = executionScope.launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) {
        val resumed = try {
            repository.resumePendingCaptures(scope)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            emptyList()
        }
        // generation here is the load generation passed as loadGenerationAtStart, and
        // operationGeneration is uploadGeneration at launch, so a capture, retry or cancelCapture
        // that bumps uploadGeneration drops this result.
        if (!isCurrentUpload(generation, scope, operationGeneration) || resumed.isEmpty()) {
            return@launch
        }
        // Restored slots are folded in order, each merged with the entry already in the map; a key
        // restored twice is merged against the result of its first merge.
        _state.update { current ->
            val baseSlots = resumed.fold(current.slots) { slots, restored ->
                slots + (
                    restored.key to mergeCoShootPendingSlotState(
                        existing = slots[restored.key],
                        pending = restored,
                    )
                    )
            }
            withSlots(current, baseSlots)
        }
    }

    // Replaces slots and recomputes datesWithContent and availableDates from them, using the
    // state's own captureHours and businessToday, so every slot change made through it keeps the
    // date sets consistent.
    private fun withSlots(
        state: CoShootUiState,
        nextSlots: Map<CoShootSlotKey, CoShootSlotState>,
    ): CoShootUiState {
        val nextContentDates = coShootDatesWithContent(nextSlots.values)
        return state.copy(
            slots = nextSlots,
            datesWithContent = nextContentDates,
            availableDates = buildSet {
                addAll(nextContentDates)
                if (state.captureHours.isNotEmpty()) add(state.businessToday)
            },
        )
    }

        companion object {
            /**
             * Builds the repository from the application context, so it does not hold on to the
             * caller's context, and passes the same scopeProvider to both the repository and the
             * ViewModel.
             */
            public fun factory(
                context: Context,
                clock: Clock = Clock.system(CO_SHOOT_BUSINESS_ZONE),
                businessZone: ZoneId = CO_SHOOT_BUSINESS_ZONE,
                scopeProvider: () -> CoShootScope? = { currentCoShootScopeReader?.invoke() },
            ): ViewModelProvider.Factory {
                val appContext = context.applicationContext
                return factory(
                    repository = CoShootRepository.fromContext(
                        context = appContext,
                        clockZone = businessZone,
                        clock = clock,
                        currentScopeReader = scopeProvider,
                    ),
                    clock = clock,
                    businessZone = businessZone,
                    currentScopeReader = scopeProvider,
                )
            }

            /**
             * Wraps a given repository port; create ignores modelClass and always builds a
             * CoShootViewModel, cast unchecked to T.
             */
            public fun factory(
                repository: CoShootRepositoryPort,
                clock: Clock = Clock.system(CO_SHOOT_BUSINESS_ZONE),
                businessZone: ZoneId = CO_SHOOT_BUSINESS_ZONE,
                currentScopeReader: () -> CoShootScope? = { currentCoShootScopeReader?.invoke() },
            ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    CoShootViewModel(
                        repository = repository,
                        currentScopeReader = currentScopeReader,
                        clock = clock,
                        businessZone = businessZone,
                    ) as T
            }
        }
    }
