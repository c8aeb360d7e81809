package com.pelvania.mobile.records

import androidx.lifecycle.ViewModel
import com.pelvania.mobile.json.SimpleJsonObject
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal val SHANGHAI_ZONE_ID = ZoneId.of("Asia/Shanghai")

class LifeScreenViewModel(
    private val repository: LifeFeaturesTransportRepository,
    internal val voiceRecorder: LifeScreenVoiceRecorder,
    private val localUploadOutbox: LocalUploadOutbox?,
) : ViewModel() {
    private val _state = MutableStateFlow(LifeScreenRouteState())

    val state: StateFlow<LifeScreenRouteState> = _state.asStateFlow()

    private var latestLifeScreenToday: LifeScreenToday? = null

    private var lifeScreenTodayDate: String? = null

    private val lifeScreenLocalPhotoPreviews: MutableMap<String, ByteArray> = mutableMapOf()

    private var lifeScreenVoiceDraft: LifeScreenVoiceDraft? = null

    private var uploadedLifeScreenVoiceDraft: LifeScreenVoiceDraft? = null

    private fun promptTypeFromPayloadOrSlot(task: LocalUploadTask): String? =
        stringFromPayload(task, "promptType") ?: task.targetSlotKey.split(':').getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }

    private fun slotHourFromPayloadOrSlot(task: LocalUploadTask): Int? =
        longFromPayload(task, "slotHour")?.toInt() ?: task.targetSlotKey.split(':').getOrNull(1)?.trim()?.toIntOrNull()

    private fun uploadSourceFromPayload(task: LocalUploadTask): String? =
        stringFromPayload(task, "uploadSource")

    private fun sourceFromPayload(task: LocalUploadTask): String? =
        stringFromPayload(task, "source")

    private fun promptSnapshotIdFromPayload(task: LocalUploadTask): String? =
        stringFromPayload(task, "promptSnapshotId")

    private fun durationMsFromPayload(task: LocalUploadTask): Int? =
        longFromPayload(task, "durationMs")?.toInt()

    private fun deletedItemIdFromPayload(task: LocalUploadTask): String? =
        stringFromPayload(task, "deletedItemId")

    private fun stringFromPayload(task: LocalUploadTask, key: String): String? {
        val payload = task.payloadJson?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return runCatching { SimpleJsonObject.parse(payload).string(key) }.getOrNull()
    }

    private fun longFromPayload(task: LocalUploadTask, key: String): Long? {
        val payload = task.payloadJson?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Negative values, including the -1 fallback for a missing key, count as absent.
        return runCatching { SimpleJsonObject.parse(payload).long(key, -1L).takeIf { v -> v >= 0 } }.getOrNull()
    }

    private fun readLocalUploadBytes(task: LocalUploadTask): ByteArray? {
        val outbox = localUploadOutbox ?: return null
        val path = task.localFilePath?.takeIf { it.trim().isNotEmpty() } ?: return null
        return runCatching { outbox.readMediaBytesInsideOutbox(path) }.getOrNull()
    }

    private fun mergeRecoveredLifeScreenPhoto(
        task: LocalUploadTask,
        promptType: String,
        todayValue: LifeScreenToday,
        currentAccountId: String?,
    ) {
        val now = ZonedDateTime.now(SHANGHAI_ZONE_ID).toInstant().toString()
        val recoveredPhoto = LifeScreenPhoto(
            id = buildLocalLifeScreenPhotoId(promptType, task.taskId),
            dayId = todayValue.dayId,
            spaceId = todayValue.spaceId,
            capsuleDate = todayValue.capsuleDate,
            ownerAccountId = currentAccountId,
            promptType = promptType,
            source = uploadSourceFromPayload(task) ?: "camera",
            publicUrl = "local-life-screen-$promptType-${task.taskId}",
            status = "active",
            createdAt = now,
            updatedAt = now,
        )
        latestLifeScreenToday = mergePhotoIntoToday(todayValue, recoveredPhoto)
    }

    private fun mergeVoicePostcardIntoToday(
        refreshedToday: LifeScreenToday,
        voicePostcard: LifeScreenVoicePostcard,
    ): LifeScreenToday {
        val voicePostcards = refreshedToday.voicePostcards
            .filterNot { it.id == voicePostcard.id || it.ownerAccountId == voicePostcard.ownerAccountId }
            .plus(voicePostcard)
        val litVoicePostcard = refreshedToday.voicePostcard
            ?.takeUnless { it.id == voicePostcard.id || it.ownerAccountId == voicePostcard.ownerAccountId }
            ?: voicePostcard
        return refreshedToday.copy(
            voicePostcards = voicePostcards,
            voicePostcard = litVoicePostcard,
            status = when (refreshedToday.status) {
                "empty" -> "partial"
                else -> refreshedToday.status
            },
        )
    }

    internal fun rebuildLifeScreenUi(
        loading: Boolean = false,
        voiceBusy: Boolean = loading,
        errorMessage: String? = null,
        recording: Boolean = voiceRecorder.isRecording,
    ): LifeScreenUiState {
        val todayValue = latestLifeScreenToday
        if (todayValue == null) {
            val voiceState = LifeScreenVoiceUiState(
                review = lifeScreenVoiceDraft,
                isRecording = recording,
                isBusy = voiceBusy,
            )
            return LifeScreenUiState(
                relationshipBound = _state.value.relationshipBound,
                isLoading = loading,
                errorMessage = errorMessage,
                voice = voiceState,
            )
        }
        val currentAccountId = repository.currentAccountId().orEmpty()
        val availableDates = resolvedLifeScreenAvailableDates()
        val isToday = todayValue.capsuleDate == lifeScreenTodayDate
        val capsuleDateValue = canonicalLifeScreenDateOrNull(todayValue.capsuleDate)
        val hasPreviousDate = capsuleDateValue != null && availableDates.any { date ->
            canonicalLifeScreenDateOrNull(date)?.let { it < capsuleDateValue } == true
        }
        val hasNextDate = capsuleDateValue != null && availableDates.any { date ->
            canonicalLifeScreenDateOrNull(date)?.let { it > capsuleDateValue } == true
        }
        val localUploadTasksByPrompt = if (isToday) retryableLifeScreenPhotoTasksByPrompt(todayValue, currentAccountId) else emptyMap()
        val failedUploadTaskIds = localUploadTasksByPrompt.values
            .sortedWith(compareBy<LocalUploadTask> { it.createdAt }.thenBy { it.taskId })
            .filter { it.isRetryable }
            .map { it.taskId }
        val promptSnapshot = todayValue.promptSnapshot
        val resolvedPromptSpecs = resolveLifeScreenPromptSpecs(todayValue.prompts)
        val hasPromptSnapshot = resolvedPromptSpecs != null && todayValue.hasPhotoPromptSnapshot
        val uiPromptSpecs = resolvedPromptSpecs ?: LifeScreenPromptSpec.ordered
        val prompts = uiPromptSpecs.map { promptSpec ->
            val photosForPrompt = todayValue.photos.filter { it.promptType == promptSpec.wireValue && it.isVisibleForLifeScreen() }
            val ownPhoto = photosForPrompt.firstOrNull { it.ownerAccountId == currentAccountId }
            val partnerPhoto = photosForPrompt.firstOrNull { it.ownerAccountId != currentAccountId }.takeIf { currentAccountId.isNotEmpty() }
            LifeScreenPromptUiState(
                promptType = promptSpec.wireValue,
                slotLabel = promptSpec.shortLabel,
                question = promptSnapshot?.let { textForPromptType(it, promptSpec.wireValue) } ?: promptSpec.question,
                ownSlot = photoSlot(
                    "",
                    ownPhoto,
                    localPreviewBytes = if (isToday) lifeScreenLocalPhotoPreviews[promptSpec.wireValue] else null,
                    localUploadTask = localUploadTasksByPrompt[promptSpec.wireValue],
                ),
                partnerSlot = photoSlot("", partnerPhoto, null, null),
            )
        }
        val ownVoicePostcard = (todayValue.voicePostcards.firstOrNull { it.ownerAccountId == currentAccountId && it.isVisibleForLifeScreen() } ?: todayValue.voicePostcard?.takeIf { it.ownerAccountId == currentAccountId && it.isVisibleForLifeScreen() })
        val partnerVoicePostcard = todayValue.voicePostcards.firstOrNull { currentAccountId.isNotEmpty() && it.ownerAccountId != currentAccountId && it.isVisibleForLifeScreen() }
            ?: todayValue.voicePostcard?.takeIf { currentAccountId.isNotEmpty() && it.ownerAccountId != currentAccountId && it.isVisibleForLifeScreen() }
        val voiceState = LifeScreenVoiceUiState(
            ownSlot = voiceSlot("", ownVoicePostcard, if (isToday) uploadedLifeScreenVoiceDraft?.localFilePath else null),
            review = if (isToday && ownVoicePostcard == null) lifeScreenVoiceDraft else null,
            partnerSlot = voiceSlot("", partnerVoicePostcard, null),
            isRecording = recording,
            isBusy = voiceBusy,
        )
        return LifeScreenUiState(
            title = lifeScreenSurfaceName(),
            subtitle = if (isToday) "今天的三题照片和声音明信片" else "${todayValue.capsuleDate} 的三题照片和声音明信片",
            capsuleTitle = lifeCapsuleSummary(todayValue),
            selectedDate = todayValue.capsuleDate,
            today = lifeScreenTodayDate,
            availableDates = availableDates,
            isToday = isToday,
            hasPreviousDate = hasPreviousDate,
            hasNextDate = hasNextDate,
            capsuleStatus = todayValue.status,
            isLoading = loading,
            errorMessage = errorMessage ?: if (hasPromptSnapshot) null else "今日提示配置异常，请刷新后再试。",
            failedUploadTaskIds = failedUploadTaskIds,
            failedVoiceUploadCount = failedUploadTaskIds.size,
            hasPhotoPromptSnapshot = hasPromptSnapshot,
            promptSnapshotId = promptSnapshot?.snapshotId?.trim()?.takeIf { it.isNotEmpty() },
            prompts = prompts,
            voice = voiceState,
            relationshipBound = _state.value.relationshipBound,
        )
    }

}
