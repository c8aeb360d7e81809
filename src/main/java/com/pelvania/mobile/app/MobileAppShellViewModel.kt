/*
 * Keeps the shell state in a StateFlow and rebuilds it from the auth session and mirror snapshot
 * on every refresh. Refresh resolves the root destination and keeps the selected tab and queued
 * navigation only while a shell destination stays shown for the same account. requestNavigation
 * appends to a first-in queue, and consumeNavigation drops its head once that request has been
 * handled. Chat retry ids travel separately through a buffered shared flow.
 */
package com.pelvania.mobile.app

import androidx.lifecycle.ViewModel
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorSnapshot
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MobileAppShellViewModel : ViewModel() {
    private val _state = MutableStateFlow(MobileAppShellState())
    val state: StateFlow<MobileAppShellState> = _state.asStateFlow()

    fun refresh(
        session: NativeAuthSessionSnapshot?,
        mirror: AppMirrorSnapshot,
        adoptionRequired: Boolean,
    ) {
        val current = _state.value
        val relationshipBound = mirror.activeRelationshipSpaceIdOrNull() != null
        val destination = MobileRootRouteResolver.resolve(
            session,
            relationshipBound,
            adoptionRequired,
        )
        val nextTabs = MobileAppTab.releaseTabs()
        val nextAccountId = session?.accountId?.trim()?.takeIf { it.isNotEmpty() }
        // A change counts only when both the old and new ids are present and differ. Signing out
        // (new null) or a first sign-in (old null) keeps the tab, so going from null to "a" is not
        // a change.
        val accountChanged = current.sessionAccountId != null && nextAccountId != null && current.sessionAccountId != nextAccountId
        // The first two branches both keep the current tab while it is still a release tab and
        // fall back to HOME otherwise. After an account change, or outside the shell, the tab
        // always resets to HOME.
        val nextSelectedTab = if (isShellDestination(destination) && !accountChanged && isShellDestination(current.destination) && current.selectedTab in nextTabs) {
            current.selectedTab
        } else if (isShellDestination(destination) && !accountChanged) {
            current.selectedTab.takeIf { it in nextTabs } ?: MobileAppShellState.DEFAULT_TAB
        } else if (isShellDestination(destination)) {
            MobileAppShellState.DEFAULT_TAB
        } else {
            MobileAppShellState.DEFAULT_TAB
        }
        val nextPendingNavigationRequests = if (isShellDestination(destination) && !accountChanged) {
            val localSpaceId = mirror.activeRelationshipSpaceIdOrNull()
            // Keeps a queued request only if it suits the new account id and, when a relationship
            // space is active, that space. With no active space, the relationship check is
            // skipped.
            current.pendingNavigationRequests.filter { request ->
                request.isAccountCompatibleWith(nextAccountId) &&
                    (localSpaceId == null || request.isRelationshipCompatibleWith(localSpaceId))
            }
        } else {
            emptyList()
        }

        val next = MobileAppShellState(
            destination = destination,
            selectedTab = nextSelectedTab,
            relationshipBound = relationshipBound,
            sessionAccountId = nextAccountId,
            pendingNavigationRequests = nextPendingNavigationRequests,
        )
        // Assigns only on a real change. The data class compares by content, so an equal state is
        // never pushed again.
        if (_state.value != next) {
            _state.value = next
        }
    }

    fun selectTab(tab: MobileAppTab) {
        if (tab == _state.value.selectedTab) return
        _state.value = _state.value.copy(selectedTab = tab)
    }

    internal fun requestNavigation(target: MobileAppNavigationTarget) {
        requestNavigation(MobileAppNavigationRequest(target))
    }

    internal fun requestNavigation(request: MobileAppNavigationRequest) {
        _state.value = _state.value.copy(
            pendingNavigationRequests = _state.value.pendingNavigationRequests + request,
        )
    }

    fun consumeNavigation() {
        if (_state.value.pendingNavigationRequests.isEmpty()) return
        _state.value = _state.value.copy(
            pendingNavigationRequests = _state.value.pendingNavigationRequests.drop(1),
        )
    }

    /**
     * tryEmit never suspends. With no collector an id is not kept, and once 16 ids are waiting on
     * a slow collector, further ids are dropped.
     */
    private val _chatGenerationRetries = MutableSharedFlow<String>(extraBufferCapacity = 16)

    /**
     * Message ids whose chat reply generation was asked to run again, for the chat surface to act on.
     */
    val chatGenerationRetries: SharedFlow<String> = _chatGenerationRetries.asSharedFlow()

    fun retryChatGeneration(messageId: String) {
        // A blank id names no message, so nothing is asked for.
        val id = messageId.trim()
        if (id.isNotEmpty()) _chatGenerationRetries.tryEmit(id)
    }

    private fun isShellDestination(destination: MobileRootDestination): Boolean =
        destination == MobileRootDestination.UNBOUND_SHELL || destination == MobileRootDestination.BOUND_SHELL
}
