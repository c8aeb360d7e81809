package com.pelvania.mobile.records

import androidx.lifecycle.ViewModel
import com.pelvania.mobile.releaseUiFailureMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LifeScreenViewModel : ViewModel() {
  private val voiceRecorder = LifeScreenVoiceRecorder(appContext)
  private val localUploadOutbox = appContext?.let(::LocalUploadOutbox)
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

  private val _state = MutableStateFlow<LifeScreenRouteState>(LifeScreenRouteState.Loading)
  private var latestLifeScreenToday: LifeScreenToday? = null
  private var lifeScreenVoiceDraft: LifeScreenVoiceDraft? = null
  private var uploadedLifeScreenVoiceDraft: LifeScreenVoiceDraft? = null
  private var lifeScreenVoiceUploadJob: Job? = null
  private var lifeScreenVoiceUploadTaskId: String? = null

  fun retryLifeScreenVoicePostcard(taskId: String): Job {
    // An upload still running is handed back instead of starting a second one for the same
    // postcard.
    lifeScreenVoiceUploadJob?.takeIf { job -> !job.isCompleted && !job.isCancelled }?.let { job -> return job }
    val outbox = localUploadOutbox ?: return completedJob()
    val task = outbox.readByTaskId(taskId) ?: return completedJob()
    if (task.surface != LocalUploadSurface.LIFE_SCREEN_VOICE || !task.isRetryable) return completedJob()
    val expectedScope = currentLifeScreenRequestScopeOrNull() ?: return missingLifeScreenScopeJob()
    if (!isLifeScreenUploadTaskInCurrentScope(task)) {
      return completedJob()
    }
    if (hasOwnUploadedLifeScreenVoice()) {
      _state.value = _state.value.copy(
        surface = LifeScreenRouteSurface.LIFE_SCREEN,
        lifeScreen = rebuildLifeScreenUi(message = "今天的声音明信片已上传，不能重复上传。"),
      )
      return completedJob()
    }
    // Only today's editable capsule can take the upload, and the task's target date must match it.
    if (!isCurrentLifeScreenEditable() || task.targetDate != latestLifeScreenToday?.capsuleDate) {
      _state.value = _state.value.copy(
        surface = LifeScreenRouteSurface.LIFE_SCREEN,
        lifeScreen = rebuildLifeScreenUi(message = "历史瞬间不能修改。"),
      )
      return completedJob()
    }
    val bytes = readLocalUploadBytes(task)
    // A task whose cached audio is gone is marked terminal with LOCAL_FILE_MISSING rather than
    // left queued.
    if (bytes == null) {
      outbox.updateState(
        taskId = task.taskId,
        state = LocalUploadTaskState.FAILED_TERMINAL,
        now = System.currentTimeMillis(),
        errorKind = LocalUploadFailureKind.LOCAL_FILE_MISSING,
        errorMessage = "本地缓存文件不存在。",
      )
      _state.value = _state.value.copy(
        surface = LifeScreenRouteSurface.LIFE_SCREEN,
        lifeScreen = rebuildLifeScreenUi(message = "这段声音明信片的本地缓存已经不存在。"),
      )
      return completedJob()
    }
    // The draft carries the idempotency key of the task now marked uploading.
    val draftTask = markLocalUploadTaskUploading(task)
    // A blank mime type falls back to "audio/mp4", and a missing duration becomes 0.
    val draft = LifeScreenVoiceDraft(
      mimeType = task.mimeType?.trim()?.takeIf(String::isNotEmpty) ?: "audio/mp4",
      bytes = bytes,
      durationMs = durationMsFromPayload(task) ?: 0,
      sourcePath = task.localFilePath.orEmpty(),
      idempotencyKey = draftTask.idempotencyKey,
      targetDate = task.targetDate,
    )
    lifeScreenVoiceDraft = draft
    lifeScreenVoiceUploadTaskId = draftTask.taskId
    _state.value = _state.value.copy(
      surface = LifeScreenRouteSurface.LIFE_SCREEN,
      lifeScreen = rebuildLifeScreenUi(refreshing = true, message = null),
    )
    // The job is launched lazily, so its body does not run until the job is started.
    return rememberLifeScreenVoiceUploadJob(launchLifeScreenVoiceUpload(draft, draftTask, expectedScope))
  }

  private fun launchLifeScreenVoiceUpload(
    draft: LifeScreenVoiceDraft,
    localUploadTask: LocalUploadTask?,
    expectedScope: LifeCapsuleRequestScope,
  ): Job {
    return trackLifeScreenOperation(
      scope.launch(start = CoroutineStart.LAZY) {
        // Set once the server has accepted the postcard.
        var postcard: LifeScreenVoicePostcard? = null
        try {
          val createdPostcard = repository.createLifeScreenVoicePostcard(
            draft = draft,
            requestScope = expectedScope,
          )
          // Once set, later failures count as refresh failures, and the outbox task is not marked
          // failed.
          postcard = createdPostcard
          markLocalUploadTaskSynced(localUploadTask)
          lifeScreenVoiceUploadTaskId = null
          latestLifeScreenToday = latestLifeScreenToday?.let { today ->
            mergeVoicePostcardIntoToday(today, createdPostcard)
          }
          deleteLocalVoiceDraft(uploadedLifeScreenVoiceDraft)
          deleteLocalVoiceDraft(draft)
          uploadedLifeScreenVoiceDraft = null
          lifeScreenVoiceDraft = null
          // The refresh may replace latestLifeScreenToday, so the postcard is merged again
          // afterwards when the trimmed date and space match.
          refreshCurrentLifeScreenSnapshotFromServer(
            showError = false,
            requestScope = expectedScope,
          )
          if (createdPostcard.capsuleDate.trim() == latestLifeScreenToday?.capsuleDate?.trim() &&
            createdPostcard.spaceId.trim() == latestLifeScreenToday?.spaceId?.trim()
          ) {
            latestLifeScreenToday = latestLifeScreenToday?.let { today ->
              mergeVoicePostcardIntoToday(today, createdPostcard)
            }
          }
          _state.value = _state.value.copy(
            surface = LifeScreenRouteSurface.LIFE_SCREEN,
            lifeScreen = rebuildLifeScreenUi(),
          )
        } catch (error: CancellationException) {
          // Cancellation before the server accepted the postcard puts the task back to QUEUED so
          // it can be retried.
          if (postcard == null) {
            if (localUploadTask != null) {
              runCatching {
                localUploadOutbox?.updateState(
                  localUploadTask.taskId,
                  LocalUploadTaskState.QUEUED,
                  System.currentTimeMillis(),
                  null,
                  null,
                  null,
                )
              }
            } else {
              // 没有本地上传任务时保留内存草稿，取消不删除录音。
              lifeScreenVoiceDraft = draft
            }
          }
          // Rethrown so cancellation still propagates.
          throw error
        } catch (error: Exception) {
          if (postcard == null) {
            markLocalUploadTaskFailed(localUploadTask, error)
          }
          _state.value = _state.value.copy(
            surface = LifeScreenRouteSurface.LIFE_SCREEN,
            lifeScreen = rebuildLifeScreenUi(
              false,
              false,
              if (postcard != null) {
                "声音明信片已上传，最新瞬间刷新暂时失败。"
              } else {
                releaseUiFailureMessage(error, "暂时无法上传声音明信片，请稍后再试。")
              },
            ),
          )
        }
      },
    )
  }

  private fun rememberLifeScreenVoiceUploadJob(uploadJob: Job): Job {
    lifeScreenVoiceUploadJob = uploadJob
    uploadJob.invokeOnCompletion {
      // Identity check: a finished older job must not clear the reference to a newer one.
      if (lifeScreenVoiceUploadJob === uploadJob) {
        lifeScreenVoiceUploadJob = null
      }
    }
    return uploadJob
  }

  fun showLifeScreenError(message: String) {
    val trimmed = message.trim()
    // Blank or whitespace-only messages are ignored.
    if (trimmed.isEmpty()) return
    _state.value = _state.value.copy(
      surface = LifeScreenRouteSurface.LIFE_SCREEN,
      lifeScreen = rebuildLifeScreenUi(refreshing = false, message = trimmed),
    )
  }

  override fun onCleared() {
    // NonCancellable detaches this job from the scope's job, so the cancel below does not stop the
    // recorder cleanup.
    scope.launch(NonCancellable + Dispatchers.IO) {
      runCatching { voiceRecorder.cancel() }
    }
    scope.cancel()
    super.onCleared()
  }
}
