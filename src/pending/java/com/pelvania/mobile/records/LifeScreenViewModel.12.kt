package com.pelvania.mobile.records

import androidx.lifecycle.ViewModel
import com.pelvania.mobile.auth.NativeAuthApiException
import java.time.LocalDate

class LifeScreenViewModel : ViewModel() {
    // slotsWithOthers：非 deleted 的胶囊气泡按 slotHour 分组，同一时段 ownerAccountId 既有自己、
    // 又有 ≠ 自己 account 的他人气泡的时段数。
    // selfPrompts / partnerPrompts：生活屏可见 photos 覆盖到的去重 promptType 数，
    // 按 ownerAccountId 区分自/伴。
    private fun deriveLifeSignals(today: LifeFeaturesToday): LifeFeatureSignals {
        val currentAccount = repository.currentAccountId()?.trim().orEmpty()
        // With no current account every clip would count as someone else's, so the count is forced
        // to 0.
        val slotsWithOthers = if (currentAccount.isEmpty()) 0 else today.lifeCapsule.clips
            .filter { it.status.equals("deleted", ignoreCase = true).not() }
            .groupBy { it.slotHour }
            .count { (_, bubblesInSlot) ->
                val hasOwn = bubblesInSlot.any { it.ownerAccountId == currentAccount }
                val hasPartner = bubblesInSlot.any { it.ownerAccountId != currentAccount }
                hasOwn && hasPartner
            }

        // Unknown wire values are dropped, and if none are recognised the full ordered list is
        // used. distinct() makes a repeated prompt count once.
        val ordered = today.lifeScreen.prompts
            .mapNotNull { LifeScreenPromptSpec.fromWireValue(it) }
            .ifEmpty { LifeScreenPromptSpec.ordered }
            .map { it.wireValue }
            .distinct()
        val visiblePhotos = today.lifeScreen.photos
            .filter { it.isVisibleForLifeScreen() }
        val selfPrompts = ordered.count { prompt ->
            visiblePhotos.any { photo ->
                photo.promptType == prompt &&
                    photo.ownerAccountId == currentAccount
            }
        }
        val partnerPrompts = if (currentAccount.isEmpty()) 0 else ordered.count { prompt ->
            visiblePhotos.any { photo ->
                photo.promptType == prompt &&
                    photo.ownerAccountId != currentAccount
            }
        }
        return LifeFeatureSignals(
            slotsWithOthers,
            selfPrompts,
            partnerPrompts,
        )
    }

    private fun lifeScreenSurfaceName(): String = "瞬间"

    private fun syncRelationshipContextFromMirror() {
        val nextCalendarScope = currentLifeScreenRequestScopeOrNull()
        synchronizeLifeScreenCalendarScope(nextCalendarScope)
        val activeSpaceId = repository.activeRelationshipSpaceIdOrNull()
        _state.value = _state.value.copy(
            hasActiveRelationship = activeSpaceId != null,
            activeRelationshipSpaceId = activeSpaceId,
            activeRelationshipLifecycleEpoch =
                repository.activeRelationshipLifecycleEpochOrNull(),
            activeRelationshipCapabilitySnapshotId =
                repository.activeRelationshipCapabilitySnapshotIdOrNull(),
        )
    }

    private fun synchronizeLifeScreenCalendarScope(nextScope: LifeCapsuleRequestScope?) {
        // An equal scope is a no-op. Any change wipes every cached date, month, day and local
        // photo state, so data from the previous space or account is never shown or merged under
        // the new scope.
        if (lifeScreenCalendarScope == nextScope) return
        lifeScreenCalendarScope = nextScope
        lifeScreenAvailableDates = emptyList()
        lifeScreenCalendarMonthsLoaded.clear()
        lifeScreenCalendarMonthsInFlight.clear()
        lifeScreenCalendarDatesLoaded = false
        lifeScreenTodayDate = null
        latestLifeScreenToday = null
        lifeScreenLocalPhotoPreviews.clear()
        lifeScreenDeletedPhotoIds.clear()
    }

    private fun refreshLifeScreenAvailableDates(
        today: LifeScreenToday? = null,
        serverDates: List<String> = emptyList(),
    ) {
        val maxDate = canonicalLifeScreenDateOrNull(lifeScreenTodayDate)
        // Previously known dates are kept and merged. Today's date joins only when it has at least
        // one visible photo or voice postcard.
        lifeScreenAvailableDates = (
            lifeScreenAvailableDates +
                serverDates +
                listOfNotNull(today?.let { day -> day.capsuleDate?.takeIf { hasVisibleContent(day) } })
            )
            .mapNotNull(::canonicalLifeScreenDateOrNull)
            .filter { date -> maxDate == null || !LocalDate.parse(date).isAfter(LocalDate.parse(maxDate)) }
            .distinct()
            .sortedDescending()
    }

    private fun resolvedLifeScreenAvailableDates(): List<String> =
        lifeScreenAvailableDates
            .mapNotNull(::canonicalLifeScreenDateOrNull)
            .distinct()
            .sortedDescending()

    private fun canonicalLifeScreenDateOrNull(value: String?): String? {
        val normalized = value?.trim().orEmpty()
        if (normalized.isEmpty()) return null
        // Only strings that parse and print back unchanged as ISO dates are kept, so any other
        // date spelling is discarded rather than rewritten.
        return runCatching { LocalDate.parse(normalized).toString() }
            .getOrNull()
            ?.takeIf { it == normalized }
    }

    /**
     * These failures mean the calendar endpoint is unavailable: status 404, 405 or 501, or an
     * UnsupportedOperationException naming listLifeScreenDates.
     */
    private fun isOptionalLifeScreenCalendarFailure(error: Throwable): Boolean =
        (error is NativeAuthApiException && error.statusCode in setOf(404, 405, 501)) ||
            (error as? UnsupportedOperationException)?.message?.contains("listLifeScreenDates") == true

    // A 404 for a day counts as an empty day only once the calendar dates are loaded
    // and the date is not among them.
    private fun canTreatHistoricalLifeScreenDayAsEmpty(
        capsuleDate: String?,
        error: Throwable,
    ): Boolean = lifeScreenCalendarDatesLoaded &&
        error is NativeAuthApiException &&
        error.statusCode == 404 &&
        capsuleDate !in resolvedLifeScreenAvailableDates()

    /**
     * The synthetic day's id is "empty-<spaceId>-<date>", its status is "empty", and it has every
     * prompt but no photos or voice postcards.
     */
    private fun emptyHistoricalLifeScreenDay(
        capsuleDate: String,
        expectedScope: LifeCapsuleRequestScope,
    ): LifeScreenToday = LifeScreenToday(
        "empty-${expectedScope.spaceId}-$capsuleDate",
        expectedScope.spaceId,
        capsuleDate,
        "empty",
        LifeScreenPromptSpec.ordered.map { it.wireValue },
        emptyList(),
        emptyList(),
    )

    private fun hasVisibleContent(today: LifeScreenToday): Boolean =
        today.photos.any { it.isVisibleForLifeScreen() } ||
            today.voicePostcards.any { it.isVisibleForLifeScreen() } ||
            today.voicePostcard?.isVisibleForLifeScreen() == true

    /**
     * A photo is visible only if deletedAt is blank and its status is not "deleted" in any letter
     * case.
     */
    private fun LifeScreenPhoto.isVisibleForLifeScreen(): Boolean =
        deletedAt.isNullOrBlank() && !status.equals("deleted", ignoreCase = true)

    private fun LifeScreenVoicePostcard.isVisibleForLifeScreen(): Boolean =
        deletedAt.isNullOrBlank() && !status.equals("deleted", ignoreCase = true)

    private fun isCurrentLifeScreenEditable(): Boolean {
        val capsuleDate = latestLifeScreenToday?.capsuleDate?.trim().orEmpty()
        // Only the loaded day that matches today's date is editable. A null today date never
        // matches a non-empty date.
        return capsuleDate.isNotEmpty() && capsuleDate == lifeScreenTodayDate
    }

    private fun isCurrentOwnLifeScreenPhoto(
        promptType: String,
        photoId: String,
        expectedScope: LifeCapsuleRequestScope,
    ): Boolean {
        val day = latestLifeScreenToday ?: return false
        val prompt = promptType.trim()
        val photo = photoId.trim()
        val account = expectedScope.accountId.trim()
        val space = expectedScope.spaceId.trim()
        if (prompt.isEmpty() || photo.isEmpty() || account.isEmpty()) return false
        // Every compared field is trimmed on both sides, and the photo must belong to the same
        // day, space, date, prompt and owner and still be visible.
        if (day.spaceId.trim() != space || day.capsuleDate?.trim() != lifeScreenTodayDate) return false
        return day.photos.any {
            it.id.trim() == photo &&
                it.dayId?.trim() == day.dayId?.trim() &&
                it.spaceId.trim() == space &&
                it.capsuleDate?.trim() == day.capsuleDate?.trim() &&
                it.promptType.trim() == prompt &&
                it.ownerAccountId.trim() == account &&
                it.isVisibleForLifeScreen()
        }
    }

    private fun hasOwnUploadedLifeScreenVoice(): Boolean {
        val today = latestLifeScreenToday ?: return false
        val currentAccountId = repository.currentAccountId()?.trim().orEmpty()
        if (currentAccountId.isEmpty()) return false
        return today.voicePostcards.any {
            it.ownerAccountId == currentAccountId && it.isVisibleForLifeScreen()
        } || today.voicePostcard?.takeIf {
            it.ownerAccountId == currentAccountId && it.isVisibleForLifeScreen()
        } != null
    }

    private fun hasPendingLifeScreenVoiceWork(): Boolean =
        voiceRecorder.isRecording() ||
            lifeScreenVoiceStartJob?.isActive == true ||
            lifeScreenVoiceDraft != null ||
            lifeScreenVoiceUploadJob?.let { !it.isCompleted && !it.isCancelled } == true
}
