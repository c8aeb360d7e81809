/*
 * Polls relationship data from Compose while the lifecycle is resumed, and decides whether polling
 * should happen and at what interval. The effect restarts whenever the owner, account id, bound
 * flag or enabled flag changes. onRefresh is read through rememberUpdatedState, so a new lambda
 * takes effect without restarting the timer.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Unbound relationships are polled every 3 seconds and bound ones every 15 seconds.
 */
private const val MOBILE_RELATIONSHIP_REFRESH_INTERVAL_MS = 3_000L
private const val MOBILE_BOUND_RELATIONSHIP_REFRESH_INTERVAL_MS = 15_000L

@Composable
internal fun MobileRelationshipRefreshEffect(
    lifecycleOwner: LifecycleOwner,
    sessionAccountId: String?,
    relationshipBound: Boolean,
    enabled: Boolean,
    onRefresh: suspend () -> Unit,
) {
    val currentOnRefresh by rememberUpdatedState(onRefresh)

    LaunchedEffect(lifecycleOwner, sessionAccountId, relationshipBound, enabled) {
        // repeatOnLifecycle cancels the loop when the lifecycle leaves RESUMED and starts it again
        // on resume. The delay therefore restarts, and the first refresh comes one full interval
        // after resuming.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // With a blank account id or a disabled flag, the block ends and nothing runs until
            // one of the effect keys changes.
            if (sessionAccountId.isNullOrBlank() || !enabled) return@repeatOnLifecycle
            while (isActive) {
                delay(
                    mobileRelationshipRefreshIntervalMillis(
                        relationshipBound = relationshipBound,
                    ),
                )
                // Each refresh is awaited before the next delay begins, so a slow refresh pushes
                // later ones back.
                currentOnRefresh()
            }
        }
    }
}

/**
 * Example: an unbound relationship with no code id and a generated status of "pending" returns
 * true. A preview status of "pending" on its own returns false, because only "claimed" counts for
 * that parameter.
 */
internal fun shouldEnableMobileRelationshipRefresh(
    relationshipBound: Boolean,
    generatedCodeInvitationId: String?,
    generatedPreviewInvitationStatus: String?,
    previewInvitationStatus: String?,
): Boolean =
    relationshipBound ||
        generatedCodeInvitationId != null ||
        generatedPreviewInvitationStatus == "pending" ||
        generatedPreviewInvitationStatus == "claimed" ||
        previewInvitationStatus == "claimed"

internal fun mobileRelationshipRefreshIntervalMillis(
    relationshipBound: Boolean,
): Long = if (relationshipBound) {
    MOBILE_BOUND_RELATIONSHIP_REFRESH_INTERVAL_MS
} else {
    MOBILE_RELATIONSHIP_REFRESH_INTERVAL_MS
}
