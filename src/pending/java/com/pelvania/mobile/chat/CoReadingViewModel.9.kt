package com.pelvania.mobile.chat

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.NativeCoReadingSession
import com.pelvania.mobile.session.SessionMirrorStore
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class CoReadingViewModel(
    private val repository: CoReadingRepository,
    private val recorder: CoReadingAudioRecorder,
    private val draftStore: CoReadingDraftStore = NoopCoReadingDraftStore,
) : ViewModel() {
    private val scope: CoroutineScope = viewModelScope
    private val coReadingMutationMutex = Mutex()

    // Runs at most one co-reading mutation at a time; a call made while one is running is dropped.
    private fun launchLockedCoReadingMutation(block: suspend () -> Unit): Job {
        // An already-finished Job is returned instead of null, so callers can join or cancel
        // either way.
        if (!coReadingMutationMutex.tryLock()) return completedJob()
        // UNDISPATCHED makes the body start before the caller returns, so the try/finally is
        // always entered and the lock is released even if the scope is cancelled right away.
        return scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                block()
            } finally {
                coReadingMutationMutex.unlock()
            }
        }
    }

    private fun completedJob(): Job = Job().apply { complete() }

    /**
     * The repository's account wins; the session initiator is used only when it is non-blank after
     * trimming, and null means neither is known.
     */
    private fun localDraftAccountId(session: NativeCoReadingSession): String? =
        repository.currentAccountId
            ?: session.initiatorAccountId.trim().takeIf { it.isNotEmpty() }

    private fun localDraftSpaceId(session: NativeCoReadingSession): String? =
        repository.currentSpaceId
            ?: session.spaceId.trim().takeIf { it.isNotEmpty() }

    // A 409 whose message, code or raw body says the session is already completed.
    private fun Throwable.isAlreadyCompletedCoReadingConflict(): Boolean {
        val apiError = this as? NativeAuthApiException ?: return false
        if (apiError.statusCode != 409) return false
        // Locale.ROOT keeps lowercasing independent of the device locale; blank fields are
        // skipped.
        val candidates = buildList {
            apiError.message?.trim()?.takeIf { it.isNotEmpty() }?.lowercase(Locale.ROOT)?.let { add(it) }
            apiError.code?.trim()?.takeIf { it.isNotEmpty() }?.lowercase(Locale.ROOT)?.let { add(it) }
            apiError.rawJson.trim().takeIf { it.isNotEmpty() }?.lowercase(Locale.ROOT)?.let { add(it) }
        }
        // The second phrase contains the first, so "already completed" alone decides the match.
        return candidates.any { candidate ->
            candidate.contains("already completed") ||
                candidate.contains("co-reading session is already completed")
        }
    }

    companion object {
        fun factory(context: Context): ViewModelProvider.Factory {
            val app = context.applicationContext
            // The session is read once, when the factory is built.
            val sessionSnapshot = NativeAuthSessionStore(SessionMirrorStore.fromContext(app)).read()
            return factory(
                repository = CoReadingRepository.fromContext(app, sessionSnapshot),
                recorder = AndroidCoReadingAudioRecorder(app),
                draftStore = FileCoReadingDraftStore.fromContext(app),
            )
        }

        fun factory(
            repository: CoReadingRepository,
            recorder: CoReadingAudioRecorder,
            draftStore: CoReadingDraftStore = NoopCoReadingDraftStore,
        ): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // Whatever modelClass is asked for, a CoReadingViewModel is returned.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    CoReadingViewModel(repository, recorder, draftStore) as T
            }
    }
}
