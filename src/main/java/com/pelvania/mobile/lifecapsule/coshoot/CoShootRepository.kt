/*
 * Presents life capsule cloud sync as co-shoot slots. load merges server clips, the locally cached
 * library document and pending outbox tasks into one snapshot, and falls back to device content
 * when the server read fails. A capture is first staged into the local upload outbox, then
 * uploaded, checked against its intended slot, indexed into the life capsule document and marked
 * done; any failure is classified and recorded on the outbox task. The public methods derive a
 * request scope first and call requireCurrentScope around their suspension points, so a request
 * stops when the global scope from currentScopeReader no longer matches. Instances are built
 * through fromContext.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import android.content.Context
import com.pelvania.mobile.lifecapsule.LifeCapsuleParticipantMode
import com.pelvania.mobile.lifecapsule.LifeCapsuleRepository
import com.pelvania.mobile.lifecapsule.parseLifeCapsuleOutboxPayload
import com.pelvania.mobile.records.LifeCapsuleRequestScope
import com.pelvania.mobile.records.LifeFeaturesToday
import com.pelvania.mobile.records.LifeFeaturesTransportRepository
import com.pelvania.mobile.records.LocalUploadOutbox
import com.pelvania.mobile.records.LocalUploadSurface
import com.pelvania.mobile.records.LocalUploadTask
import com.pelvania.mobile.records.LocalUploadTaskState
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** 把生活胶囊云同步能力封装成“同拍”语义。 */
class CoShootRepository private constructor(
    private val lifeFeaturesTransportRepository: LifeFeaturesTransportRepository,
    internal val lifeCapsuleRepository: LifeCapsuleRepository,
    internal val localUploadOutbox: LocalUploadOutbox,
    private val clockZone: ZoneId = CO_SHOOT_BUSINESS_ZONE,
    private val clock: Clock = Clock.system(clockZone),
    private val currentScopeReader: () -> CoShootScope? = { null },
) : CoShootRepositoryPort {
    /**
     * 读取同拍合成状态。
     *
     * 服务端已确认的片段、本地缓存文档与 outbox 中的待上传任务在这里合并展示；
     * 远端读取失败时退回缓存内容。
     */
    override suspend fun load(scope: CoShootScope): CoShootSnapshot {
        // A scope that cannot produce a request scope aborts with CoShootScopeUnavailableException
        // before any cache, outbox or network access.
        val requestScope = scope.toLifeCapsuleRequestScopeOrNull()
            ?: throw CoShootScopeUnavailableException("当前生活数据空间不可用，已停止请求，不会伪造 relationship id。")
        requireCurrentScope(scope)
        /**
         * 读取缓存失败时按无缓存处理；只有远端、缓存和待上传任务都没有内容时才报错。
         */
        val cachedDocument = withContext(Dispatchers.IO) {
            runCatching { lifeCapsuleRepository.loadCachedLibraryDocument() }.getOrNull()
        }
        // Pending slot states come from the outbox and are applied last, so they sit on top of
        // both server and cached states.
        val pendingStates = withContext(Dispatchers.IO) { loadPendingSlots(requestScope) }
        // The scope is checked again after the two IO reads, because the global scope may have
        // changed while they ran.
        requireCurrentScope(scope)
        // 远端读取失败时记录错误，继续用本地内容展示。
        var remote: LifeFeaturesToday? = null
        var remoteError: Throwable? = null
        // Cancellation is rethrown so it is never shown as a refresh warning. Any other exception
        // only sets remoteError. If the scope check on the next line fails, remote stays set, and
        // the check after the cache reread throws again.
        try {
            remote = lifeFeaturesTransportRepository.getLifeCapsuleToday(requestScope)
            requireCurrentScope(scope)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            remoteError = error
        }
        // After a successful server call the cached document is read again, so any cache change
        // made during that call is picked up. If the reread fails, the copy read earlier is used.
        val cachedOrFetchedDocument = if (remote != null) {
            try {
                withContext(Dispatchers.IO) { lifeCapsuleRepository.loadCachedLibraryDocument() }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                cachedDocument
            }
        } else {
            cachedDocument
        }
        requireCurrentScope(scope)
        // Without a server response this is an empty list. Otherwise clips must pass the request
        // scope filter and the owner filter, and clips the mapper turns into null are dropped.
        val clips = remote?.lifeCapsule?.clips
            .orEmpty()
            .asSequence()
            .filter(requestScope.remoteSlotsFilter())
            .filter(scope.remoteSlotsOwnerFilter())
            .mapNotNull(scope.remoteSlotsMapper())
            .toList()
        // Cached states for the user's own slots are always kept. Partner states are kept only in
        // COUPLE mode.
        val localStates = cachedOrFetchedDocument?.state
            ?.toCoShootSlotStates(scope.accountId)
            .orEmpty()
            .filter { it.key.owner == CoShootOwner.SELF || scope.participantMode == CoShootParticipantMode.COUPLE }
        // The base map uses the canonical merge of server clips with local states when the server
        // answered, and a local-only merge otherwise. Each pending state then replaces the entry
        // at its key with mergeCoShootPendingSlotState(existing, pending), where existing is null
        // if no slot had that key yet.
        val states = pendingStates.fold(
            if (remote != null) {
                mergeCanonicalCoShootSlotStates(clips, localStates)
            } else {
                mergeCoShootSlotStates(localStates)
            },
        ) { acc, pending ->
            acc + (pending.key to mergeCoShootPendingSlotState(acc[pending.key], pending))
        }
        // Capture hours come only from the server settings, so an offline load has none.
        val captureHours = remote?.let { captureHoursFromServer(it) }.orEmpty()
        // Example: capture hours [22, 23, 0, 1] plus a cached slot at hour 5 give ordered hours
        // [0, 1, 5, 22, 23]. Hours outside 0..23 are dropped.
        val availableHours = (captureHours + states.values.map { it.key.hour })
            .filter { it in 0..23 }
            .distinct()
            .sorted()
        // The injected clock and zone decide "today", which keeps the day boundary testable and
        // independent of the device zone.
        val serverDate = clock.instant().atZone(clockZone)
        // capsuleDate must be an ISO local date. A missing or unparsable value falls back to the
        // clock's date.
        val date = remote?.capsuleDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: serverDate.toLocalDate()
        // The latest capture hour is offered only when the shown date is today in clockZone. An
        // older capsule date gives null.
        val currentCaptureHour = if (date == serverDate.toLocalDate()) {
            latestCoShootCaptureHour(captureHours, serverDate.hour)
        } else {
            null
        }
        // Loading fails only when there is nothing to show at all. The server error is rethrown
        // when there is one, otherwise a generic state error.
        if (remote == null && cachedOrFetchedDocument == null && pendingStates.isEmpty()) {
            throw remoteError
                ?: IllegalStateException("暂时无法加载同拍内容。")
        }
        // Capture is allowed only with a valid scope and at least one server capture hour, so an
        // offline snapshot never enables capture. The warning is set whenever the server read
        // failed, even if cached content is shown.
        return CoShootSnapshot(
            scope = scope,
            businessToday = date,
            orderedHours = availableHours,
            captureHours = captureHours,
            latestCaptureHour = currentCaptureHour,
            slots = states,
            captureCapabilityAllowed = scope.isValid() && captureHours.isNotEmpty(),
            warningMessage = if (remoteError != null) "暂时无法刷新，已保留当前设备上的内容。" else null,
        )
    }

    // Unlike load, an unavailable scope yields an empty month here instead of an exception.
    override suspend fun loadMonth(scope: CoShootScope, anchor: LocalDate): List<CoShootSlotState> {
        val requestScope = scope.toLifeCapsuleRequestScopeOrNull() ?: return emptyList()
        requireCurrentScope(scope)
        // YearMonth.toString gives the year-month form. The second argument maps ISO day-of-week
        // to a Sunday-zero index: Sunday is 7 % 7 = 0 and Monday stays 1.
        val view = lifeFeaturesTransportRepository.getLifeCapsuleMonthlyView(
            java.time.YearMonth.from(anchor).toString(), anchor.dayOfWeek.value % 7, requestScope,
        )
        requireCurrentScope(scope)
        // Each day slot can hold a self clip and a partner clip. Both are flattened, nulls are
        // dropped, and the result goes through the same scope, owner and mapper steps as load.
        return view.days.flatMap { day -> day.slots.flatMap { listOfNotNull(it.self, it.partner) } }
            .filter(requestScope.remoteSlotsFilter()).filter(scope.remoteSlotsOwnerFilter()).mapNotNull(scope.remoteSlotsMapper())
    }

    /**
     * 用户编辑已确认的自己的字幕，写回同一个生活胶囊文档。
     */
    override suspend fun updateCaption(
        scope: CoShootScope,
        slot: CoShootSlotState,
        caption: String,
    ): CoShootSlotState {
        // Editability is checked before the scope, so a non-editable slot fails with
        // IllegalArgumentException even when the scope is also unavailable.
        require(coShootCaptionIsEditable(slot.key, slot, scope)) { "只能编辑已确认且已同步到服务端的自己的同拍字幕。" }
        val requestScope = scope.toLifeCapsuleRequestScopeOrNull()
            ?: throw CoShootScopeUnavailableException("当前生活数据空间不可用，字幕不会写入错误的关系。")
        requireCurrentScope(scope)
        // The normalized caption is both written and returned, so the UI shows exactly what was
        // saved.
        val normalizedCaption = normalizeCoShootCaption(caption)
        // The slot's remote identifiers and local URI are passed through to the save. SINGLE
        // participant mode maps to SINGLE, and every other mode maps to DOUBLE.
        val document = lifeCapsuleRepository.saveLifeCapsuleClipCaption(
            date = slot.key.date,
            hour = slot.key.hour,
            ownerAccountId = scope.accountId,
            remoteClipId = slot.remoteClipId,
            remoteMediaKey = slot.remoteMediaKey,
            remoteSignedUrl = slot.signedUrl,
            caption = normalizedCaption,
            localVideoUriString = slot.localUri,
            expectedScope = requestScope,
            participantMode = if (scope.participantMode == CoShootParticipantMode.SINGLE) {
                LifeCapsuleParticipantMode.SINGLE
            } else {
                LifeCapsuleParticipantMode.DOUBLE
            },
        )
        requireCurrentScope(scope)
        // The saved document's state for the same key is returned when present, otherwise the
        // input slot. Key and caption are overwritten either way, so the caller always gets its
        // own key and the normalized caption.
        return (
            document.state
                .toCoShootSlotStates(scope.accountId)
                .firstOrNull { it.key == slot.key }
                ?: slot
            ).copy(key = slot.key, caption = normalizedCaption)
    }

    override suspend fun stageCapture(
        scope: CoShootScope,
        key: CoShootSlotKey,
        bytes: ByteArray,
        mimeType: String,
        fileName: String,
        durationSeconds: Int,
    ): CoShootStagedCapture {
        // Staging writes only to the local outbox. Nothing is uploaded until uploadStagedCapture
        // or one of the retry paths runs.
        val requestScope = scope.toLifeCapsuleRequestScopeOrNull()
            ?: throw CoShootScopeUnavailableException("当前同拍没有可用关系空间，拍摄不会被写入错误的关系。")
        // Only the user's own slot can receive a capture, and empty recordings are rejected before
        // anything is written.
        require(key.owner == CoShootOwner.SELF) { "只有自己的槽位可以拍摄。" }
        require(bytes.isNotEmpty()) { "拍摄视频不能为空。" }
        requireCurrentScope(scope)
        // A blank or whitespace-only MIME type becomes video/mp4.
        val normalizedMimeType = mimeType.trim().ifEmpty { "video/mp4" }
        // The task id is computed from scope, key and bytes and passed to an upsert, and it is
        // also the id the later upload step looks up.
        val taskId = deterministicCaptureTaskId(scope, key, bytes)
        // The creation timestamp is forced to be at least 1, so it stays positive even if the
        // system clock reports zero or less.
        val createdAtMillis = System.currentTimeMillis().coerceAtLeast(1L)
        val task = withContext(Dispatchers.IO) {
            localUploadOutbox.saveMediaFileAndUpsert(
                taskId = taskId,
                mimeType = normalizedMimeType,
                fileName = fileName,
                bytes = bytes,
                taskFactory = CoShootStagedCaptureTask(
                    this@CoShootRepository, scope, key, durationSeconds, taskId, requestScope,
                    normalizedMimeType, fileName, bytes, createdAtMillis,
                ),
            )
        }
        // The upserted task must have a local file path; otherwise staging fails with
        // IllegalArgumentException after the outbox write.
        return CoShootStagedCapture(
            taskId = task.taskId,
            key = key,
            localFilePath = requireNotNull(task.localFilePath),
        )
    }

    override suspend fun uploadStagedCapture(
        scope: CoShootScope,
        stagedCapture: CoShootStagedCapture,
    ): CoShootSlotState {
        val requestScope = scope.toLifeCapsuleRequestScopeOrNull()
            ?: throw CoShootScopeUnavailableException("关系空间已失效，同拍上传已暂停。")
        requireCurrentScope(scope)
        val task = withContext(Dispatchers.IO) { localUploadOutbox.readByTaskId(stagedCapture.taskId) }
            ?: throw IllegalStateException("找不到已暂存的拍摄视频。")
        // The stored task must target the same slot as the staged capture and must belong to the
        // current request scope before any upload starts.
        require(task.targetSlotKey == stagedCapture.key.stableId) { "上传槽位与暂存任务不一致。" }
        requireCoShootTaskMatchesRequestScope(task, requestScope)
        // Upload, the slot check against the returned clip, the scope check and indexing all run
        // inside runCatching. Failures in the later steps are therefore also recorded on the task
        // even though the bytes were sent. Cancellation is rethrown without recording, and other
        // errors are recorded and then rethrown by getOrThrow.
        return runCatching {
            uploadTask(task, requestScope).also { clip ->
                requireCoShootUploadedClipMatchesSlot(
                    clip = clip,
                    accountId = scope.accountId,
                    expectedKey = stagedCapture.key,
                )
                requireCurrentScope(scope)
                indexConfirmedClip(scope, clip)
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            val resolution = classifyCoShootUploadFailure(error)
            withContext(Dispatchers.IO) {
                localUploadOutbox.recordFailure(
                    taskId = task.taskId,
                    resolution = resolution,
                    nowMillis = System.currentTimeMillis(),
                    errorDetail = error.shortErrorDetail(),
                )
            }
        }.getOrThrow().let { uploadedClip ->
            requireCurrentScope(scope)
            val state = uploadedClip.toConfirmedCoShootSlotState(scope.accountId, stagedCapture.key)
            // NonCancellable makes the done mark persist even if the caller is cancelled after a
            // successful upload. Otherwise the task would be left in the UPLOADING state that
            // uploadTask set.
            withContext(NonCancellable + Dispatchers.IO) {
                localUploadOutbox.markDone(task.taskId, System.currentTimeMillis())
            }
            state
        }
    }

    /**
     * 重放当前槽位对应的 outbox 任务（允许手动重试或仍停留在上传中的任务）。
     */
    override suspend fun retryPendingCapture(scope: CoShootScope, key: CoShootSlotKey): CoShootSlotState {
        val requestScope = scope.toLifeCapsuleRequestScopeOrNull()
            ?: throw CoShootScopeUnavailableException("关系空间已失效，同拍上传已暂停。")
        require(key.owner == CoShootOwner.SELF) { "只有自己的槽位可以重试上传。" }
        requireCurrentScope(scope)
        // The first outbox task for this slot and scope is picked if it is manually retryable or
        // still UPLOADING. Deletion tasks are never replayed here.
        val task = withContext(Dispatchers.IO) {
            localUploadOutbox.readForSurface(
                accountId = requestScope.accountId,
                spaceId = requestScope.spaceId,
                surface = LocalUploadSurface.LIFE_CAPSULE_CLIP,
            ).firstOrNull {
                it.targetSlotKey == key.stableId &&
                    coShootTaskMatchesRequestScope(it, requestScope) &&
                    (shouldAllowManualCoShootRetry(it.state) || it.state == LocalUploadTaskState.UPLOADING) &&
                    !it.isDeletionTask
            }
        } ?: throw IllegalStateException("找不到可重试的拍摄视频。")
        // Failure handling and completion match uploadStagedCapture: errors are classified and
        // recorded before being rethrown, and success is marked done under NonCancellable.
        val uploadedSlotState = runCatching {
            uploadTask(task, requestScope).also { clip ->
                requireCoShootUploadedClipMatchesSlot(
                    clip = clip,
                    accountId = scope.accountId,
                    expectedKey = key,
                )
                requireCurrentScope(scope)
                indexConfirmedClip(scope, clip)
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            val resolution = classifyCoShootUploadFailure(error)
            withContext(Dispatchers.IO) {
                localUploadOutbox.recordFailure(
                    taskId = task.taskId,
                    resolution = resolution,
                    nowMillis = System.currentTimeMillis(),
                    errorDetail = error.shortErrorDetail(),
                )
            }
        }.getOrThrow().let { uploadedClip ->
            requireCurrentScope(scope)
            val state = uploadedClip.toConfirmedCoShootSlotState(scope.accountId, key)
            withContext(NonCancellable + Dispatchers.IO) {
                localUploadOutbox.markDone(task.taskId, System.currentTimeMillis())
            }
            state
        }
        return uploadedSlotState
    }

    override suspend fun resumePendingCaptures(scope: CoShootScope): List<CoShootSlotState> {
        // An unavailable scope resumes nothing and returns an empty list instead of throwing.
        val requestScope = scope.toLifeCapsuleRequestScopeOrNull() ?: return emptyList()
        requireCurrentScope(scope)
        val tasks = withContext(Dispatchers.IO) {
            localUploadOutbox.readForSurface(
                accountId = requestScope.accountId,
                spaceId = requestScope.spaceId,
                surface = LocalUploadSurface.LIFE_CAPSULE_CLIP,
            ).filter {
                // Only tasks in this request scope that shouldResumeCoShootUpload accepts are
                // replayed, and deletion tasks are skipped.
                coShootTaskMatchesRequestScope(it, requestScope) &&
                    shouldResumeCoShootUpload(it) &&
                    !it.isDeletionTask
            }
        }
        val results = mutableListOf<CoShootSlotState>()
        // Before each task the global scope is compared again. On a mismatch the loop returns the
        // states gathered so far instead of throwing, and a null reader lets it continue.
        tasks.forEach { task ->
            currentScopeReader()?.stableKey
                ?.takeIf { it != scope.stableKey }
                ?.let { return results }
            // Each task runs in its own runCatching, so one failed upload does not stop the
            // others. Cancellation is still rethrown.
            runCatching {
                // A target slot key that cannot be parsed fails this task before any upload; the
                // failure is recorded, but no slot state is added because failedKey is null too.
                val labels = CoShootSlotKey.parseStableId(task.targetSlotKey)
                val state = uploadTask(task, requestScope).also { clip ->
                    requireCoShootUploadedClipMatchesSlot(
                        clip = clip,
                        accountId = scope.accountId,
                        expectedKey = labels,
                    )
                    requireCurrentScope(scope)
                    indexConfirmedClip(scope, clip)
                }.toConfirmedCoShootSlotState(scope.accountId, labels)
                withContext(NonCancellable + Dispatchers.IO) {
                    localUploadOutbox.markDone(task.taskId, System.currentTimeMillis())
                }
                results += state
            }.onFailure { error ->
                if (error is CancellationException) throw error
                val resolution = classifyCoShootUploadFailure(error)
                withContext(Dispatchers.IO) {
                    localUploadOutbox.recordFailure(
                        taskId = task.taskId,
                        resolution = resolution,
                        nowMillis = System.currentTimeMillis(),
                        errorDetail = error.shortErrorDetail(),
                    )
                }
                // 失败也要让 UI 看见槽位状态。
                val failedKey = runCatching { CoShootSlotKey.parseStableId(task.targetSlotKey) }.getOrNull()
                if (failedKey != null) {
                    // The failed slot is reported with its local video and a retry flag taken from
                    // the recorded resolution. Its duration falls back to 2 when the payload
                    // cannot be parsed.
                    results += CoShootSlotState(
                        key = failedKey,
                        status = CoShootSlotStatus.FAILED,
                        localUri = coShootLocalVideoUriString(task.localFilePath),
                        durationSeconds = parseLifeCapsuleOutboxPayload(task.payloadJson)
                            ?.let { normalizeCoShootCaptureDurationSeconds(it.durationSeconds) }
                            ?: 2,
                        retryAllowed = shouldAllowManualCoShootRetry(resolution.state),
                        errorMessage = error.message,
                    )
                }
            }
        }
        return results
    }

    // The task is marked UPLOADING before the bytes are read, so a read or payload error leaves it
    // UPLOADING until the caller records the failure.
    private suspend fun uploadTask(
        task: LocalUploadTask,
        requestScope: LifeCapsuleRequestScope,
    ): com.pelvania.mobile.lifecapsule.LifeCapsuleClip = run {
        // 先把任务标记为上传中。
        withContext(Dispatchers.IO) {
            localUploadOutbox.updateState(
                task.taskId,
                LocalUploadTaskState.UPLOADING,
                System.currentTimeMillis(),
                null,
                null,
                null,
            )
        }
        val bytes = withContext(Dispatchers.IO) {
            OutboxMediaRead(this@CoShootRepository, task.localFilePath.orEmpty().trim()).execute()
        }
        // checkNotNull throws IllegalStateException for an unreadable payload, and the callers
        // classify and record it like any other failure.
        val payload = checkNotNull(parseLifeCapsuleOutboxPayload(task.payloadJson)) { "同拍上传任务格式无法识别。" }
        // The outbox idempotency key is sent with the upload. The video URI comes from the
        // payload, then from the task's local file path, and finally falls back to an empty
        // string.
        lifeCapsuleRepository.uploadCapturedClipBytes(
            bytes = bytes,
            mimeType = task.mimeType ?: "video/mp4",
            fileName = task.fileName.orEmpty(),
            durationSeconds = payload.durationSeconds,
            slotHour = payload.slotHour,
            videoUriString = payload.localVideoUriString
                ?: coShootLocalVideoUriString(task.localFilePath)
                ?: "",
            idempotencyKey = task.idempotencyKey,
            expectedScope = requestScope,
        )
    }

    /**
     * 把已确认片段写入生活胶囊详情索引，写入后再次确认作用域未变化。
     */
    private suspend fun indexConfirmedClip(scope: CoShootScope, clip: com.pelvania.mobile.lifecapsule.LifeCapsuleClip) {
        // The request scope is derived again here, so indexing stops if the scope has become
        // unavailable since the upload.
        val requestScope = scope.toLifeCapsuleRequestScopeOrNull()
            ?: throw CoShootScopeUnavailableException("关系空间已失效，同拍历史索引未写入。")
        lifeCapsuleRepository.indexConfirmedLifeCapsuleClip(
            clip = clip,
            expectedScope = requestScope,
            participantMode = if (scope.participantMode == CoShootParticipantMode.SINGLE) {
                LifeCapsuleParticipantMode.SINGLE
            } else {
                LifeCapsuleParticipantMode.DOUBLE
            },
        )
        requireCurrentScope(scope)
    }

    /** 服务端提醒时段内的拍摄小时；起点晚于终点时跨越午夜。 */
    private fun captureHoursFromServer(today: LifeFeaturesToday): List<Int> {
        // Example: start 22 and end 2 give [22, 23, 0, 1, 2]. Start 8 and end 8 give [8]. Values
        // outside 0..23 are clamped first.
        val settings = today.lifeCapsule.settings
        val start = settings.reminderStartHour.coerceIn(0, 23)
        val end = settings.reminderEndHour.coerceIn(0, 23)
        return if (start <= end) (start..end).toList() else (start..23).toList() + (0..end).toList()
    }

    // The pending filter and mapper decide which outbox tasks count as pending slots. Mapper
    // results of null are dropped.
    internal fun readPendingCoShootSlotStates(requestScope: LifeCapsuleRequestScope): List<CoShootSlotState> {
        return localUploadOutbox.readForSurface(
            accountId = requestScope.accountId,
            spaceId = requestScope.spaceId,
            surface = LocalUploadSurface.LIFE_CAPSULE_CLIP,
        ).asSequence()
            .filter(requestScope.pendingSlotFilter())
            .mapNotNull(pendingSlotMapper)
            .toList()
    }

    /** 再次比对当前全局作用域，作用域已变化时停止请求。 */
    internal fun requireCurrentScope(expected: CoShootScope) {
        // Without a global scope there is nothing to compare, so the check passes. A differing
        // stableKey throws IllegalArgumentException.
        val current = currentScopeReader() ?: return
        require(current.stableKey == expected.stableKey) {
            "当前账号、关系空间或生命周期已变化，同拍请求已安全停止。"
        }
    }

    companion object {
        fun fromContext(
            context: Context,
            clockZone: ZoneId = CO_SHOOT_BUSINESS_ZONE,
            clock: Clock = Clock.system(clockZone),
            currentScopeReader: () -> CoShootScope? = { SpaceGateRuntime.current?.coShootScopeOrNull },
        ): CoShootRepository {
            // The repositories are built from the application context rather than the passed
            // context. By default the scope reader reads the co-shoot scope from a global runtime,
            // or null.
            val appContext = context.applicationContext
            return CoShootRepository(
                lifeFeaturesTransportRepository = LifeFeaturesTransportRepository.fromContext(appContext),
                lifeCapsuleRepository = LifeCapsuleRepository.fromContext(appContext),
                localUploadOutbox = LocalUploadOutbox.fromContext(appContext),
                clockZone = clockZone,
                clock = clock,
                currentScopeReader = currentScopeReader,
            )
        }
    }
}
