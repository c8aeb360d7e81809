/*
 * Plays the binding flow against the screen state alone: each call takes a
 * RelationshipBindingUiState and returns a new one or its mirror. start issues a fixed debug code.
 * accept binds by building on the blank state. reject resets to a state that keeps only the
 * account id. Times come from nowProvider, which can be replaced.
 */
package com.pelvania.mobile.binding

import java.time.Instant

/**
 * The debug-mode binding flow of RelationshipBindingViewModel: it runs on the screen state alone,
 * with no backend, so a debug build can walk through generating a code, binding and unbinding.
 */
internal class DebugRelationshipBindingFlow(
    private val nowProvider: () -> Instant = Instant::now,
) {
    /**
     * The code expires 600 seconds after issue. A code issued at 10:00:00Z expires at 10:10:00Z,
     * and both times are ISO-8601 strings.
     */
    fun start(state: RelationshipBindingUiState): RelationshipBindingUiState {
        val issuedAt = nowProvider()
        return state.copy(
            busy = false,
            errorMessage = null,
            noticeMessage = "调试绑定码已生成。",
            generatedCode = RelationshipBindingGeneratedCode(
                invitationId = "debug-invitation",
                code = "DEBUG1",
                issuedAt = issuedAt.toString(),
                expiresAt = issuedAt.plusSeconds(DEBUG_CODE_LIFETIME_SECONDS).toString(),
                status = "pending",
            ),
        )
    }

    /**
     * Starting from reject's blank state drops any code, preview or error. The type is the
     * selected one, or COUPLE's wire value when none is selected.
     */
    fun accept(state: RelationshipBindingUiState): RelationshipBindingUiState =
        reject(state).copy(
            relationshipBound = true,
            activeSpaceId = "debug-space",
            activeSpaceType = "relationship",
            relationshipBoundAt = nowProvider().toString(),
            counterpartyDisplayName = "调试对象",
            relationshipType = state.selectedRelationshipType ?: RelationshipBindingType.COUPLE.wireValue,
            relationshipMode = "relationship",
            noticeMessage = "关系已建立。",
        )

    // Drops the relationship and every open flow, back to an unbound state.
    fun reject(state: RelationshipBindingUiState): RelationshipBindingUiState =
        RelationshipBindingUiState(currentAccountId = state.currentAccountId)

    /**
     * Copies only the relationship fields.
     */
    fun mirrorState(state: RelationshipBindingUiState): RelationshipBindingMirrorState =
        RelationshipBindingMirrorState(
            relationshipBound = state.relationshipBound,
            activeSpaceId = state.activeSpaceId,
            activeSpaceType = state.activeSpaceType,
            relationshipBoundAt = state.relationshipBoundAt,
            counterpartyDisplayName = state.counterpartyDisplayName,
            relationshipType = state.relationshipType,
            relationshipMode = state.relationshipMode,
        )
}

private const val DEBUG_CODE_LIFETIME_SECONDS = 600L
