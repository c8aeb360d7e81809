/*
 * Drives the pet diary screen by holding one PetDiaryUiState flow, which it changes only through
 * updateState so each transform runs under one lock. Each kind of work (the initial load, day
 * loads, diary detail, deletion, feedback and per-month calendar fetches) runs as a coroutine on a
 * supervisor scope. Each coroutine captures a request id or calendar generation at launch and
 * writes its result only if that value is still current, so superseded or cancelled work cannot
 * overwrite newer state. requestCalendar fetches run at most three at a time; further months are
 * queued once twelve are loading and started as jobs finish. Read state is tracked per
 * read-receipt scope from the repository: diaries marked read on this device override server
 * unread flags, and pending receipts are restored on a scope change and synced with retries until
 * sent or dropped.
 */
package com.pelvania.mobile.petdiary

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvania.mobile.app.defaultMobileViewModelDispatcher
import com.pelvania.mobile.releaseUiFailureMessage
import java.time.LocalDate
import java.time.YearMonth
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * Waits between read-receipt sync retries, in milliseconds; once the retry index reaches the last
 * entry, every further retry waits that last delay.
 */
internal val PET_DIARY_READ_RECEIPT_RETRY_DELAYS_MS = longArrayOf(1_000L, 5_000L, 30_000L, 300_000L)
const val PET_DIARY_CALENDAR_MAX_PENDING = 12
private const val PET_DIARY_CALENDAR_MAX_IN_FLIGHT = 3
private const val PET_DIARY_CALENDAR_MAX_DEFERRED = 12

internal class PetDiaryViewModel(
  private val repository: PetDiaryRepository,
  private val dispatcher: CoroutineDispatcher = defaultMobileViewModelDispatcher(),
) : ViewModel() {
  /**
   * SupervisorJob stops one failed child coroutine from cancelling its siblings or the scope;
   * onCleared cancels the whole scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + dispatcher)
  @Volatile private var activeLoadJob: Job? = null
  @Volatile private var dayLoadJob: Job? = null
  @Volatile private var detailLoadJob: Job? = null
  @Volatile private var deleteJob: Job? = null
  @Volatile private var feedbackJob: Job? = null

  /**
   * Single source of UI state; every write goes through updateState.
   */
  private val _state = MutableStateFlow(PetDiaryUiState())
  val state: StateFlow<PetDiaryUiState> = _state.asStateFlow()
  private val stateMutationLock = Any()
  /**
   * Running calendar job per month; locking this map also guards deferredCalendarRequests and the
   * check-then-mark step of a calendar request.
   */
  private val calendarLoadJobs = mutableMapOf<String, Job>()
  /**
   * Per-month counter bumped by invalidateCalendarMonth; a calendar result is applied only if this
   * value and calendarGeneration both still equal the values captured when its request started.
   */
  private val calendarMonthGenerations = ConcurrentHashMap<String, Long>()
  /**
   * Months waiting for a loading slot, in queue order, each mapped to whether any queued request
   * for it was a forced retry.
   */
  private val deferredCalendarRequests = LinkedHashMap<String, Boolean>()
  /**
   * Bumped by cancelCalendarLoads, which makes every in-flight calendar result stale at once.
   */
  private val calendarGeneration = AtomicLong(0L)
  /**
   * Limits the concurrent repository.loadCalendar calls made by requestCalendarInternal to three.
   */
  private val calendarRequestSemaphore = Semaphore(permits = 3)
  /**
   * Each start or cancel of a kind of work increments its counter, and that work's coroutine
   * compares its captured id with the current value before writing state.
   */
  private val loadRequestId = AtomicLong(0L)
  private val dayRequestId = AtomicLong(0L)
  private val detailRequestId = AtomicLong(0L)
  private val deleteRequestId = AtomicLong(0L)
  private val feedbackRequestId = AtomicLong(0L)
  /**
   * Ids of diaries marked read on this device in the current read scope; applied over server
   * hasUnread flags and replaced wholesale by a restore.
   */
  private val locallyReadDiaryIds = Collections.synchronizedSet(linkedSetOf<String>())
  /**
   * Keys with a running sync loop; this set is locked together with readReceiptSyncJobs, so a key
   * never has two sync loops at once.
   */
  private val readReceiptSyncKeys = mutableSetOf<String>()
  private val readReceiptSyncJobs = mutableMapOf<String, Job>()
  /**
   * Guards the restore job handle and the scope fields below, which decide whether the local read
   * state and restored receipts belong to the repository's current scope.
   */
  private val readReceiptRestoreLock = Any()
  @Volatile private var readReceiptRestoreJob: Job? = null
  /**
   * Together with restoredReadReceiptScope, records that pending receipts were already restored
   * for that scope, so another restore for the same scope returns early.
   */
  @Volatile private var readReceiptRestoreCompleted = false
  @Volatile private var restoredReadReceiptScope: String? = null
  /**
   * The scope the local read set belongs to; localReadStateScopeInitialized tells a recorded null
   * scope apart from no scope recorded yet.
   */
  @Volatile private var localReadStateScope: String? = null
  @Volatile private var localReadStateScopeInitialized = false
  /**
   * Last close-request version accepted by consumeCloseRequest.
   */
  private var lastHandledCloseRequestVersion = 0

  init {
    // Records the current read scope before any load and starts restoring its pending receipts.
    refreshLocalReadScope()
  }

  /**
   * MutableStateFlow.update reruns its transform when another writer wins the compare-and-set;
   * taking the lock makes writers take turns, so a transform that sets an outside flag such as
   * shouldScheduleReadReceipt runs once against the state it commits.
   */
  private fun updateState(transform: (PetDiaryUiState) -> PetDiaryUiState) {
    synchronized(stateMutationLock) {
      _state.update { current -> transform(current) }
    }
  }

  /**
   * Full reload. It cancels all other work and bumps every request id so their late results are
   * dropped, then loads the month and day and can select a diary. initialDiaryDate counts only if,
   * once trimmed, it parses as an ISO yyyy-MM-dd date; otherwise the date of the diary named by
   * selectDiaryId decides, and failing that, today.
   */
  fun load(selectDiaryId: String? = null, initialDiaryDate: String? = null): Job {
    activeLoadJob?.cancel()
    dayLoadJob?.cancel()
    detailLoadJob?.cancel()
    deleteJob?.cancel()
    cancelCalendarLoads()
    feedbackJob?.cancel()
    feedbackJob = null
    val loadId = loadRequestId.incrementAndGet()
    dayRequestId.incrementAndGet()
    detailRequestId.incrementAndGet()
    deleteRequestId.incrementAndGet()
    feedbackRequestId.incrementAndGet()
    // The read scope is refreshed before it is captured below, so this load runs against the scope
    // that is current at call time.
    refreshLocalReadScope()
    requestReadReceiptRestore()
    // Captured after the increment above; a later openDiary or closeDiary changes detailRequestId
    // and then stops this load from replacing the selected diary.
    val detailId = detailRequestId.get()
    // Results are discarded if the repository's read scope differs from this value by the time
    // they arrive.
    val readReceiptScope = repository.currentReadReceiptScope()
    val requestedDate = initialDiaryDate
      ?.trim()
      ?.takeIf { runCatching { LocalDate.parse(it) }.isSuccess }
    // Shows the requested month and day at once, before any data arrives; clearing
    // calendarLoadingMonths matches the calendar jobs cancelled above.
    updateState { current ->
      current.copy(
        calendarLoadingMonths = emptySet(),
        initialLoading = true,
        selectedMonth = requestedDate?.take(7) ?: current.selectedMonth,
        selectedDate = requestedDate ?: current.selectedDate,
        loadError = false,
        message = null,
        noticeMessage = null,
      )
    }
    val job = scope.launch {
      try {
        // The first seven characters of a validated `yyyy-MM-dd` date give its `yyyy-MM` month.
        // Without a requested date, an initial diary is fetched first and its date picks the
        // month and day.
        val initialDiary = if (requestedDate == null) {
          selectDiaryId?.trim()?.takeIf(String::isNotEmpty)?.let { repository.getDiary(it) }
        } else {
          null
        }
        // The month comes from the requested date, then the initial diary's date, then the current
        // month.
        val month = requestedDate?.take(7) ?: initialDiary?.diaryProductDate?.take(7) ?: YearMonth.now().toString()
        val calendar = repository.loadCalendar(month)
        // Checked after each fetch: a newer load or a read-scope change since launch ends this one
        // without writing state.
        if (loadId != loadRequestId.get() || !isCurrentReadReceiptScope(readReceiptScope)) {
          return@launch
        }
        val day = requestedDate ?: initialDiary?.diaryProductDate ?: LocalDate.now().toString()
        // A future day has no diaries, so its fetch is skipped.
        val diaries = if (isPetDiaryFutureDate(day)) {
          emptyList()
        } else {
          // applyLocalReadState clears hasUnread on diaries already marked read in the current
          // scope.
          applyLocalReadState(repository.loadDay(day))
        }
        // Prefers the copy in the day list, which carries the local read state, then the initial
        // diary already fetched, and fetches by id only as a last resort.
        val selected = selectDiaryId?.let { diaryId ->
          diaries.firstOrNull { it.id == diaryId } ?: initialDiary ?: repository.getDiary(diaryId)
        }
        if (loadId != loadRequestId.get() || !isCurrentReadReceiptScope(readReceiptScope)) {
          return@launch
        }
        var shouldScheduleReadReceipt = false
        // Checked again inside the locked update because a newer load or scope change can happen
        // between the check above and this write.
        updateState { current ->
          if (loadId != loadRequestId.get() || !isCurrentReadReceiptScope(readReceiptScope)) {
            return@updateState current
          }
          // selectionCurrent also requires that no openDiary or closeDiary ran since launch; if
          // one did, the day data is still applied but the selected diary is left alone and no
          // receipt is queued.
          val selectionCurrent = isCurrentInitialDiaryRequest(loadId, detailId, readReceiptScope)
          shouldScheduleReadReceipt = selected != null && selectionCurrent
          // Only the displayed calendar gets the loaded list's unread flags; calendarByMonth keeps
          // the calendar as fetched.
          current.copy(
            calendar = mergeDiaryUnreadState(applyLoadedReadState(calendar, diaries), day, diaries),
            calendarByMonth = current.calendarByMonth + (month to calendar),
            diaries = diaries,
            selectedDiary = if (selectionCurrent) selected ?: current.selectedDiary else current.selectedDiary,
            initialLoading = false,
            selectedDate = day,
            selectedMonth = month,
            loadError = false,
          )
        }
        // markDiaryReadLocally returns false once the read scope has changed, so a receipt is
        // queued only in the scope the diary was loaded in.
        if (
          selected != null &&
          shouldScheduleReadReceipt &&
          markDiaryReadLocally(selected.id, selected.diaryProductDate, readReceiptScope)
        ) {
          scheduleInitialReadReceipt(selected, readReceiptScope)
        }
      } catch (error: CancellationException) {
        // Rethrown so that a cancelled load is not reported as an error.
        throw error
      } catch (error: Throwable) {
        updateState { current ->
          if (loadId == loadRequestId.get()) {
            current.copy(
              initialLoading = false,
              loadError = true,
              message = error.releaseUiFailureMessage("动态加载不完整，请稍后再试。"),
            )
          } else {
            current
          }
        }
      }
    }
    activeLoadJob = job
    return job
  }

  /**
   * Switches to one day. An unparsable date returns a launched job and leaves the state as it is.
   * A valid date cancels the initial load, detail and feedback, clears the list and selection, and
   * loads the day through launchDayLoad.
   */
  fun selectDate(date: String): Job {
    val targetText = date.trim()
    val target = runCatching { LocalDate.parse(targetText) }.getOrNull()
    if (target == null) {
      return scope.launch { PetDiarySelectDateParsedStep() }
    }
    refreshLocalReadScope()
    // The month is taken from the parsed date rather than from the text.
    val month = YearMonth.from(target).toString()
    cancelInitialLoadForUserSelection()
    dayLoadJob?.cancel()
    // A new day id makes any earlier day load's result stale.
    val id = dayRequestId.incrementAndGet()
    updateState { current ->
      current.copy(
        selectedDate = targetText,
        selectedMonth = month,
        diaries = emptyList(),
        selectedDiary = null,
        loadingDay = true,
        detailLoading = false,
        feedbackSubmitting = false,
        loadError = false,
        message = null,
        noticeMessage = null,
      )
    }
    val job = launchDayLoad(targetText, month, id)
    dayLoadJob = job
    return job
  }

  /**
   * Switches month and picks a day in it with resolvePetDiaryDateForMonth, based on the currently
   * selected date; an unparsable month launches changeMonthBlock and leaves the state unchanged.
   */
  fun changeMonth(month: String): Job {
    val targetText = month.trim()
    val target = runCatching { YearMonth.parse(targetText) }.getOrNull()
    if (target == null) {
      return scope.launch(block = changeMonthBlock)
    }
    refreshLocalReadScope()
    cancelInitialLoadForUserSelection()
    dayLoadJob?.cancel()
    val id = dayRequestId.incrementAndGet()
    // Read from a snapshot taken outside updateState.
    val selectedDate = resolvePetDiaryDateForMonth(_state.value.selectedDate, targetText)
    updateState { current ->
      current.copy(
        selectedDate = selectedDate,
        selectedMonth = targetText,
        diaries = emptyList(),
        selectedDiary = null,
        initialLoading = false,
        loadingDay = true,
        dayErrorMessage = null,
        detailLoading = false,
        loadError = false,
        message = null,
      )
    }
    val job = launchDayLoad(selectedDate, targetText, id)
    dayLoadJob = job
    return job
  }

  /**
   * Skips a month that is cached, loading or marked failed.
   */
  fun requestCalendar(month: String): Job {
    return requestCalendarInternal(month, forceRetry = false)
  }

  /**
   * Same as requestCalendar, except that a month marked failed is fetched again.
   */
  fun retryCalendar(month: String): Job {
    return requestCalendarInternal(month, forceRetry = true)
  }

  /**
   * Fetches one month's calendar into calendarByMonth. A future month gets an empty calendar
   * without a fetch. Otherwise, under the calendarLoadJobs lock, the month is skipped if cached or
   * loading (or failed, unless forced), queued if twelve months are already loading, or else
   * marked loading and fetched. Every path returns a Job, even when nothing is fetched.
   */
  private fun requestCalendarInternal(month: String, forceRetry: Boolean): Job {
    val targetMonth = month.trim()
    if (runCatching { YearMonth.parse(targetMonth) }.isFailure) {
      return scope.launch { PetDiaryRequestCalendarStep2() }
    }
    if (isPetDiaryFutureMonth(targetMonth)) {
      val futureCalendar = emptyPetDiaryCalendar(targetMonth)
      if (futureCalendar == null) {
        return scope.launch { PetDiaryEmptyCalendarStep() }
      }
      // Caches the empty future calendar unless that month is already cached, and displays it if
      // that month is selected.
      updateState { current ->
        if (targetMonth in current.calendarByMonth) {
          return@updateState current
        }
        current.copy(
          calendar = if (current.selectedMonth == targetMonth) futureCalendar else current.calendar,
          calendarByMonth = cachePetDiaryCalendar(current.calendarByMonth, futureCalendar),
          calendarLoadingMonths = current.calendarLoadingMonths - targetMonth,
          calendarFailedMonths = current.calendarFailedMonths - targetMonth,
        )
      }
      return scope.launch { PetDiaryRequestCalendarStep4() }
    }
    // The skip check and the loading mark happen in one critical section, so two concurrent
    // requests for the same month cannot both start a fetch.
    val requestState = synchronized(calendarLoadJobs) {
      val snapshot = _state.value
      if (
        targetMonth in snapshot.calendarByMonth ||
        targetMonth in snapshot.calendarLoadingMonths ||
        (!forceRetry && targetMonth in snapshot.calendarFailedMonths)
      ) {
        // The triple is (whether to fetch, calendar generation, month generation); the generations
        // are captured here so the result can be checked for staleness later.
        return@synchronized Triple(false, calendarGeneration.get(), calendarMonthGenerations[targetMonth] ?: 0L)
      }
      // Too many months in flight: queue the request, keeping only the most recent twelve.
      if (snapshot.calendarLoadingMonths.size >= 12) {
        // A forced retry flag stays set across repeated deferrals: a month deferred first with
        // forceRetry true and then with false keeps true.
        deferredCalendarRequests[targetMonth] = (deferredCalendarRequests[targetMonth] == true) || forceRetry
        // The queue is trimmed to twelve by dropping the first key; putting an existing month
        // again does not move it in a LinkedHashMap, so the order is by first deferral.
        while (deferredCalendarRequests.size > 12) {
          deferredCalendarRequests.remove(deferredCalendarRequests.keys.first())
        }
        return@synchronized Triple(false, calendarGeneration.get(), calendarMonthGenerations[targetMonth] ?: 0L)
      }
      // The fetch starts now, so any queued copy of this month is dropped.
      deferredCalendarRequests.remove(targetMonth)
      updateState { current ->
        current.copy(
          calendarLoadingMonths = current.calendarLoadingMonths + targetMonth,
          calendarFailedMonths = current.calendarFailedMonths - targetMonth,
          message = null,
        )
      }
      Triple(true, calendarGeneration.get(), calendarMonthGenerations[targetMonth] ?: 0L)
    }
    val (shouldRequest, generation, monthGeneration) = requestState
    if (!shouldRequest) {
      return scope.launch { PetDiaryRequestCalendarStep6() }
    }

    // Started lazily so that the job is stored in calendarLoadJobs and its completion handler is
    // attached before it can run or finish.
    val job = scope.launch(start = CoroutineStart.LAZY) {
        try {
          // The permit is held only around the fetch and is released in finally, even on failure
          // or cancellation.
          calendarRequestSemaphore.acquire()
          val calendar = try {
            repository.loadCalendar(targetMonth)
          } finally {
            calendarRequestSemaphore.release()
          }
          // If either generation was bumped (by cancelCalendarLoads or invalidateCalendarMonth),
          // the result is dropped without touching the loading or failed sets.
          updateState { current ->
            if (!isCurrentCalendarRequest(targetMonth, generation, monthGeneration)) {
              return@updateState current
            }
            current.copy(
              calendar = if (current.selectedMonth == targetMonth) calendar else current.calendar,
              calendarByMonth = cachePetDiaryCalendar(current.calendarByMonth, calendar),
              calendarLoadingMonths = current.calendarLoadingMonths - targetMonth,
              calendarFailedMonths = current.calendarFailedMonths - targetMonth,
            )
          }
        } catch (error: CancellationException) {
          throw error
        } catch (error: Throwable) {
          // The month is recorded as failed, so plain requestCalendar calls skip it until
          // retryCalendar is called.
          updateState { current ->
            if (!isCurrentCalendarRequest(targetMonth, generation, monthGeneration)) {
              return@updateState current
            }
            current.copy(
              calendarLoadingMonths = current.calendarLoadingMonths - targetMonth,
              calendarFailedMonths = rememberFailedCalendarMonth(current.calendarFailedMonths, targetMonth),
              message = error.releaseUiFailureMessage("这月的日记暂时打不开，请稍后再试。"),
            )
          }
        }
      }
    synchronized(calendarLoadJobs) {
      calendarLoadJobs[targetMonth] = job
    }
    // On any completion, the map entry is removed only if it is still this job, since a newer
    // request may have replaced it; then queued months get a chance to start.
    job.invokeOnCompletion {
      synchronized(calendarLoadJobs) {
        if (calendarLoadJobs[targetMonth] === job) {
          calendarLoadJobs.remove(targetMonth)
        }
      }
      drainDeferredCalendarRequests()
    }
    job.start()
    return job
  }

  /**
   * Starts deferred months in queue order while fewer than twelve months are loading; each
   * requestCalendarInternal call runs the full checks again and may defer the month again.
   */
  private fun drainDeferredCalendarRequests() {
    while (true) {
      val next = synchronized(calendarLoadJobs) {
        if (_state.value.calendarLoadingMonths.size >= 12) {
          return
        }
        val month = deferredCalendarRequests.entries.firstOrNull()?.let { entry ->
          deferredCalendarRequests.remove(entry.key)
          entry.key to entry.value
        } ?: return
        month
      }
      requestCalendarInternal(next.first, forceRetry = next.second)
    }
  }

  /**
   * Loads one day's diaries. The month's calendar comes from the cache, then from the displayed
   * calendar if it is that month, then from an empty calendar if the month is in the future, and
   * only as a last resort from the repository.
   */
  private fun launchDayLoad(date: String, month: String, requestId: Long): Job {
    return scope.launch {
      try {
        val calendar = _state.value.calendarByMonth[month]
          ?: _state.value.calendar?.takeIf { it.month == month }
          ?: if (isPetDiaryFutureMonth(month)) {
            // If no empty calendar can be built for a future month, the day load fails with an
            // error.
            emptyPetDiaryCalendar(month) ?: error("聆伴日记月份无效。")
          } else {
            repository.loadCalendar(month)
          }
        val diaries = if (isPetDiaryFutureDate(date)) {
          emptyList()
        } else {
          applyLocalReadState(repository.loadDay(date))
        }
        // Written only if no newer day request has started and the selected date and month still
        // match.
        updateState { current ->
          if (!isCurrentDayRequest(current, requestId, date, month)) {
            return@updateState current
          }
          current.copy(
            calendar = mergeDiaryUnreadState(applyLoadedReadState(calendar, diaries), date, diaries),
            calendarByMonth = current.calendarByMonth + (month to calendar),
            diaries = diaries,
            loadingDay = false,
            dayErrorMessage = null,
            selectedDate = date,
            selectedMonth = month,
            loadError = false,
          )
        }
      } catch (error: CancellationException) {
        throw error
      } catch (error: Throwable) {
        val message = error.releaseUiFailureMessage("这天的日记暂时打不开，请稍后再试。")
        updateState { current ->
          if (!isCurrentDayRequest(current, requestId, date, month)) {
            return@updateState current
          }
          current.copy(
            loadingDay = false,
            loadError = true,
            message = message,
          )
        }
      }
    }
  }

  /**
   * Checking the date and month as well rejects the result once another path has moved the
   * selection.
   */
  private fun isCurrentDayRequest(current: PetDiaryUiState, requestId: Long, date: String?, month: String?): Boolean {
    return requestId == dayRequestId.get() && current.selectedDate == date && current.selectedMonth == month
  }

  /**
   * Stale if all calendar loads were cancelled (global generation) or this month was invalidated
   * (month generation) since capture; a month never invalidated counts as 0.
   */
  private fun isCurrentCalendarRequest(month: String, generation: Long, monthGeneration: Long): Boolean {
    return generation == calendarGeneration.get() && (calendarMonthGenerations[month] ?: 0L) == monthGeneration
  }

  private fun isCurrentInitialDiaryRequest(
    loadId: Long,
    detailId: Long,
    expectedScope: String?,
  ): Boolean {
    return loadId == loadRequestId.get() &&
      detailId == detailRequestId.get() &&
      isCurrentReadReceiptScope(expectedScope)
  }

  /**
   * Stops all work and drops every late result by bumping all ids; also clears the loading flags,
   * failed months, messages and the selected diary.
   */
  fun cancelActiveLoads() {
    activeLoadJob?.cancel()
    dayLoadJob?.cancel()
    detailLoadJob?.cancel()
    deleteJob?.cancel()
    cancelCalendarLoads()
    feedbackJob?.cancel()
    activeLoadJob = null
    dayLoadJob = null
    detailLoadJob = null
    deleteJob = null
    feedbackJob = null
    loadRequestId.incrementAndGet()
    dayRequestId.incrementAndGet()
    detailRequestId.incrementAndGet()
    deleteRequestId.incrementAndGet()
    feedbackRequestId.incrementAndGet()
    updateState { current ->
      current.copy(
        initialLoading = false,
        loadingDay = false,
        detailLoading = false,
        deletingDiaryId = null,
        feedbackSubmitting = false,
        calendarLoadingMonths = emptySet(),
        calendarFailedMonths = emptySet(),
        selectedDiary = null,
        dayErrorMessage = null,
        message = null,
        noticeMessage = null,
      )
    }
  }

  /**
   * Same as cancelActiveLoads, except that selectedDiary is left as it is.
   */
  fun cancelActiveLoadsForInactiveSurface() {
    activeLoadJob?.cancel()
    dayLoadJob?.cancel()
    detailLoadJob?.cancel()
    deleteJob?.cancel()
    cancelCalendarLoads()
    feedbackJob?.cancel()
    activeLoadJob = null
    dayLoadJob = null
    detailLoadJob = null
    deleteJob = null
    feedbackJob = null
    loadRequestId.incrementAndGet()
    dayRequestId.incrementAndGet()
    detailRequestId.incrementAndGet()
    deleteRequestId.incrementAndGet()
    feedbackRequestId.incrementAndGet()
    updateState { current ->
      current.copy(
        initialLoading = false,
        loadingDay = false,
        detailLoading = false,
        deletingDiaryId = null,
        feedbackSubmitting = false,
        calendarLoadingMonths = emptySet(),
        calendarFailedMonths = emptySet(),
        dayErrorMessage = null,
        message = null,
        noticeMessage = null,
      )
    }
  }

  /**
   * Fetches one diary as the selection; a blank id launches an empty job. On success the diary is
   * marked read locally and a read receipt is queued, but only if this request is still current in
   * the same read scope.
   */
  fun openDiary(diaryId: String): Job {
    val targetDiaryId = diaryId.trim()
    if (targetDiaryId.isEmpty()) {
      return scope.launch { }
    }
    refreshLocalReadScope()
    detailLoadJob?.cancel()
    feedbackJob?.cancel()
    feedbackJob = null
    // New detail and feedback ids drop the results of an earlier open and of feedback on the
    // previous diary.
    val id = detailRequestId.incrementAndGet()
    feedbackRequestId.incrementAndGet()
    val readReceiptScope = repository.currentReadReceiptScope()
    updateState { current ->
      current.copy(detailLoading = true, feedbackSubmitting = false, message = null, noticeMessage = null)
    }
    val job = scope.launch {
      try {
        val diary = repository.getDiary(targetDiaryId)
        var shouldScheduleReadReceipt = false
        updateState { current ->
          if (!isCurrentDetailRequest(current, id, targetDiaryId, readReceiptScope)) {
            return@updateState current
          }
          // Set only when the result is applied, so a stale open sends no receipt.
          shouldScheduleReadReceipt = true
          current.copy(selectedDiary = diary, detailLoading = false)
        }
        if (
          shouldScheduleReadReceipt &&
          markDiaryReadLocally(diary.id, diary.diaryProductDate, readReceiptScope)
        ) {
          scheduleReadReceipt(diary, readReceiptScope)
        }
      } catch (error: CancellationException) {
        throw error
      } catch (error: Throwable) {
        updateState { current ->
          if (!isCurrentDetailRequest(current, id, targetDiaryId, readReceiptScope)) {
            return@updateState current
          }
          current.copy(
            detailLoading = false,
            loadError = true,
            message = error.releaseUiFailureMessage("这篇日记暂时打不开，请稍后再试。"),
          )
        }
      }
    }
    detailLoadJob = job
    return job
  }

  /**
   * Bumping the ids also stops an openDiary that is still finishing from selecting its diary
   * again.
   */
  fun closeDiary() {
    detailLoadJob?.cancel()
    feedbackJob?.cancel()
    detailLoadJob = null
    feedbackJob = null
    detailRequestId.incrementAndGet()
    feedbackRequestId.incrementAndGet()
    updateState { current ->
      current.copy(selectedDiary = null, detailLoading = false, feedbackSubmitting = false, noticeMessage = null)
    }
  }

  /**
   * Records the version only when shouldApplyPetDiaryCloseRequest accepts it, so the next call is
   * compared against the version accepted here.
   */
  fun consumeCloseRequest(closeRequestVersion: Int): Boolean {
    if (!shouldApplyPetDiaryCloseRequest(closeRequestVersion, lastHandledCloseRequestVersion)) {
      return false
    }
    lastHandledCloseRequestVersion = closeRequestVersion
    return true
  }

  /**
   * Deletes the selected diary for this user. With no selection, or with a delete already running,
   * it returns a job from one of the preset blocks and deletes nothing. After the server call it
   * cancels loads that began before the delete and refetches the day, plus the month's calendar if
   * it was cached or shown; if a refetch fails, the locally filtered data is used.
   */
  fun deleteSelectedDiary(): Job {
    val current = _state.value
    val diary = current.selectedDiary ?: return scope.launch(block = deleteSelectedDiaryLookupBlock)
    if (deleteJob?.isActive == true || current.deletingDiaryId != null) {
      return scope.launch(block = deleteSelectedDiaryBlock)
    }
    val deletedDate = diary.diaryProductDate
    val deletedMonth = deletedDate.take(7)
    val remainingDiaries = current.diaries.filterNot { it.id == diary.id }
    // The calendar is refetched after deletion only if this month was cached or displayed.
    val canUndoCalendar = deletedMonth in current.calendarByMonth || current.calendar?.month == deletedMonth
    // Captured now: a load still carrying one of these ids after the delete began earlier and
    // could show the deleted diary, so it is cancelled.
    val loadId = loadRequestId.get()
    val dayId = dayRequestId.get()
    val id = deleteRequestId.incrementAndGet()
    // Cancels any in-flight fetch for the month and makes its result stale; the cached copy is
    // removed in the update below.
    invalidateCalendarMonth(deletedMonth)
    feedbackJob?.cancel()
    feedbackJob = null
    feedbackRequestId.incrementAndGet()
    updateState { state ->
      state.copy(
        deletingDiaryId = diary.id,
        calendarByMonth = state.calendarByMonth - deletedMonth,
        calendarLoadingMonths = state.calendarLoadingMonths - deletedMonth,
        message = null,
        noticeMessage = null,
      )
    }
    val job = scope.launch {
      try {
        repository.deleteForMe(diary.id)
        // Runs even if this delete has been superseded, so no receipt for the deleted diary is
        // retried.
        discardReadReceiptForDiary(diary.id)
        if (id != deleteRequestId.get()) {
          return@launch
        }
        // The load is cancelled only if no newer load has started since the delete began; a newer
        // load keeps running.
        if (loadId == loadRequestId.get()) {
          activeLoadJob?.cancel()
          activeLoadJob = null
          loadRequestId.incrementAndGet()
        }
        if (dayId == dayRequestId.get()) {
          dayLoadJob?.cancel()
          dayLoadJob = null
          dayRequestId.incrementAndGet()
        }
        // Invalidated again in case a calendar request for this month started during the delete
        // call.
        invalidateCalendarMonth(deletedMonth)
        // Refresh failures fall back to the locally filtered list and cached calendar.
        val refreshedDiaries = try {
          applyLocalReadState(repository.loadDay(deletedDate)).filterNot { it.id == diary.id }
        } catch (error: CancellationException) {
          throw error
        } catch (error: Throwable) {
          null
        }
        val refreshedCalendar = if (canUndoCalendar) {
          try {
            repository.loadCalendar(deletedMonth)
          } catch (error: CancellationException) {
            throw error
          } catch (error: Throwable) {
            null
          }
        } else {
          null
        }
        // The displayed calendar for this month is adjusted by afterPetDiaryDeletion whatever day
        // is selected; the diary list is replaced only if the deleted diary's day is still
        // selected.
        updateState { state ->
          state.copy(
            calendar = if (refreshedCalendar != null && state.calendar?.month == deletedMonth) {
              refreshedCalendar
            } else {
              state.calendar
            }?.let { calendar ->
              if (calendar.month == deletedMonth) {
                calendar.afterPetDiaryDeletion(deletedDate, refreshedDiaries ?: remainingDiaries)
              } else {
                calendar
              }
            },
            calendarByMonth = if (refreshedCalendar != null) {
              state.calendarByMonth + (deletedMonth to refreshedCalendar)
            } else {
              state.calendarByMonth
            },
            diaries = if (state.selectedDate == deletedDate) {
              refreshedDiaries ?: remainingDiaries
            } else {
              state.diaries
            },
            calendarLoadingMonths = state.calendarLoadingMonths - deletedMonth,
            calendarFailedMonths = state.calendarFailedMonths - deletedMonth,
            selectedDiary = state.selectedDiary?.takeIf { it.id != diary.id },
            loadingDay = if (state.selectedDate == deletedDate) false else state.loadingDay,
            detailLoading = if (state.selectedDiary?.id == diary.id) false else state.detailLoading,
            dayErrorMessage = if (state.selectedDate == deletedDate) null else state.dayErrorMessage,
            deletingDiaryId = if (state.deletingDiaryId == diary.id) null else state.deletingDiaryId,
            noticeMessage = "日记已删除。",
          )
        }
      } catch (error: CancellationException) {
        throw error
      } catch (error: Throwable) {
        // A superseded delete reports nothing.
        if (id != deleteRequestId.get()) {
          return@launch
        }
        updateState { state ->
          if (state.deletingDiaryId != diary.id) {
            return@updateState state
          }
          state.copy(
            deletingDiaryId = null,
            message = error.releaseUiFailureMessage("删除失败，请稍后再试。"),
          )
        }
      }
    }
    deleteJob = job
    return job
  }

  fun sendLikeFeedback(): Job = sendFeedback { diaryId ->
    repository.like(diaryId)
  }

  /**
   * Targets are trimmed, blanks removed and duplicates dropped, so [" a", "a", ""] becomes ["a"].
   * If none are left, an error message is set and nothing is sent.
   */
  fun sendInaccurateFeedback(targetModules: List<String>): Job {
    val cleanTargets = targetModules
      .map { it.trim() }
      .filter { it.isNotEmpty() }
      .distinct()
    if (cleanTargets.isEmpty()) {
      updateState { current ->
        current.copy(feedbackSubmitting = false, message = "请选择至少一项。")
      }
      return scope.launch(block = sendInaccurateFeedbackBlock)
    }
    return sendFeedback { diaryId ->
      repository.inaccurate(diaryId, cleanTargets)
    }
  }

  /**
   * Runs one feedback call for the selected diary. Nothing is sent when no diary is selected, a
   * delete is running or feedback is already submitting. The outcome is shown only if no newer
   * feedback request has started and the same diary is still selected.
   */
  private fun sendFeedback(block: suspend (String) -> Unit): Job {
    val snapshot = _state.value
    val diary = snapshot.selectedDiary ?: return scope.launch(block = sendFeedbackDiaryBlock)
    if (snapshot.deletingDiaryId != null || snapshot.feedbackSubmitting) {
      return scope.launch { PetDiarySendFeedbackStep() }
    }
    feedbackJob?.cancel()
    val id = feedbackRequestId.incrementAndGet()
    updateState { current ->
      current.copy(feedbackSubmitting = true, message = null, noticeMessage = null)
    }
    val job = scope.launch {
      // runCatching also catches cancellation, so onFailure rethrows it to keep a cancellation
      // from being shown as a failure.
      runCatching { block(diary.id) }
        .onSuccess {
          updateState { current ->
            if (!isCurrentFeedbackRequest(current, id, diary.id)) {
              return@updateState current
            }
            current.copy(feedbackSubmitting = false, noticeMessage = "我记住这种感觉啦。")
          }
        }
        .onFailure { error ->
          if (error is CancellationException) {
            throw error
          }
          updateState { current ->
            if (!isCurrentFeedbackRequest(current, id, diary.id)) {
              return@updateState current
            }
            current.copy(
              feedbackSubmitting = false,
              message = error.releaseUiFailureMessage("反馈暂时提交失败，请稍后再试。"),
            )
          }
        }
    }
    feedbackJob = job
    return job
  }

  private fun isCurrentFeedbackRequest(current: PetDiaryUiState, requestId: Long, diaryId: String?): Boolean {
    return requestId == feedbackRequestId.get() && current.selectedDiary?.id == diaryId
  }

  /**
   * A user's choice of day or month cancels the initial load and any detail or feedback work, and
   * bumps their ids so late results cannot override the choice.
   */
  private fun cancelInitialLoadForUserSelection() {
    activeLoadJob?.cancel()
    activeLoadJob = null
    loadRequestId.incrementAndGet()
    detailLoadJob?.cancel()
    detailLoadJob = null
    detailRequestId.incrementAndGet()
    feedbackJob?.cancel()
    feedbackJob = null
    feedbackRequestId.incrementAndGet()
  }

  /**
   * Starts a restore unless one is already running. The job is lazy so its handle and the scope
   * seen at start are recorded before it can complete; when it finishes, it is started again if
   * the local read scope changed meanwhile.
   */
  private fun requestReadReceiptRestore() {
    val (job, requestedScope) = synchronized(readReceiptRestoreLock) {
      if (readReceiptRestoreJob?.isActive == true) {
        return
      }
      val scopeAtStart = if (localReadStateScopeInitialized) localReadStateScope else null
      val restoreJob = scope.launch(start = CoroutineStart.LAZY) {
        restorePendingReadReceipts()
      }
      readReceiptRestoreJob = restoreJob
      restoreJob to scopeAtStart
    }
    job.invokeOnCompletion {
      // Restart when the read scope changed while this restore was running.
      val shouldRestart = synchronized(readReceiptRestoreLock) {
        // Only the job that is still current clears the handle and decides whether to restart.
        if (readReceiptRestoreJob === job) {
          readReceiptRestoreJob = null
          localReadStateScopeInitialized && localReadStateScope != requestedScope
        } else {
          false
        }
      }
      if (shouldRestart) {
        requestReadReceiptRestore()
      }
    }
    job.start()
  }

  /**
   * Replaces the local read set with the repository's pending receipts for the current scope and
   * starts their syncs again. It returns without changes if the scope cannot be read, differs from
   * the local scope, was already restored, or changes while the receipts are fetched. A null scope
   * is marked restored without a fetch.
   */
  private suspend fun restorePendingReadReceipts() {
    val startingScope = try {
      repository.currentReadReceiptScope()
    } catch (error: Throwable) {
      return
    }
    val alreadyRestored = synchronized(readReceiptRestoreLock) {
      if (!localReadStateScopeInitialized || localReadStateScope != startingScope) {
        return
      }
      readReceiptRestoreCompleted && restoredReadReceiptScope == startingScope
    }
    if (alreadyRestored) {
      return
    }
    if (startingScope == null) {
      synchronized(readReceiptRestoreLock) {
        if (!localReadStateScopeInitialized || localReadStateScope != startingScope) {
          return
        }
        restoredReadReceiptScope = null
        readReceiptRestoreCompleted = true
      }
      return
    }
    // A failed fetch leaves the restore marked incomplete, so the next requestReadReceiptRestore
    // tries again.
    val receipts = runCatching { repository.pendingReadReceipts() }.getOrNull() ?: return
    // The scope is read again under the lock, so receipts fetched for one scope are never applied
    // after a switch to another.
    synchronized(readReceiptRestoreLock) {
      val currentScope = runCatching { repository.currentReadReceiptScope() }.getOrNull()
      if (currentScope != startingScope || !localReadStateScopeInitialized || localReadStateScope != startingScope) {
        return
      }
      synchronized(locallyReadDiaryIds) {
        // After the clear and add, the local read set holds exactly the restored receipts' diary
        // ids.
        locallyReadDiaryIds.clear()
        locallyReadDiaryIds.addAll(receipts.map(PetDiaryReadReceipt::diaryId))
      }
      restoredReadReceiptScope = startingScope
      readReceiptRestoreCompleted = true
    }
    updateState { current ->
      applyRestoredReadState(current)
    }
    // Started after the state update; scheduleReadReceiptSync skips any receipt whose key already
    // has a running sync.
    receipts.forEach(::scheduleReadReceiptSync)
  }

  /**
   * Called when the read scope changes: drops the local read marks and cancels every sync job,
   * collecting the jobs under the lock and cancelling them after it is released.
   */
  private fun clearLocalReadStateAndReceiptSyncJobs() {
    synchronized(locallyReadDiaryIds) {
      locallyReadDiaryIds.clear()
    }
    synchronized(readReceiptSyncKeys) {
      val jobs = readReceiptSyncJobs.values.toList()
      readReceiptSyncJobs.clear()
      readReceiptSyncKeys.clear()
      jobs
    }.forEach(Job::cancel)
  }

  /**
   * The repository may return null instead of a receipt, in which case no sync is started.
   */
  private fun scheduleReadReceipt(diary: PetDiaryUi, expectedScope: String? = null) {
    val receipt = repository.enqueueReadReceipt(diary.id, expectedScope) ?: return
    scheduleReadReceiptSync(receipt)
  }

  private fun scheduleInitialReadReceipt(diary: PetDiaryUi, expectedScope: String? = null) {
    scheduleReadReceipt(diary, expectedScope)
  }

  /**
   * One sync loop per receipt key: it stops on SENT or DROPPED and, on RETRY, waits and tries
   * again. Four RETRY results wait 1 s, 5 s, 30 s and 300 s, and every later retry waits 300 s.
   */
  private fun scheduleReadReceiptSync(receipt: PetDiaryReadReceipt) {
    // Lazy so that a duplicate can be cancelled before it runs; the key is claimed in the
    // synchronized block below.
    val job = scope.launch(start = CoroutineStart.LAZY) {
      try {
        var retryIndex = 0
        while (true) {
          when (repository.syncReadReceipt(receipt)) {
            PetDiaryReadReceiptSyncResult.SENT,
            PetDiaryReadReceiptSyncResult.DROPPED,
            -> return@launch
            PetDiaryReadReceiptSyncResult.RETRY -> {
              delay(PET_DIARY_READ_RECEIPT_RETRY_DELAYS_MS[retryIndex])
              retryIndex = (retryIndex + 1).coerceAtMost(PET_DIARY_READ_RECEIPT_RETRY_DELAYS_MS.lastIndex)
            }
          }
        }
      } finally {
        // Frees the key on success, drop, failure or cancellation, so the receipt can be scheduled
        // again.
        synchronized(readReceiptSyncKeys) {
          readReceiptSyncKeys.remove(receipt.key)
          readReceiptSyncJobs.remove(receipt.key)
        }
      }
    }
    synchronized(readReceiptSyncKeys) {
      // add returns false if the key already has a live loop; the new job is then cancelled before
      // it starts.
      if (readReceiptSyncKeys.add(receipt.key)) {
        readReceiptSyncJobs[receipt.key] = job
        job.start()
      } else {
        job.cancel()
      }
    }
  }

  /**
   * Cancels the sync jobs of every pending receipt that PendingReadReceiptKeyFilter matches for
   * this diary, then asks the repository to discard the diary's pending receipt.
   */
  private fun discardReadReceiptForDiary(diaryId: String) {
    val targetDiaryId = diaryId.trim()
    if (targetDiaryId.isEmpty()) {
      return
    }
    val discardedKeys = repository.pendingReadReceipts()
      .asSequence()
      .filter(PendingReadReceiptKeyFilter(targetDiaryId))
      .mapTo(linkedSetOf(), PetDiaryReadReceipt::key)
    val jobs = synchronized(readReceiptSyncKeys) {
      discardedKeys.mapNotNull { key ->
        readReceiptSyncKeys.remove(key)
        readReceiptSyncJobs.remove(key)
      }
    }
    jobs.forEach(Job::cancel)
    repository.discardPendingReadReceipt(targetDiaryId)
  }

  /**
   * Marks one diary read in the UI and in the local read set; returns false and changes nothing if
   * the read scope no longer matches expectedScope. The diary's month is invalidated and its
   * cached calendar dropped, so requestCalendar fetches it again.
   */
  private fun markDiaryReadLocally(
    diaryId: String,
    diaryDate: String? = null,
    expectedScope: String? = null,
  ): Boolean {
    refreshLocalReadScope()
    if (!isCurrentReadReceiptScope(expectedScope)) {
      return false
    }
    // The date falls back to the selected diary, then to the day list; a missing or unparsable
    // date skips the calendar invalidation.
    val markedDiaryDate = diaryDate
      ?: _state.value.selectedDiary?.takeIf { it.id == diaryId }?.diaryProductDate
      ?: _state.value.diaries.firstOrNull { it.id == diaryId }?.diaryProductDate
    val month = markedDiaryDate
      ?.takeIf { runCatching { LocalDate.parse(it) }.isSuccess }
      ?.take(7)
    month?.let(::invalidateCalendarMonth)
    // Added only after the scope check, so a mark never lands in another scope's set.
    locallyReadDiaryIds += diaryId
    updateState { state ->
      state.copy(
        calendarByMonth = if (month != null) state.calendarByMonth - month else state.calendarByMonth,
        calendarLoadingMonths = if (month != null) state.calendarLoadingMonths - month else state.calendarLoadingMonths,
        diaries = state.diaries.map { diary ->
          if (diary.id == diaryId) diary.copy(hasUnread = false) else diary
        },
        selectedDiary = state.selectedDiary?.let { selected ->
          if (selected.id == diaryId) selected.copy(hasUnread = false) else selected
        },
      )
    }
    return true
  }

  /**
   * Local marks apply only while the local read set belongs to the repository's current scope.
   */
  private fun applyLocalReadState(diaries: List<PetDiaryUi>): List<PetDiaryUi> {
    if (!isLocalReadStateCurrent()) {
      return diaries
    }
    return diaries.map { diary ->
      if (diary.id in locallyReadDiaryIds) diary.copy(hasUnread = false) else diary
    }
  }

  /**
   * If the repository's scope differs from the recorded one, or none has been recorded yet, the
   * new scope is adopted, the restore status is reset and the local read state and sync jobs are
   * dropped; a restore is then requested in every case. A scope lookup that throws counts as null.
   */
  private fun refreshLocalReadScope() {
    val currentScope = runCatching { repository.currentReadReceiptScope() }.getOrNull()
    synchronized(readReceiptRestoreLock) {
      if (!localReadStateScopeInitialized || localReadStateScope != currentScope) {
        localReadStateScope = currentScope
        localReadStateScopeInitialized = true
        restoredReadReceiptScope = null
        readReceiptRestoreCompleted = false
        clearLocalReadStateAndReceiptSyncJobs()
      }
    }
    requestReadReceiptRestore()
  }

  private fun isLocalReadStateCurrent(): Boolean {
    val currentScope = runCatching { repository.currentReadReceiptScope() }.getOrNull()
    return synchronized(readReceiptRestoreLock) {
      localReadStateScopeInitialized && localReadStateScope == currentScope
    }
  }

  /**
   * A lookup that throws counts as null, so it matches an expected null.
   */
  private fun isCurrentReadReceiptScope(expectedScope: String?): Boolean {
    return runCatching { repository.currentReadReceiptScope() }.getOrNull() == expectedScope
  }

  /**
   * Applies the restored local read set to the diary list, the selected diary and every cached
   * calendar, including the displayed one.
   */
  private fun applyRestoredReadState(current: PetDiaryUiState): PetDiaryUiState {
    if (!isLocalReadStateCurrent()) {
      return current
    }
    val diaries = applyLocalReadState(current.diaries)
    return current.copy(
      calendar = current.calendar?.let { calendar -> applyLoadedReadState(calendar, diaries) },
      calendarByMonth = current.calendarByMonth.mapValues { (_, calendar) ->
        applyLoadedReadState(calendar, diaries)
      },
      diaries = diaries,
      selectedDiary = current.selectedDiary?.let { selected ->
        if (selected.id in locallyReadDiaryIds) selected.copy(hasUnread = false) else selected
      },
    )
  }

  /**
   * For each date with loaded diaries, its day cell is unread exactly when any of those diaries is
   * unread; dates without loaded diaries keep their flag. Two loaded diaries on one date with
   * hasUnread false and true make that cell true.
   */
  private fun applyLoadedReadState(
    calendar: PetDiaryCalendarUi,
    loadedDiaries: List<PetDiaryUi>,
  ): PetDiaryCalendarUi {
    val loadedUnreadByDate = loadedDiaries
      .groupBy(PetDiaryUi::diaryProductDate)
      .mapValues { (_, diaries) -> diaries.any(PetDiaryUi::hasUnread) }
    if (loadedUnreadByDate.isEmpty()) {
      return calendar
    }
    return calendar.copy(
      days = calendar.days.map { day ->
        val loadedUnread = loadedUnreadByDate[day.diaryProductDate]
        if (loadedUnread != null) day.copy(hasUnread = loadedUnread) else day
      },
    )
  }

  /**
   * Sets the selected date's cell from the list alone, so an empty list for that date clears its
   * unread flag, unlike applyLoadedReadState.
   */
  private fun mergeDiaryUnreadState(
    calendar: PetDiaryCalendarUi,
    selectedDate: String,
    selectedDiaries: List<PetDiaryUi>,
  ): PetDiaryCalendarUi {
    val hasUnread = selectedDiaries.any { it.diaryProductDate == selectedDate && it.hasUnread }
    return calendar.copy(
      days = calendar.days.map { day ->
        if (day.diaryProductDate == selectedDate) day.copy(hasUnread = hasUnread) else day
      },
    )
  }

  /**
   * Moves the month to the newest position and keeps at most 24 entries, dropping the oldest:
   * failed {A, B} plus A gives {B, A}.
   */
  private fun rememberFailedCalendarMonth(failedMonths: Set<String>, month: String): Set<String> {
    return LinkedHashSet<String>(failedMonths.size + 1).also { next ->
      next += failedMonths
      next -= month
      next += month
      while (next.size > 24) {
        next -= next.first()
      }
    }
  }

  /**
   * A result is accepted while detail is loading, or when its diary is the selected one; a change
   * of read scope rejects it.
   */
  private fun isCurrentDetailRequest(
    current: PetDiaryUiState,
    requestId: Long,
    diaryId: String?,
    expectedScope: String?,
  ): Boolean {
    return requestId == detailRequestId.get() &&
      (current.detailLoading || current.selectedDiary?.id == diaryId) &&
      isCurrentReadReceiptScope(expectedScope)
  }

  fun consumeNotice() {
    updateState { current ->
      current.copy(message = null, noticeMessage = null)
    }
  }

  /**
   * Each job is cancelled before the scope itself; cancelCalendarLoads also bumps the generation
   * and clears the deferred queue.
   */
  override fun onCleared() {
    activeLoadJob?.cancel()
    dayLoadJob?.cancel()
    detailLoadJob?.cancel()
    deleteJob?.cancel()
    cancelCalendarLoads()
    feedbackJob?.cancel()
    scope.cancel()
    super.onCleared()
  }

  /**
   * The generation is bumped first, so results of the jobs cancelled below are stale even if they
   * complete before the cancellation takes effect.
   */
  private fun cancelCalendarLoads() {
    calendarGeneration.incrementAndGet()
    synchronized(calendarLoadJobs) {
      deferredCalendarRequests.clear()
      calendarLoadJobs.values.toList().also { calendarLoadJobs.clear() }
    }.forEach(Job::cancel)
  }

  /**
   * Bumps the month's generation, removes the month from the deferred queue and cancels its
   * running fetch; a fetch started at month generation 2 is ignored once this makes it 3.
   */
  private fun invalidateCalendarMonth(month: String) {
    val job = synchronized(calendarLoadJobs) {
      calendarMonthGenerations[month] = (calendarMonthGenerations[month] ?: 0L) + 1L
      deferredCalendarRequests.remove(month)
      calendarLoadJobs[month]
    }
    job?.cancel()
  }

  companion object {
    fun factory(context: Context): ViewModelProvider.Factory = PetDiaryViewModel.factory(PetDiaryRepository.fromContext(context))

    fun factory(repository: PetDiaryRepository): ViewModelProvider.Factory {
      return PetDiaryViewModelFactory(repository)
    }
  }
}
