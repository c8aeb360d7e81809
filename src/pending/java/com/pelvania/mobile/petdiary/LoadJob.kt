package com.pelvania.mobile.petdiary

import com.pelvania.mobile.releaseUiFailureMessage
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal suspend fun PetDiaryViewModel.loadJob(selectDiaryId: String?, readScopeAtRequest: String, normalizedInitialDiaryDate: String?, requestId: Long, initialDiaryDetailRequestId: Long) {
    try {
        // A null, empty or whitespace-only id skips fetching an initial diary.
        val initialDiary = selectDiaryId?.trim()?.takeIf(String::isNotEmpty)?.let { diaryId ->
            repository.getDiary(diaryId)
        }
        if (initialDiary != null) {
            val appliedInitialDiary = Ref.BooleanRef()
            updateState(InitialDiaryAppliedUpdate(this, requestId, initialDiaryDetailRequestId, readScopeAtRequest, appliedInitialDiary, initialDiary))
            // Marking read happens only when the update above ran for a current request.
            if (appliedInitialDiary.element) {
                val locallyReadInitialDiary = markDiaryReadLocally(initialDiary.id, initialDiary.diaryProductDate, readScopeAtRequest)
                // The receipt is scheduled only when the local mark returned true.
                if (locallyReadInitialDiary) {
                    scheduleInitialReadReceipt(initialDiary, readScopeAtRequest)
                }
            }
        }
        // Month and date fall back from the initial diary, then the requested date, then the
        // current selection.
        val month = initialDiary?.diaryProductDate?.take(7)
            ?: normalizedInitialDiaryDate?.take(7)
            ?: _state.value.selectedMonth
        val date = initialDiary?.diaryProductDate ?: normalizedInitialDiaryDate ?: _state.value.selectedDate
        val calendar = repository.loadCalendar(month)
        val loadedDiaries = repository.loadDay(date)
        val diaries = applyLocalReadState(loadedDiaries)
        updateState(LoadSuccessUpdate(requestId, this, readScopeAtRequest, diaries, calendar, date, month))
    } catch (throwable: Throwable) {
        // Cancellation is rethrown so the coroutine stops instead of showing a failure message.
        if (throwable is CancellationException) throw throwable
        val safeMessage = throwable.releaseUiFailureMessage("聆伴日记暂时加载失败，请稍后再试。")
        updateState(LoadFailureUpdate(requestId, this, safeMessage))
    }
}
