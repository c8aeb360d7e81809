package com.pelvania.mobile.records

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class LifeScreenViewModel : ViewModel() {
    private var latestLifeScreenToday: LifeScreenToday? = null

    private var lifeScreenTodayDate: String? = null

    internal var lifeScreenVoiceDraft: LifeScreenVoiceDraft? = null

    private lateinit var repository: LifeFeaturesTransportRepository

    private var localUploadOutbox: LocalUploadOutbox? = null

    private lateinit var scope: CoroutineScope

    internal lateinit var _state: MutableStateFlow<LifeScreenRouteState>
    private lateinit var lifeScreenLocalPhotoPreviews: MutableMap<String, ByteArray>
    private lateinit var lifeScreenDeletedPhotoIds: MutableSet<LifeScreenDeletionIdentity>

    /**
     * Returns true when a photo change must be refused, and puts the reason on the life screen. A
     * pending voice postcard takes priority over every other blocking reason.
     */
    private fun rejectLifeScreenPhotoMutationIfBlocked(): Boolean {
        val lifeScreen = _state.value.lifeScreen
        val hasPendingVoice = hasPendingLifeScreenVoiceWork()
        if (!hasPendingVoice && !lifeScreen.isInteractionBlocked) {
            return false
        }
        val message = when {
            hasPendingVoice -> "请先确认或取消当前声音明信片。"
            !lifeScreen.promptConfigurationValid -> "今日提示配置异常，请刷新后再试。"
            lifeScreen.capsuleDate == null -> "当前生活数据空间暂不可用，请稍后重试。"
            else -> "当前操作完成后再试。"
        }
        _state.value = _state.value.copy(
            surface = LifeScreenRouteSurface.LIFE_SCREEN,
            lifeScreen = lifeScreen.copy(message = message),
        )
        return true
    }

    /**
     * A task belongs to the current view only if account, space, date, lifecycle epoch and
     * capability snapshot all match after trimming. A blank current account never matches. A task
     * without an epoch or capability compares as empty, so it only matches a scope whose value is
     * also empty.
     */
    private fun isLifeScreenUploadTaskInCurrentScope(task: LocalUploadTask): Boolean {
        val currentPayload = latestLifeScreenToday ?: return false
        val scope = currentLifeScreenRequestScopeOrNull() ?: return false
        val accountId = repository.currentAccountId()?.trim().orEmpty()
        val currentEpoch = task.relationshipLifecycleEpoch?.trim().orEmpty()
        val currentCapability = task.relationshipCapabilitySnapshotId?.trim().orEmpty()
        return accountId.isNotBlank() &&
            accountId == task.accountId.trim() &&
            scope.accountId.trim() == task.accountId.trim() &&
            scope.spaceId.trim() == currentPayload.spaceId.trim() &&
            scope.spaceId.trim() == task.spaceId.trim() &&
            currentPayload.capsuleDate.trim() == task.targetDate?.trim() &&
            currentEpoch == scope.lifecycleEpoch.trim() &&
            currentCapability == scope.capabilitySnapshotId?.trim().orEmpty()
    }

    /**
     * A relationship space is usable only with a non-blank lifecycle epoch. Without a space, the
     * code falls back to the personal scope, which has an empty epoch, and only when it is
     * available.
     */
    private fun currentLifeScreenRequestScopeOrNull(): LifeCapsuleRequestScope? {
        val accountId = repository.currentAccountId()?.trim()?.takeIf(String::isNotEmpty) ?: return null
        val spaceId = repository.activeRelationshipSpaceIdOrNull()?.trim()?.takeIf(String::isNotEmpty)
        return if (spaceId != null) {
            repository
                .activeRelationshipLifecycleEpochOrNull()
                ?.trim()
                ?.takeIf(String::isNotEmpty)
                ?.let { epoch ->
                    LifeCapsuleRequestScope(
                        accountId = accountId,
                        spaceId = spaceId,
                        lifecycleEpoch = epoch,
                        capabilitySnapshotId = repository.activeRelationshipCapabilitySnapshotIdOrNull(),
                    )
                }
        } else {
            if (!repository.isPersonalLifeScopeAvailable()) {
                return null
            }
            LifeCapsuleRequestScope(
                accountId = accountId,
                spaceId = personalLifeCapsuleScopeId(accountId),
                lifecycleEpoch = "",
                kind = LifeCapsuleScopeKind.PERSONAL,
            )
        }
    }

    /**
     * Hands back an already-completed job, so callers that must return a Job can report the
     * missing scope without launching work.
     */
    private fun missingLifeScreenScopeJob(): Job {
        _state.value = _state.value.copy(
            surface = LifeScreenRouteSurface.LIFE_SCREEN,
            lifeScreen = rebuildLifeScreenUi(
                pendingVoice = false,
                message = "当前生活数据空间暂不可用，请稍后重试。",
            ),
        )
        return completedJob()
    }

    private suspend fun refreshCurrentLifeScreenSnapshotFromServer(
        clearLocalPhotoPreviews: Boolean,
        refreshAvailableDates: Boolean = true,
        expectedScope: LifeCapsuleRequestScope,
    ) {
        // A null previous date equals the initial null today date, so the first load fetches
        // today.
        val previousDate = latestLifeScreenToday?.capsuleDate?.trim()
        // A day other than today is reloaded by date; otherwise today's snapshot is fetched.
        val todayPayload = if (previousDate != lifeScreenTodayDate) {
            repository.getLifeScreenDay(previousDate.orEmpty(), expectedScope)
        } else {
            repository.getLifeScreenToday(expectedScope).also { payload ->
                lifeScreenTodayDate = payload.capsuleDate
            }
        }
        // Deletions are applied before storing, so photos deleted locally do not reappear from the
        // server snapshot.
        latestLifeScreenToday = applyLifeScreenDeletionTombstones(todayPayload, expectedScope)
        // Previews and the voice draft belong to the day they were made on. When the day changes,
        // they are discarded.
        if (todayPayload.capsuleDate != previousDate) {
            lifeScreenLocalPhotoPreviews.clear()
            deleteLocalVoiceDraft(lifeScreenVoiceDraft)
            lifeScreenVoiceDraft = null
        }
        if (clearLocalPhotoPreviews) {
            lifeScreenLocalPhotoPreviews.clear()
        }
        if (refreshAvailableDates) {
            refreshLifeScreenAvailableDates(latestLifeScreenToday ?: return)
        }
    }

    /**
     * Merges deletions persisted in the outbox with deletions recorded in memory. With an empty
     * account the snapshot is returned unchanged.
     */
    private fun applyLifeScreenDeletionTombstones(
        today: LifeScreenToday,
        expectedScope: LifeCapsuleRequestScope,
    ): LifeScreenToday {
        val accountId = expectedScope.accountId.takeIf(String::isNotEmpty) ?: return today
        val tombstoneIds = localUploadOutbox?.readDeletionTombstones(
            accountId = accountId,
            spaceId = today.spaceId,
            surface = LocalUploadSurface.LIFE_SCREEN_PHOTO,
            targetDate = today.capsuleDate,
            lifecycleEpoch = expectedScope.lifecycleEpoch,
            capabilitySnapshotId = expectedScope.capabilitySnapshotId,
        )
            ?.mapNotNull { it.deletedItemIdFromPayload() }
            ?.toSet()
            .orEmpty()
        // In-memory deletions count only when their surface, date and full scope match this
        // snapshot.
        val runtimeIds = lifeScreenDeletedPhotoIds
            .filter {
                it.matches(
                    LocalUploadSurface.LIFE_SCREEN_PHOTO,
                    today.capsuleDate,
                    expectedScope,
                )
            }
            .map(LifeScreenDeletionIdentity::itemId)
            .toSet()
        val deletedIds = tombstoneIds + runtimeIds
        if (deletedIds.isEmpty()) {
            return today
        }
        return today.copy(
            photos = today.photos.filterNot { photo ->
                photo.id in deletedIds
            },
        )
    }

    /**
     * Every field is trimmed and a blank capability becomes null, so identities built from
     * differently padded input compare equal.
     */
    private fun lifeScreenDeletionIdentity(
        surface: LocalUploadSurface,
        itemId: String,
        targetDate: String,
        expectedScope: LifeCapsuleRequestScope,
    ): LifeScreenDeletionIdentity =
        LifeScreenDeletionIdentity(
            surface = surface,
            accountId = expectedScope.accountId.trim(),
            spaceId = expectedScope.spaceId.trim(),
            capsuleDate = targetDate.trim(),
            lifecycleEpoch = expectedScope.lifecycleEpoch.trim(),
            capabilitySnapshotId = expectedScope.capabilitySnapshotId?.trim()?.takeIf(String::isNotEmpty),
            itemId = itemId.trim(),
        )

    /**
     * The result's queued is null when there is no outbox. It is false when nothing is loaded,
     * when the space or date is blank, or when the outbox throws. The date comes from the loaded
     * snapshot, not from the caller.
     */
    private fun stageLifeScreenDeletion(
        surface: LocalUploadSurface,
        itemId: String,
        expectedScope: LifeCapsuleRequestScope,
    ): LifeScreenDeletionStage {
        val outbox = localUploadOutbox ?: return LifeScreenDeletionStage(queued = null)
        val payload = latestLifeScreenToday ?: return LifeScreenDeletionStage(queued = false)
        val accountId = expectedScope.accountId
        val currentSpaceId = expectedScope.spaceId
        val currentEpoch = expectedScope.lifecycleEpoch
        if (
            accountId.isEmpty() ||
            currentSpaceId.trim().isBlank() ||
            payload.capsuleDate.trim().isBlank()
        ) {
            return LifeScreenDeletionStage(queued = false)
        }
        // Outbox failures are absorbed into queued = false instead of propagating.
        return runCatching {
            LifeScreenDeletionStage(
                outbox.upsertDeletionPending(
                    accountId = accountId,
                    spaceId = currentSpaceId,
                    surface = surface,
                    targetDate = payload.capsuleDate,
                    itemId = itemId,
                    lifecycleEpoch = currentEpoch,
                    capabilitySnapshotId = expectedScope.capabilitySnapshotId,
                ),
                true,
            )
        }.getOrElse {
            LifeScreenDeletionStage(queued = false)
        }
    }

    /**
     * Returns null when the task cannot be attempted, false if the outbox throws, and true
     * otherwise. Only success is reported; the outbox's own return value is ignored.
     */
    private fun persistLifeScreenDeletionTask(
        surface: LocalUploadSurface,
        itemId: String,
        state: LocalUploadTaskState,
        expectedScope: LifeCapsuleRequestScope,
    ): Boolean? {
        val outbox = localUploadOutbox ?: return null
        val payload = latestLifeScreenToday ?: return null
        val accountId = expectedScope.accountId
        val currentSpaceId = expectedScope.spaceId
        val currentEpoch = expectedScope.lifecycleEpoch
        if (
            accountId.isEmpty() ||
            currentSpaceId.trim().isBlank() ||
            payload.capsuleDate.trim().isBlank()
        ) {
            return null
        }
        return runCatching {
            outbox.upsertDeletionTask(
                accountId = accountId,
                spaceId = currentSpaceId,
                surface = surface,
                targetDate = payload.capsuleDate,
                itemId = itemId,
                state = state,
                lifecycleEpoch = currentEpoch,
                capabilitySnapshotId = expectedScope.capabilitySnapshotId,
            )
        }.isSuccess
    }
}
