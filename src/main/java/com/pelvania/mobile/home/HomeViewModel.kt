/*
 * Loads the home screen state in two passes: readMirror first fills the UI from the stored
 * snapshot while busy stays true, then refresh replaces it and clears busy. load keeps one active
 * job and hands the running job back to repeat callers. cancelActiveLoads stops that job and
 * clears busy, and onCleared cancels the whole scope. stateFromSnapshot maps each snapshot into
 * HomeUiState and picks the hero title and summary from binding, presence and online status. The
 * companion factories build the model from a Context or from a given repository.
 */
package com.pelvania.mobile.home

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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HomeViewModel(
    private val repository: HomeRepository,
    private val dispatcher: CoroutineDispatcher = defaultMobileViewModelDispatcher(),
) : ViewModel() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; the scope is separate from
     * viewModelScope, so onCleared must cancel it itself.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state.asStateFlow()
    private var activeLoadJob: Job? = null

    fun load(): Job {
        // While a load is still running, the same Job is returned, so repeated calls never start a
        // second refresh.
        val current = activeLoadJob?.takeIf { it.isActive }
        if (current != null) {
            return current
        }
        // Busy is set and the old error cleared before launching, so the UI shows loading at once
        // even if the dispatcher delays the coroutine.
        _state.value = _state.value.copy(busy = true, errorMessage = null)
        val job = scope.launch {
            try {
                // The mirror is shown first with busy still true; the refresh result then
                // overwrites it with busy false and no error.
                _state.value = stateFromSnapshot(repository.readMirror(), busy = true)
                _state.value = stateFromSnapshot(repository.refresh())
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                _state.value = _state.value.copy(
                    busy = false,
                    errorMessage = releaseUiFailureMessage(cause, "首页暂时刷新失败，请稍后再试。"),
                )
            }
        }
        activeLoadJob = job
        job.invokeOnCompletion {
            // The identity check stops an older job that finishes late from clearing the reference
            // to a newer job.
            if (activeLoadJob === job) {
                activeLoadJob = null
            }
        }
        return job
    }

    fun cancelActiveLoads() {
        activeLoadJob?.cancel()
        activeLoadJob = null
        // Busy is cleared here because a cancelled job does not reach the error branch that would
        // reset it.
        _state.value = _state.value.copy(busy = false)
    }

    override fun onCleared() {
        scope.cancel()
        super.onCleared()
    }

    private fun stateFromSnapshot(snapshot: HomeMirrorSnapshot, busy: Boolean = false): HomeUiState {
        return HomeUiState(
            heroTitle = deriveHeroTitle(snapshot),
            heroSummary = deriveHeroSummary(snapshot),
            relationshipBound = snapshot.relationshipBound,
            activeSpaceId = snapshot.binding.activeSpaceId,
            activeSpaceType = snapshot.binding.activeSpaceType,
            presence = snapshot.presence,
            availability = snapshot.availability,
            expressionLayer = snapshot.expressionLayer,
            homepageEligible = snapshot.homepageEligible,
            snapshotAt = snapshot.snapshotAt,
            busy = busy,
            errorMessage = null,
            pelvaniaCredit = snapshot.pelvaniaCredit,
            smartPrivateChatCreditState = snapshot.pelvaniaCredit?.deriveFeatureState(
                HomePelvaniaCreditFeature.SMART_PRIVATE_CHAT,
            ),
            relationshipMemoryCreditState = snapshot.pelvaniaCredit?.deriveFeatureState(
                HomePelvaniaCreditFeature.RELATIONSHIP_MEMORY,
            ),
        )
    }

    /**
     * Example: bound, totalOnline and presence "present" gives the first bound title; bound but
     * not totally online falls to the quiet title.
     */
    private fun deriveHeroTitle(snapshot: HomeMirrorSnapshot): String {
        return when {
            !snapshot.relationshipBound -> "今天和聆伴在这里"
            snapshot.availability.totalOnline && snapshot.presence == "present" -> "你们都在这里"
            snapshot.availability.totalOnline -> "首页有点热闹"
            else -> "首页安静中"
        }
    }

    private fun deriveHeroSummary(snapshot: HomeMirrorSnapshot): String {
        return when {
            !snapshot.relationshipBound -> "同拍和聊天可以从这里继续；回忆册里可以进入聆伴契约。"
            snapshot.presence == "present" -> "当前共享空间在线，你们的动态会先显示在这里。"
            snapshot.availability.totalOnline -> "连接已经恢复，新的共享动态会继续同步。"
            else -> "等下一次共享更新来到这里。"
        }
    }

    companion object {
        fun factory(context: Context): ViewModelProvider.Factory {
            return factory(HomeRepository.fromContext(context))
        }

        fun factory(repository: HomeRepository): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // Accepts HomeViewModel or any supertype of it; any other class is rejected.
                    if (!modelClass.isAssignableFrom(HomeViewModel::class.java)) {
                        throw IllegalArgumentException("Unsupported ViewModel class: ${modelClass.name}")
                    }
                    return HomeViewModel(repository = repository) as T
                }
            }
        }
    }
}
