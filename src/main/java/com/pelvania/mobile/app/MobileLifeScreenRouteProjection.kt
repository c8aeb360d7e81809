/*
 * Mirrors a caller-supplied route-state flow into this class's own state and lifeSignals flows,
 * passing through only states that match the current projection context. attach subscribes to a
 * source and tags its collector with a generation number. updateContext swaps the filter and
 * re-checks the source's current value. clear and dispose reset both outputs to defaults. The
 * source, context and published values are read and written under one lock, and the generation
 * check drops emissions from a source that has been replaced or disposed.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.records.LifeFeatureSignals
import com.pelvania.mobile.records.LifeScreenRouteState
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MobileLifeScreenRouteProjection {
    private val _state = MutableStateFlow(LifeScreenRouteState())
    val state: StateFlow<LifeScreenRouteState> = _state.asStateFlow()

    private val _lifeSignals = MutableStateFlow(LifeFeatureSignals())
    val lifeSignals: StateFlow<LifeFeatureSignals> = _lifeSignals.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val lock = Any()
    /**
     * Incremented on every new attach and on dispose. Each collector keeps the value it got at
     * launch, so it stops publishing once the counter moves past it.
     */
    private val attachmentGeneration = AtomicLong(0L)
    private var sourceState: StateFlow<LifeScreenRouteState>? = null
    private var sourceJob: Job? = null
    /**
     * While null, accepts returns true for every state, so nothing is filtered out.
     */
    private var context: LifeScreenProjectionContext? = null

    fun attach(source: StateFlow<LifeScreenRouteState>) {
        val generation: Long
        synchronized(lock) {
            // Re-attaching the same flow instance while its collector is live does nothing:
            // collection is not restarted and nothing is republished.
            if (sourceState === source && sourceJob?.isActive == true) return
            sourceJob?.cancel()
            sourceState = source
            generation = attachmentGeneration.incrementAndGet()
            // Publishes the current value at once rather than waiting for the collector's first
            // emission. The collector then sees the same value again, but an equal value written
            // to a MutableStateFlow is not re-emitted.
            if (accepts(source.value)) {
                publish(source.value)
            } else {
                clearState()
            }
        }
        // The collector runs on Dispatchers.Default and passes its captured generation to every
        // publishIfCurrent call.
        sourceJob = scope.launch {
            source.collect { nextState ->
                publishIfCurrent(
                    source = source,
                    generation = generation,
                    nextState = nextState,
                )
            }
        }
    }

    fun updateContext(
        relationshipBound: Boolean,
        activeSpaceId: String?,
        relationshipLifecycleEpoch: String? = null,
        relationshipCapabilitySnapshotId: String? = null,
    ) {
        // Blank or whitespace-only ids are turned into null, so " " and null compare equal in
        // accepts.
        val nextContext = LifeScreenProjectionContext(
            relationshipBound = relationshipBound,
            activeSpaceId = activeSpaceId?.trim()?.takeIf { it.isNotEmpty() },
            relationshipLifecycleEpoch =
                relationshipLifecycleEpoch?.trim()?.takeIf { it.isNotEmpty() },
            relationshipCapabilitySnapshotId =
                relationshipCapabilitySnapshotId?.trim()?.takeIf { it.isNotEmpty() },
        )
        synchronized(lock) {
            if (context == nextContext) return
            context = nextContext
            // Any change of context republishes the source's current value if the new context
            // accepts it; otherwise state resets to defaults until the source emits one it accepts.
            val current = sourceState?.value
            if (current != null && accepts(current)) {
                publish(current)
            } else {
                clearState()
            }
        }
    }

    fun clear() {
        synchronized(lock) {
            clearState()
        }
    }

    fun dispose() {
        synchronized(lock) {
            sourceJob?.cancel()
            sourceJob = null
            sourceState = null
            attachmentGeneration.incrementAndGet()
            clearState()
        }
        // Cancelling the scope outside the lock stops any collector coroutine that is still
        // running.
        scope.cancel()
    }

    /**
     * Example: with a context that is bound to space "a", a bound state for space "b" is rejected.
     * With an unbound context the space id is ignored, but the epoch and snapshot ids must still
     * match after trimming. A state epoch of " " counts as null and matches a null context epoch.
     */
    private fun accepts(state: LifeScreenRouteState): Boolean {
        val currentContext = context ?: return true
        return state.relationshipBound == currentContext.relationshipBound &&
            (!currentContext.relationshipBound || state.activeSpaceId == currentContext.activeSpaceId) &&
                (state.relationshipLifecycleEpoch?.trim()?.takeIf { it.isNotEmpty() } ==
                    currentContext.relationshipLifecycleEpoch) &&
            (state.relationshipCapabilitySnapshotId?.trim()?.takeIf { it.isNotEmpty() } ==
                currentContext.relationshipCapabilitySnapshotId)
    }

    // Ignores emissions from a replaced or disposed attachment and states outside the current context.
    internal fun publishIfCurrent(
        source: StateFlow<LifeScreenRouteState>,
        generation: Long,
        nextState: LifeScreenRouteState,
    ) {
        synchronized(lock) {
            if (sourceState !== source || attachmentGeneration.get() != generation) return
            // A rejected emission is dropped without clearing anything, so the last accepted state
            // stays published.
            if (!accepts(nextState)) return
            publish(nextState)
        }
    }

    /**
     * Keeps lifeSignals equal to the lifeSignals of the published state.
     */
    private fun publish(nextState: LifeScreenRouteState) {
        _state.value = nextState
        _lifeSignals.value = nextState.lifeSignals
    }

    private fun clearState() {
        _state.value = LifeScreenRouteState()
        _lifeSignals.value = LifeFeatureSignals()
    }
}
