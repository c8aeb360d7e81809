/*
 * Keeps a paged list of co-reading records in step with a CoReadingRecordsSource and publishes
 * everything the screen needs as one CoReadingRecordsUiState through a StateFlow. Page loads ask
 * for a category filter derived from the selected tab, plus a cursor, and merge results into a
 * private page cache. Opening a detail, playback-status changes, record refreshes and deletion all
 * edit that same state, and the cache too when records change, so the two must stay in step. Each
 * kind of async request is stamped with its own generation number, and its result is applied only
 * if no newer request of that kind started meanwhile. Top-level helpers build tab labels and
 * counts, find the transcript line for a playback position, and pick which participants a detail
 * view shows.
 */
package com.pelvania.mobile.coreadingrecords

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvania.mobile.app.defaultMobileViewModelDispatcher
import com.pelvania.mobile.releaseUiFailureMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import com.pelvania.mobile.auth.NativeAuthApiException

/**
 * Every public method that returns a Job returns an already launched coroutine. Paths that do
 * nothing return an empty launched job, so callers can always join or cancel the result the same
 * way.
 */
class CoReadingRecordsViewModel(
    private val source: CoReadingRecordsSource,
    dispatcher: CoroutineDispatcher = defaultMobileViewModelDispatcher(),
) : ViewModel() {
    /**
     * The SupervisorJob means one failed load, detail fetch or delete does not cancel the other
     * jobs in flight. The scope belongs to this view model and is cancelled in onCleared.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val _state = MutableStateFlow(CoReadingRecordsUiState())
    val state: StateFlow<CoReadingRecordsUiState> = _state.asStateFlow()

    /**
     * Holds the merged records, the paging cursor, the category labels and the partner gender. It
     * stays null until the first page succeeds, and loadNextPage refuses to run while it is null.
     */
    private var pageCache: CachedCoReadingRecordsPage? = null

    // Generation counters let stale async results be dropped after a newer request starts.
    private var requestGeneration = 0L
    /**
     * Bumped by openDetail and closeDetail, so only the newest detail fetch may write its result.
     */
    private var detailRequestGeneration = 0L
    /**
     * Bumped by togglePlayback when it starts work, by stopPlayback, and by full non-refresh page
     * loads. A pending detail fetch started for playback is discarded once any of these happens.
     */
    private var playbackRequestGeneration = 0L

    /**
     * Always lands on the ALL tab with no cursor, because requestedTab is null and this is a
     * non-refresh reset. The optional id is resolved as a deep link once the first page arrives.
     */
    fun load(initialRecordId: String? = null): Job = loadPage(
        reset = true,
        refreshing = false,
        initialRecordId = initialRecordId,
    )

    /**
     * A reset that keeps the current tab and sets refreshing instead of loading. It does not bump
     * the playback generation, so a playback detail fetch already running still completes.
     */
    fun refresh(): Job = loadPage(true, true)

    /**
     * Like load, but stays on the selected tab and carries no deep link.
     */
    fun retry(): Job = loadPage(
        reset = true,
        refreshing = false,
        requestedTab = _state.value.selectedTab,
    )

    fun loadNextPage(): Job {
        val cached = pageCache
        // Any load already running, or no cache, no more pages, or no cursor, turns this into a
        // no-op. That prevents two appends of the same cursor.
        if (
            _state.value.loading ||
            _state.value.refreshing ||
            _state.value.loadingMore ||
            cached == null ||
            !cached.hasMore ||
            cached.nextCursor == null
        ) return scope.launch { }
        // reset = false makes loadPage reuse the cached cursor and append rather than replace.
        return loadPage(false, false)
    }

    /**
     * Drives every page request. reset chooses between replacing the records and appending to
     * them, and refreshing chooses which busy flag the UI sees.
     */
    private fun loadPage(
        reset: Boolean,
        refreshing: Boolean,
        initialRecordId: String? = null,
        requestedTab: CoReadingRecordsTab? = null,
    ): Job {
        // Bumping before launching means any earlier load still in flight, including a next-page
        // load, drops its result when it returns.
        requestGeneration += 1
        val generation = requestGeneration
        // Taken before launching. The cursor is read from this snapshot, while a next-page load
        // appends to the current cache so that changes made meanwhile are kept.
        val cacheBeforeLoad = pageCache
        // A reset always starts from the first page. A next-page load uses the cursor of the
        // snapshot taken above.
        val cursor = if (reset) null else cacheBeforeLoad?.nextCursor
        // Only a full load invalidates pending playback detail fetches. Refresh and next-page
        // loads leave them running.
        if (reset && !refreshing) {
            playbackRequestGeneration += 1
        }
        // Example: load() gives ALL; refresh() or loadNextPage() on TOGETHER_READ keeps
        // TOGETHER_READ; selectTab(SELF_READ) and retry() pass their tab explicitly.
        val tab = requestedTab ?: if (reset && !refreshing) {
            CoReadingRecordsTab.ALL
        } else {
            _state.value.selectedTab
        }
        // Detail spinner and error are cleared only on a reset. An append leaves an open detail
        // untouched. The list-level error and the missing deep-link marker are always cleared.
        _state.update {
            it.copy(
                loading = reset && !refreshing,
                refreshing = refreshing,
                loadingMore = !reset,
                selectedTab = tab,
                detailLoadingRecordId = if (reset) null else it.detailLoadingRecordId,
                detailErrorMessage = if (reset) null else it.detailErrorMessage,
                errorMessage = null,
                deepLinkMissingRecordId = null,
            )
        }
        // Every state write below comes after the generation check, so a load that has been
        // superseded changes nothing.
        return scope.launch {
            try {
                val page = source.loadPage(
                    CoReadingRecordsQuery(
                        category = tab.toCategoryFilter(),
                        cursor = cursor,
                    ),
                )
                // A blank or whitespace-only id is treated as no deep link at all.
                val deepLinkRecordId = initialRecordId?.trim()?.takeIf { it.isNotEmpty() }
                // A deep-linked record outside the first page is fetched on its own.
                val missingDeepLinkRecord = if (
                    reset &&
                    deepLinkRecordId != null &&
                    page.records.none { it.id == deepLinkRecordId }
                ) {
                    // The record is fetched separately, and an id mismatch fails the check with an
                    // IllegalStateException. Only a 404 from NativeAuthApiException is turned into
                    // null. Any other error reaches the outer catch and fails the whole page load.
                    try {
                        source.loadRecord(deepLinkRecordId)?.also { record ->
                            check(record.id == deepLinkRecordId) {
                                "共读记录详情返回了不匹配的记录。"
                            }
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // Errors other than the 404 case fall through to the outer catch.
                        if (!error.isMissingDeepLinkError()) throw error
                        null
                    }
                } else {
                    null
                }
                // A deep link counts as missing only when it is absent from the page and the
                // separate lookup returned nothing, either a null result or a 404.
                val missingRecordId = if (
                    reset &&
                    deepLinkRecordId != null &&
                    missingDeepLinkRecord == null &&
                    page.records.none { it.id == deepLinkRecordId }
                ) {
                    deepLinkRecordId
                } else {
                    null
                }
                // Checked after every suspending call and before the cache is touched, so a
                // superseded load can neither overwrite the cache nor change the state.
                if (generation != requestGeneration) return@launch

                // The deep-linked record is added at the end of the page. distinctBy keeps the
                // first occurrence of each id.
                val pageRecords = if (missingDeepLinkRecord != null) {
                    (page.records + missingDeepLinkRecord).distinctBy { it.id }
                } else {
                    page.records
                }
                // Appends build on the current pageCache rather than the snapshot, so deletions or
                // replacements made during the request survive. Labels and gender still fall back
                // to the snapshot, even on a reset. Page labels win on a key clash. hasMore needs
                // a non-null cursor, so hasMore = true with a null cursor is stored as false.
                val nextPage = CachedCoReadingRecordsPage(
                    records = if (reset) {
                        pageRecords
                    } else {
                        (pageCache?.records.orEmpty() + pageRecords).distinctBy { it.id }
                    },
                    nextCursor = page.nextCursor,
                    hasMore = page.hasMore && page.nextCursor != null,
                    categoryLabels = (cacheBeforeLoad?.categoryLabels ?: emptyMap()) + page.categoryLabels,
                    otherUserGender = pageRecords.asSequence()
                        .map { record -> record.getOtherUserGender() }
                        .firstOrNull { gender -> gender != CoReadingRecordGender.UNKNOWN }
                        ?: cacheBeforeLoad?.otherUserGender,
                )
                // The cache is written before the state, so a loadNextPage fired by a state
                // collector sees the new cursor.
                pageCache = nextPage
                // The deep-link id takes precedence over the current selection, and either is kept
                // only if the record is now listed and can be opened. Example: selection "r1", new
                // records without "r1" → selection becomes null.
                _state.value = _state.value.copy(
                    loading = false,
                    refreshing = false,
                    loadingMore = false,
                    records = nextPage.records,
                    hasMore = nextPage.hasMore,
                    categoryLabels = nextPage.categoryLabels,
                    otherUserGender = nextPage.otherUserGender,
                    selectedRecordId = (deepLinkRecordId ?: _state.value.selectedRecordId).takeIf { recordId ->
                        nextPage.records.any { record ->
                            record.id == recordId && record.canOpen
                        }
                    },
                    errorMessage = null,
                    deepLinkMissingRecordId = missingRecordId,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A stale failure is ignored. A current one leaves the records already shown in
                // place and only sets the list error.
                if (generation != requestGeneration) return@launch
                _state.update {
                    it.copy(
                        loading = false,
                        refreshing = false,
                        loadingMore = false,
                        errorMessage = error.releaseUiFailureMessage(
                            fallback = "共读记录暂时加载失败，请稍后再试。",
                        ),
                    )
                }
            }
        }
    }

    /**
     * Selecting the tab that is already selected does nothing. Playback fields are not touched
     * here, but the reload bumps the playback generation.
     */
    fun selectTab(tab: CoReadingRecordsTab): Job {
        if (_state.value.selectedTab == tab) return scope.launch { }
        // Records are cleared right away, so the old tab's list is not shown while the new one
        // loads.
        _state.update {
            it.copy(
                selectedTab = tab,
                records = emptyList(),
                hasMore = false,
                selectedRecordId = null,
                detailLoadingRecordId = null,
                detailErrorMessage = null,
                detailPlaybackPositionMs = 0L,
                errorMessage = null,
            )
        }
        return loadPage(reset = true, refreshing = false, requestedTab = tab)
    }

    /**
     * Decides between pausing, marking an already playable record as preparing, or fetching its
     * detail first. Ids are trimmed before they are looked up.
     */
    fun togglePlayback(recordId: String): Job {
        val normalizedRecordId = recordId.trim().takeIf { it.isNotEmpty() } ?: return scope.launch { }
        val currentState = _state.value
        val targetRecord = currentState.records.firstOrNull { record -> record.id == normalizedRecordId }
            ?: return scope.launch { }
        // Records that cannot be opened cannot be played, and the call returns a finished job.
        if (!targetRecord.canOpen) return scope.launch { }
        // A second tap on the record that is playing pauses it. No coroutine work is done.
        if (
            currentState.playingRecordId == normalizedRecordId &&
            currentState.playbackStatus == CoReadingRecordPlaybackStatus.PLAYING
        ) {
            pausePlayback(normalizedRecordId)
            return scope.launch { }
        }
        // A record that can already play only moves to PREPARING, and nothing is fetched here.
        if (targetRecord.canPlay) {
            playbackRequestGeneration += 1
            _state.update {
                it.copy(
                    playingRecordId = normalizedRecordId,
                    playbackStatus = CoReadingRecordPlaybackStatus.PREPARING,
                    playbackErrorMessage = null,
                    detailErrorMessage = null,
                )
            }
            return scope.launch { }
        }
        // A detail fetch already running for this id, started here or by openDetail, makes the
        // repeated tap a no-op.
        if (currentState.detailLoadingRecordId == normalizedRecordId) return scope.launch { }

        // The record needs its detail before it can be played.
        playbackRequestGeneration += 1
        // This local shadows the page-load field of the same name and is compared against
        // playbackRequestGeneration.
        val requestGeneration = playbackRequestGeneration
        _state.update {
            it.copy(
                playingRecordId = normalizedRecordId,
                playbackStatus = CoReadingRecordPlaybackStatus.HYDRATING_DETAIL,
                playbackErrorMessage = null,
                detailLoadingRecordId = normalizedRecordId,
                detailErrorMessage = null,
            )
        }
        return scope.launch {
            try {
                val detailedRecord = source.loadRecord(normalizedRecordId)
                // When stale, only the detail spinner is cleared, and only if it still belongs to
                // this record. Playback fields now belong to the newer request.
                if (requestGeneration != playbackRequestGeneration) {
                    clearDetailLoading(normalizedRecordId)
                    return@launch
                }
                when {
                    // Null or mismatched details are reported as FAILED and leave the listed
                    // record unchanged.
                    detailedRecord == null -> {
                        val message = "这条共读作品详情暂时不可用，请稍后重试。"
                        _state.update {
                            it.copy(
                                playingRecordId = normalizedRecordId,
                                playbackStatus = CoReadingRecordPlaybackStatus.FAILED,
                                playbackErrorMessage = message,
                                detailLoadingRecordId = null,
                                detailErrorMessage = message,
                            )
                        }
                    }

                    detailedRecord.id != normalizedRecordId -> {
                        val message = "共读作品详情返回不匹配，请稍后重试。"
                        _state.update {
                            it.copy(
                                playingRecordId = normalizedRecordId,
                                playbackStatus = CoReadingRecordPlaybackStatus.FAILED,
                                playbackErrorMessage = message,
                                detailLoadingRecordId = null,
                                detailErrorMessage = message,
                            )
                        }
                    }

                    // The fetched record is stored first so the list reflects it. UNAVAILABLE
                    // differs from FAILED in that the server answered but the record cannot be
                    // opened or played.
                    !detailedRecord.canOpen -> {
                        val message = "该共读作品已不可用。"
                        replaceRecord(detailedRecord)
                        _state.update {
                            it.copy(
                                playingRecordId = normalizedRecordId,
                                playbackStatus = CoReadingRecordPlaybackStatus.UNAVAILABLE,
                                playbackErrorMessage = message,
                                detailLoadingRecordId = null,
                                detailErrorMessage = message,
                            )
                        }
                    }

                    !detailedRecord.canPlay -> {
                        val message = "这条共读录音暂时不可播放。"
                        replaceRecord(detailedRecord)
                        _state.update {
                            it.copy(
                                playingRecordId = normalizedRecordId,
                                playbackStatus = CoReadingRecordPlaybackStatus.UNAVAILABLE,
                                playbackErrorMessage = message,
                                detailLoadingRecordId = null,
                                detailErrorMessage = message,
                            )
                        }
                    }

                    else -> {
                        // A playable detail replaces the listed record, and status returns to
                        // PREPARING, the same state the direct canPlay path sets.
                        replaceRecord(detailedRecord)
                        _state.update {
                            it.copy(
                                playingRecordId = normalizedRecordId,
                                playbackStatus = CoReadingRecordPlaybackStatus.PREPARING,
                                playbackErrorMessage = null,
                                detailLoadingRecordId = null,
                                detailErrorMessage = null,
                            )
                        }
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Same stale rule as the success path: a failure is shown only if no newer
                // playback request or stop happened.
                if (requestGeneration != playbackRequestGeneration) {
                    clearDetailLoading(normalizedRecordId)
                    return@launch
                }
                val message = error.releaseUiFailureMessage(
                    fallback = "共读作品详情暂时加载失败，请稍后重试。",
                )
                _state.update {
                    it.copy(
                        playingRecordId = normalizedRecordId,
                        playbackStatus = CoReadingRecordPlaybackStatus.FAILED,
                        playbackErrorMessage = message,
                        detailLoadingRecordId = null,
                        detailErrorMessage = message,
                    )
                }
            }
        }
    }

    /**
     * Ignored for ids that are not listed or cannot be opened. Ids are not trimmed here and no
     * generation is checked.
     */
    fun startPlayback(recordId: String) {
        _state.update { current ->
            if (current.records.none { record -> record.id == recordId && record.canOpen }) {
                current
            } else {
                current.copy(
                    playingRecordId = recordId,
                    playbackStatus = CoReadingRecordPlaybackStatus.PLAYING,
                    playbackErrorMessage = null,
                )
            }
        }
    }

    /**
     * Same guard as startPlayback, moving to PREPARING and clearing the playback error.
     */
    fun markPlaybackPreparing(recordId: String) {
        _state.update { current ->
            if (current.records.none { record -> record.id == recordId && record.canOpen }) {
                current
            } else {
                current.copy(
                    playingRecordId = recordId,
                    playbackStatus = CoReadingRecordPlaybackStatus.PREPARING,
                    playbackErrorMessage = null,
                )
            }
        }
    }

    /**
     * Also accepted when the id is the one playing even though it is no longer listed. That lets a
     * deleted or filtered-out record still be paused.
     */
    fun pausePlayback(recordId: String) {
        _state.update { current ->
            if (
                current.playingRecordId != recordId &&
                current.records.none { record -> record.id == recordId && record.canOpen }
            ) {
                current
            } else {
                current.copy(
                    playingRecordId = recordId,
                    playbackStatus = CoReadingRecordPlaybackStatus.PAUSED,
                    playbackErrorMessage = null,
                )
            }
        }
    }

    /**
     * Uses the same guard as pausePlayback and stores the caller's message as the playback error.
     */
    fun failPlayback(recordId: String, message: String) {
        _state.update { current ->
            if (
                current.playingRecordId != recordId &&
                current.records.none { record -> record.id == recordId && record.canOpen }
            ) {
                current
            } else {
                current.copy(
                    playingRecordId = recordId,
                    playbackStatus = CoReadingRecordPlaybackStatus.FAILED,
                    playbackErrorMessage = message,
                )
            }
        }
    }

    /**
     * With null, whatever is playing stops. With an id, only that id stops; any other id is a
     * no-op.
     */
    fun stopPlayback(recordId: String? = null) {
        val shouldStop = recordId == null || _state.value.playingRecordId == recordId
        // Bumping here discards any detail fetch still running for playback.
        if (shouldStop) playbackRequestGeneration += 1
        _state.update { current ->
            if (!shouldStop) {
                current
            } else {
                current.copy(
                    playingRecordId = null,
                    playbackStatus = CoReadingRecordPlaybackStatus.IDLE,
                    playbackErrorMessage = null,
                )
            }
        }
    }

    /**
     * Selects the record at once and fetches its full detail only when the listed copy looks
     * incomplete.
     */
    fun openDetail(recordId: String): Job {
        val normalizedRecordId = recordId.trim().takeIf { it.isNotEmpty() }
            ?: return scope.launch { }
        val target = _state.value.records.firstOrNull { record ->
            record.id == normalizedRecordId && record.canOpen
        } ?: return scope.launch { }
        // A record counts as complete only with a non-blank audio URL and a non-empty transcript.
        val detailAlreadyLoaded = !target.audioUrl.isNullOrBlank() &&
            target.transcript.isNotEmpty()
        // Bumped even when nothing is fetched, so an earlier record's fetch cannot overwrite this
        // selection.
        detailRequestGeneration += 1
        val requestGeneration = detailRequestGeneration
        _state.update {
            it.copy(
                selectedRecordId = target.id,
                detailLoadingRecordId = if (detailAlreadyLoaded) null else target.id,
                detailErrorMessage = null,
                detailPlaybackPositionMs = if (it.playingRecordId == target.id) {
                    it.detailPlaybackPositionMs
                } else {
                    0L
                },
            )
        }
        // Nothing to fetch; the selection set above is the whole effect.
        if (detailAlreadyLoaded) {
            return scope.launch { }
        }
        return scope.launch {
            try {
                val detailedRecord = source.loadRecord(normalizedRecordId)
                // A stale result leaves the spinner alone, because the newer openDetail or
                // closeDetail has already set it.
                if (requestGeneration != detailRequestGeneration) return@launch
                when {
                    detailedRecord == null -> _state.update {
                        it.copy(
                            detailLoadingRecordId = null,
                            detailErrorMessage = "这条共读作品详情暂时不可用，请稍后重试。",
                        )
                    }

                    detailedRecord.id != normalizedRecordId -> _state.update {
                        it.copy(
                            detailLoadingRecordId = null,
                            detailErrorMessage = "共读作品详情返回不匹配，请稍后重试。",
                        )
                    }

                    // The server copy is stored, but the detail is closed because the record can
                    // no longer be opened.
                    !detailedRecord.canOpen -> {
                        replaceRecord(detailedRecord)
                        _state.update {
                            it.copy(
                                selectedRecordId = null,
                                detailLoadingRecordId = null,
                                detailErrorMessage = "该共读作品已不可用。",
                            )
                        }
                    }

                    else -> {
                        replaceRecord(detailedRecord)
                        _state.update {
                            it.copy(
                                detailLoadingRecordId = null,
                                detailErrorMessage = null,
                            )
                        }
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (requestGeneration != detailRequestGeneration) return@launch
                _state.update {
                    it.copy(
                        detailLoadingRecordId = null,
                        detailErrorMessage = error.releaseUiFailureMessage(
                            fallback = "共读作品详情暂时加载失败，请稍后重试。",
                        ),
                    )
                }
            }
        }
    }

    /**
     * Bumping makes any detail fetch in flight drop its result instead of reopening or updating
     * the closed detail.
     */
    fun closeDetail() {
        detailRequestGeneration += 1
        _state.update {
            it.copy(
                selectedRecordId = null,
                detailLoadingRecordId = null,
                detailErrorMessage = null,
            )
        }
    }

    /**
     * Clamps into [0, duration]. Example: duration 60000 and target 75000 gives 60000; -500 gives
     * 0; with no selected record or a null duration, only the lower bound applies.
     */
    fun seekTo(positionMs: Long) {
        val durationMs = _state.value.selectedRecord?.durationMs
        _state.update {
            it.copy(
                detailPlaybackPositionMs = clampPlaybackPosition(positionMs, durationMs),
            )
        }
    }

    /**
     * Example: position 10000 and delta -15000 seek to -5000, which clamps to 0.
     */
    fun skipDetailBy(deltaMs: Long) {
        val currentPositionMs = _state.value.detailPlaybackPositionMs
        seekTo(currentPositionMs + deltaMs)
    }

    /**
     * Ids are matched without trimming. Only listed records can be deleted, and only one delete
     * runs at a time.
     */
    fun deleteRecord(recordId: String): Job {
        val target = _state.value.records.firstOrNull { record ->
            record.id == recordId
        } ?: return scope.launch { }
        // A second delete while one is running is dropped, not queued.
        if (_state.value.deletingRecordId != null) return scope.launch { }
        _state.update {
            it.copy(
                deletingRecordId = target.id,
                errorMessage = null,
            )
        }
        return scope.launch {
            try {
                source.removeRecord(target.id)
                // The cache and the state are pruned only after the source confirms removal, so a
                // failed delete keeps the record everywhere.
                pageCache = pageCache?.copy(
                    records = pageCache?.records.orEmpty()
                        .filterNot { cachedRecord -> cachedRecord.id == target.id },
                )
                // The conditions are evaluated against the latest state inside update, not the
                // state captured when the delete started.
                _state.update { current ->
                    val shouldClearSelection = current.selectedRecordId == target.id
                    val shouldClearDetailLoading = current.detailLoadingRecordId == target.id
                    val shouldStopPlayback = current.playingRecordId == target.id
                    current.copy(
                        records = current.records.filterNot { record ->
                            record.id == target.id
                        },
                        selectedRecordId = current.selectedRecordId.takeIf { !shouldClearSelection },
                        detailLoadingRecordId = current.detailLoadingRecordId.takeIf { !shouldClearDetailLoading },
                        detailErrorMessage = current.detailErrorMessage.takeIf { !shouldClearSelection },
                        playingRecordId = current.playingRecordId.takeIf { !shouldStopPlayback },
                        playbackStatus = if (shouldStopPlayback) {
                            CoReadingRecordPlaybackStatus.IDLE
                        } else {
                            current.playbackStatus
                        },
                        playbackErrorMessage = current.playbackErrorMessage.takeIf { !shouldStopPlayback },
                        deletingRecordId = null,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Failure shows a list-level error and releases the deleting lock, so the user can
                // try again.
                _state.update {
                    it.copy(
                        deletingRecordId = null,
                        errorMessage = error.releaseUiFailureMessage(
                            fallback = "当前无法完成该操作，请稍后重试。",
                        ),
                    )
                }
            }
        }
    }

    /**
     * Cancelling the scope stops every load, detail fetch and delete still running.
     */
    override fun onCleared() {
        scope.cancel()
        super.onCleared()
    }

    /**
     * Only records already in the list are replaced; an id that is not listed is never inserted.
     */
    private fun replaceRecord(updatedRecord: CoReadingRecord) {
        val existing = _state.value.records.firstOrNull { record ->
            record.id == updatedRecord.id
        }
        // Keep the already known category label when the refreshed record has none.
        val trustedLabelOverride = existing?.categoryLabelOverride
        val normalizedRecord = if (
            updatedRecord.categoryLabelOverride.isNullOrBlank() &&
            !trustedLabelOverride.isNullOrBlank()
        ) {
            updatedRecord.copy(
                categoryLabelOverride = trustedLabelOverride,
            )
        } else {
            updatedRecord
        }
        // The partner gender is replaced only by a known value, so UNKNOWN never erases a gender
        // already learned.
        pageCache = pageCache?.copy(
            records = pageCache
                ?.records
                .orEmpty()
                .map { record -> if (record.id == normalizedRecord.id) normalizedRecord else record },
            otherUserGender = normalizedRecord.getOtherUserGender()
                .takeIf { gender -> gender != CoReadingRecordGender.UNKNOWN }
                ?: pageCache?.otherUserGender,
        )
        // The state applies the same replacement and gender rule as the cache, so the two stay
        // consistent.
        _state.update { current ->
            val updatedOtherGender = normalizedRecord.getOtherUserGender()
            current.copy(
                records = current.records.map { record ->
                    if (record.id == normalizedRecord.id) normalizedRecord else record
                },
                otherUserGender = updatedOtherGender
                    .takeIf { gender -> gender != CoReadingRecordGender.UNKNOWN }
                    ?: current.otherUserGender,
            )
        }
    }

    /**
     * Clears the spinner only if it still belongs to this record, so a newer fetch for another
     * record keeps showing its spinner.
     */
    private fun clearDetailLoading(recordId: String) {
        _state.update { if (it.detailLoadingRecordId == recordId) it.copy(detailLoadingRecordId = null) else it }
    }

    /**
     * Raises negative positions to 0, then caps at the duration when one is known.
     */
    private fun clampPlaybackPosition(positionMs: Long, durationMs: Long?): Long {
        val lowerBounded = positionMs.coerceAtLeast(0L)
        return durationMs?.let(lowerBounded::coerceAtMost) ?: lowerBounded
    }

    companion object {
        /**
         * Builds the repository from the context and delegates to the repository overload.
         */
        fun factory(context: Context): ViewModelProvider.Factory =
            factory(CoReadingRecordsRepository.fromContext(context))

        fun factory(
            repository: CoReadingRecordsRepository,
            dispatcher: CoroutineDispatcher = defaultMobileViewModelDispatcher(),
        ): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // Always builds this view model whatever modelClass is asked for, so the cast
                // holds only when it is requested for its own class.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    CoReadingRecordsViewModel(
                        source = repository,
                        dispatcher = dispatcher,
                    ) as T
            }
    }
}

/**
 * A 404 from the auth API client marks a deep-linked record as gone rather than as a failed load.
 */
private fun Throwable.isMissingDeepLinkError(): Boolean =
  this is NativeAuthApiException && statusCode == 404

/**
 * Without explicit labels every tab uses its default label or a gendered variant.
 */
internal fun buildCoReadingRecordsTabs(records: List<CoReadingRecord>): List<CoReadingRecordsTabModel> =
  buildCoReadingRecordsTabs(records, emptyMap())

internal fun buildCoReadingRecordsTabs(
  records: List<CoReadingRecord>,
  categoryLabels: Map<CoReadingRecordsCategoryFilter, String>,
  otherUserGender: CoReadingRecordGender? = null,
): List<CoReadingRecordsTabModel> {
  // An explicit UNKNOWN or null gender falls back to the first known gender among the records, and
  // stays null if none is known.
  val resolvedOtherUserGender =
    otherUserGender.takeUnless { it == CoReadingRecordGender.UNKNOWN } ?: records.asSequence()
      .map(CoReadingRecord::getOtherUserGender)
      .firstOrNull { it != CoReadingRecordGender.UNKNOWN }

  // Five tabs in a fixed order. Counts come from the passed list alone, so each tab counts its
  // category within whatever records are given.
  return listOf(
    CoReadingRecordsTabModel(
      tab = CoReadingRecordsTab.ALL,
      label = labelFor(categoryLabels, resolvedOtherUserGender, CoReadingRecordsCategoryFilter.ALL),
      count = records.size,
    ),
    CoReadingRecordsTabModel(
      tab = CoReadingRecordsTab.TOGETHER_READ,
      label = labelFor(categoryLabels, resolvedOtherUserGender, CoReadingRecordsCategoryFilter.TWO_PERSON),
      count = records.count { it.category == CoReadingRecordCategory.TOGETHER_READ },
    ),
    CoReadingRecordsTabModel(
      tab = CoReadingRecordsTab.READ_FROM_PARTNER,
      label =
        labelFor(
          categoryLabels,
          resolvedOtherUserGender,
          CoReadingRecordsCategoryFilter.PARTNER_READ_FOR_ME,
        ),
      count = records.count { it.category == CoReadingRecordCategory.READ_FROM_PARTNER },
    ),
    CoReadingRecordsTabModel(
      tab = CoReadingRecordsTab.READ_TO_PARTNER,
      label =
        labelFor(
          categoryLabels,
          resolvedOtherUserGender,
          CoReadingRecordsCategoryFilter.READ_FOR_PARTNER,
        ),
      count = records.count { it.category == CoReadingRecordCategory.READ_TO_PARTNER },
    ),
    CoReadingRecordsTabModel(
      tab = CoReadingRecordsTab.SELF_READ,
      label = labelFor(categoryLabels, resolvedOtherUserGender, CoReadingRecordsCategoryFilter.READ_FOR_SELF),
      count = records.count { it.category == CoReadingRecordCategory.SELF_READ },
    ),
  )
}

private fun labelFor(
  labels: Map<CoReadingRecordsCategoryFilter, String>,
  otherUserGender: CoReadingRecordGender?,
  categoryFilter: CoReadingRecordsCategoryFilter,
): String {
  // A blank or whitespace-only server label counts as absent.
  val explicitLabel = labels[categoryFilter]?.trim()?.takeIf { it.isNotEmpty() }
  // ALL has its own default; the other filters take the default label of their matching record
  // category.
  val defaultLabel =
    when (categoryFilter) {
      CoReadingRecordsCategoryFilter.ALL -> "全部"
      CoReadingRecordsCategoryFilter.TWO_PERSON -> CoReadingRecordCategory.TOGETHER_READ.defaultLabel
      CoReadingRecordsCategoryFilter.READ_FOR_PARTNER ->
        CoReadingRecordCategory.READ_TO_PARTNER.defaultLabel
      CoReadingRecordsCategoryFilter.PARTNER_READ_FOR_ME ->
        CoReadingRecordCategory.READ_FROM_PARTNER.defaultLabel
      CoReadingRecordsCategoryFilter.READ_FOR_SELF -> CoReadingRecordCategory.SELF_READ.defaultLabel
    }
  // Labels using the neutral "ta" pronoun are replaced by a gendered variant when one is known.
  if (explicitLabel != null && !explicitLabel.contains("ta", ignoreCase = true)) {
    return explicitLabel
  }
  // Example: gender MALE with a READ_FOR_PARTNER label containing "ta" gives the male variant; the
  // same label under ALL gets null back and keeps the explicit label. The "ta" test is a
  // case-insensitive substring match.
  return directionalLabel(otherUserGender, categoryFilter, explicitLabel ?: defaultLabel) ?: explicitLabel ?: defaultLabel
}

/**
 * Returns null for a known gender on filters without a directional form, and the fallback
 * unchanged when the gender is UNKNOWN or null.
 */
private fun directionalLabel(
  otherUserGender: CoReadingRecordGender?,
  categoryFilter: CoReadingRecordsCategoryFilter,
  fallback: String,
): String? {
  return when (otherUserGender) {
    CoReadingRecordGender.MALE ->
      when (categoryFilter) {
        CoReadingRecordsCategoryFilter.READ_FOR_PARTNER -> "读给他"
        CoReadingRecordsCategoryFilter.PARTNER_READ_FOR_ME -> "他读给我"
        else -> null
      }
    CoReadingRecordGender.FEMALE ->
      when (categoryFilter) {
        CoReadingRecordsCategoryFilter.READ_FOR_PARTNER -> "读给她"
        CoReadingRecordsCategoryFilter.PARTNER_READ_FOR_ME -> "她读给我"
        else -> null
      }
    CoReadingRecordGender.UNKNOWN -> fallback
    null -> fallback
  }
}

/**
 * Maps each tab to the filter sent in the page query. An exhaustive when means a new tab fails to
 * compile until it is mapped here.
 */
private fun CoReadingRecordsTab.toCategoryFilter(): CoReadingRecordsCategoryFilter =
  when (this) {
    CoReadingRecordsTab.ALL -> CoReadingRecordsCategoryFilter.ALL
    CoReadingRecordsTab.TOGETHER_READ -> CoReadingRecordsCategoryFilter.TWO_PERSON
    CoReadingRecordsTab.READ_TO_PARTNER -> CoReadingRecordsCategoryFilter.READ_FOR_PARTNER
    CoReadingRecordsTab.READ_FROM_PARTNER -> CoReadingRecordsCategoryFilter.PARTNER_READ_FOR_ME
    CoReadingRecordsTab.SELF_READ -> CoReadingRecordsCategoryFilter.READ_FOR_SELF
  }

/**
 * Returns the index of the transcript line covering the position, or -1 when none does. Example:
 * lines [0–1000] and [1500–3000]: 800 gives 0, 1200 falls in the gap and gives -1, 1500 gives 1.
 */
fun resolveCoReadingTranscriptLineIndex(
  lines: List<CoReadingRecordLine>,
  positionMs: Long,
  durationMs: Long,
): Int {
  // An empty transcript or a non-positive duration cannot be resolved.
  if (lines.isEmpty() || durationMs <= 0) {
    return -1
  }

  // Every line needs 0 ≤ start < end ≤ duration, and each line must start no earlier than the
  // previous one ends. If any line fails, the whole transcript is treated as untimed. Because &&
  // short-circuits, the null checks pass before requireNotNull runs.
  val hasValidTiming =
    lines.all { line ->
      val startMs = line.startMs
      val endMs = line.endMs
      startMs != null && endMs != null && startMs >= 0 && endMs > startMs && endMs <= durationMs
    } && lines.zipWithNext().all { (line, nextLine) -> requireNotNull(nextLine.startMs) >= requireNotNull(line.endMs) }
  if (!hasValidTiming) {
    return -1
  }

  // Negative positions are matched as 0.
  val normalizedPositionMs = positionMs.coerceAtLeast(0)
  // Takes the last line that has started. With back-to-back lines [0–1000] and [1000–2000],
  // position 1000 picks index 1.
  val activeIndex = lines.indexOfLast { line -> line.startMs?.let { it <= normalizedPositionMs } == true }
  if (activeIndex < 0) {
    return -1
  }

  // An end equal to the position still counts as covered, so each line's end is inclusive.
  return if (normalizedPositionMs > requireNotNull(lines[activeIndex].endMs)) -1 else activeIndex
}

/**
 * Chooses at most two people for together-read records and one otherwise, with the viewer placed
 * first when present.
 */
fun resolveCoReadingDetailParticipants(
  record: CoReadingRecord,
  viewerAccountId: String? = null,
): List<CoReadingRecordParticipant> {
  // TOGETHER_READ allows two participants; every other category allows one.
  val maxParticipantCount = if (record.category == CoReadingRecordCategory.TOGETHER_READ) 2 else 1
  val normalizedViewerAccountId = viewerAccountId?.trim().orEmpty()
  // Explicit participants come first, then reader and recipient. Since distinctBy keeps the first
  // occurrence, a participant entry beats a duplicate reader.
  val candidates = record.participants + listOfNotNull(record.reader, record.recipient)
  // Entries with neither name nor avatar are dropped. Duplicates are matched by trimmed account
  // id, or by trimmed, lowercased name when the id is blank.
  val uniqueCandidates =
    candidates
      .filterNot { candidate ->
        candidate.displayName.isBlank() && candidate.avatarUrl.isNullOrBlank()
      }.distinctBy { candidate ->
        candidate.accountId.trim().takeIf { it.isNotEmpty() } ?: candidate.displayName.trim().lowercase()
      }
  // For non-together records the reader is returned as is, skipping the filtering, deduplication
  // and viewer ordering below.
  if (record.category != CoReadingRecordCategory.TOGETHER_READ && record.reader != null) {
    return listOf(record.reader)
  }
  // sortedBy is stable, so only the viewer moves to the front. Example: [A, viewer, B] for a
  // together read becomes [viewer, A].
  return uniqueCandidates
    .sortedBy { candidate ->
      when {
        normalizedViewerAccountId.isNotEmpty() && candidate.accountId.trim() == normalizedViewerAccountId -> 0
        else -> 1
      }
    }.take(maxParticipantCount)
}
