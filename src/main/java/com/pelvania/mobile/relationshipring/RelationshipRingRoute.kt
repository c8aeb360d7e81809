/*
 * Renders the relationship ring screen for one account and relationship space. The route trims its
 * navigation arguments and uses them to choose a ViewModel instance keyed by those identifiers. It
 * starts a load only when the surface is active and a bound space is present, then passes the
 * ViewModel's state into RelationshipRingScreen. Screen callbacks for level change, retry, period
 * stepping and feedback go back to that same ViewModel. The route picks the error text itself: a
 * segment id or a missing bound space overrides any message the ViewModel reports.
 */
package com.pelvania.mobile.relationshipring

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import com.pelvania.mobile.app.RelationshipRingScreen
import com.pelvania.mobile.app.RelationshipRingViewLevel
import com.pelvania.mobile.app.relationshipRingViewLevelFromNavigation
import com.pelvania.mobile.auth.normalizeRelationshipLifecycleEpoch

/**
 * Shown whenever a relationship segment id is supplied; no load is made in that case.
 */
private const val RELATIONSHIP_RING_HISTORY_UNAUTHORIZED_MESSAGE = "这段关系记录暂不可查看。"

@Composable
fun RelationshipRingRoute(
    currentAccountId: String? = null,
    currentDisplayName: String? = null,
    currentAvatarUrl: String? = null,
    counterpartyDisplayName: String? = null,
    counterpartyAvatarUrl: String? = null,
    relationshipBound: Boolean = false,
    activeRelationshipSpaceId: String? = null,
    relationshipSegmentId: String? = null,
    relationshipLifecycleEpoch: String? = null,
    relationshipCapabilitySnapshotId: String? = null,
    targetDate: String? = null,
    targetLevel: String? = null,
    modifier: Modifier = Modifier,
) {
    val appContext = LocalContext.current
    val surfaceActive = LocalMobileSurfaceActive.current
    // Null, empty or whitespace-only ids become the signed-out placeholder, so this part of the
    // key is never blank.
    val normalizedAccountId = currentAccountId?.trim()
        ?.takeIf(String::isNotEmpty)
        ?: RELATIONSHIP_RING_VIEW_MODEL_KEY_SIGNED_OUT
    val normalizedActiveSpaceId = activeRelationshipSpaceId?.trim()?.takeIf(String::isNotEmpty)
    val normalizedRelationshipSegmentId = relationshipSegmentId?.trim()?.takeIf(String::isNotEmpty)
    val normalizedRelationshipLifecycleEpoch = normalizeRelationshipLifecycleEpoch(relationshipLifecycleEpoch)
    val normalizedRelationshipCapabilitySnapshotId =
        relationshipCapabilitySnapshotId?.trim()?.takeIf(String::isNotEmpty)
    // Requires both the bound flag and a non-blank space id. This gate controls loading, retry,
    // the loading indicator and the unbound message.
    val activeRelationshipReady = relationshipBound && normalizedActiveSpaceId != null
    val relationshipRingSurface = if (normalizedRelationshipSegmentId == null) {
        RelationshipRingSurface.ACTIVE
    } else {
        RelationshipRingSurface.HISTORY
    }
    // True only when no segment id was given, so any segment id blocks loading and selects the
    // history message.
    val historicalReadAllowed = normalizedRelationshipSegmentId == null
    // Any change in account, space, segment, epoch or snapshot yields a different key and so a
    // separate ViewModel instance, keeping one relationship's state apart from another's.
    val viewModelKey = relationshipRingViewModelKey(
        accountId = normalizedAccountId,
        spaceId = normalizedActiveSpaceId,
        historicalSegmentId = normalizedRelationshipSegmentId,
        relationshipLifecycleEpoch = normalizedRelationshipLifecycleEpoch,
        relationshipCapabilitySnapshotId = normalizedRelationshipCapabilitySnapshotId,
    )
    // The factory is only consulted when no ViewModel exists yet for this key.
    val relationshipRingViewModel: RelationshipRingViewModel = viewModel(
        key = viewModelKey,
        factory = RelationshipRingViewModel.factory(
            context = appContext,
            currentAccountIdProvider = { currentAccountId?.trim()?.takeIf(String::isNotEmpty) },
        ),
    )
    val uiState by relationshipRingViewModel.state.collectAsStateWithLifecycle()
    // An absent or unrecognised navigation level reaches toRemotePeriodLevel as null and falls
    // back to YEAR.
    val requestedRemoteLevel = relationshipRingViewLevelFromNavigation(targetLevel).toRemotePeriodLevel()
    // The effect restarts, and so reloads, when any key changes. The space key is the raw
    // argument, so a change in surrounding whitespace alone also restarts it.
    LaunchedEffect(
        relationshipRingViewModel,
        surfaceActive,
        requestedRemoteLevel,
        targetDate,
        activeRelationshipSpaceId,
        normalizedRelationshipSegmentId,
        normalizedRelationshipLifecycleEpoch,
        normalizedRelationshipCapabilitySnapshotId,
    ) {
        // Returning early means no request is made while the surface is hidden, a segment id is
        // present, or no bound space exists.
        if (!surfaceActive || !historicalReadAllowed || !activeRelationshipReady) return@LaunchedEffect
        relationshipRingViewModel.load(
            viewLevel = requestedRemoteLevel,
            anchorDate = targetDate,
            surface = relationshipRingSurface,
            relationshipSegmentId = normalizedRelationshipSegmentId,
        )
    }

    // An empty curve set is passed as null. Once the ViewModel has an anchor date, it replaces the
    // navigation date.
    RelationshipRingScreen(
        currentDisplayName = currentDisplayName,
        currentAvatarUrl = currentAvatarUrl,
        counterpartyDisplayName = counterpartyDisplayName,
        counterpartyAvatarUrl = counterpartyAvatarUrl,
        curveSet = uiState.curveSet.takeIf { it.hasAnyCurves() },
        modifier = modifier,
        activeSurfaceReady = activeRelationshipReady && historicalReadAllowed,
        isLoading = uiState.loading && historicalReadAllowed && activeRelationshipReady,
        errorMessage = when {
            // Checked before the unbound case, so a segment id shows the history message even when
            // no space is bound.
            normalizedRelationshipSegmentId != null && !historicalReadAllowed ->
                RELATIONSHIP_RING_HISTORY_UNAUTHORIZED_MESSAGE
            !activeRelationshipReady ->
                RELATIONSHIP_RING_UNBOUND_MESSAGE
            else ->
                uiState.errorMessage
        },
        onLevelSelected = { relationshipRingViewModel.selectLevel(it.toRemotePeriodLevel()) },
        onRetry = {
            if (historicalReadAllowed && activeRelationshipReady) relationshipRingViewModel.retry()
        },
        targetDate = uiState.anchorDate ?: targetDate,
        selectedLevelName = uiState.selectedLevel.wireValue,
        onPeriodUnavailable = {
            if (it == com.pelvania.mobile.app.RelationshipRingPeriodDirection.NEXT) relationshipRingViewModel.goToNextPeriod() else relationshipRingViewModel.goToPreviousPeriod()
        },
        onFeedback = relationshipRingViewModel::submitFeedback,
        feedbackMessage = uiState.feedbackMessage,
    )
}

/**
 * Each part is trimmed and replaced by a placeholder when blank. For example, account " a1 " with
 * all other arguments null gives "relationship-ring:a1:unbound:active:unknown:unknown".
 * Re-normalizing an already normalized id leaves it unchanged.
 */
fun relationshipRingViewModelKey(
    accountId: String?,
    spaceId: String?,
    historicalSegmentId: String?,
    relationshipLifecycleEpoch: String?,
    relationshipCapabilitySnapshotId: String?,
): String =
    "relationship-ring:" +
        (accountId?.trim()?.takeIf(String::isNotEmpty) ?: RELATIONSHIP_RING_VIEW_MODEL_KEY_SIGNED_OUT) +
        ":" +
        (spaceId?.trim()?.takeIf(String::isNotEmpty) ?: RELATIONSHIP_RING_VIEW_MODEL_KEY_UNBOUND) +
        ":" +
        (historicalSegmentId?.trim()?.takeIf(String::isNotEmpty) ?: RELATIONSHIP_RING_VIEW_MODEL_KEY_ACTIVE) +
        ":" +
        (normalizeRelationshipLifecycleEpoch(relationshipLifecycleEpoch)
            ?: RELATIONSHIP_RING_VIEW_MODEL_KEY_UNKNOWN_GENERATION) +
        ":" +
        (relationshipCapabilitySnapshotId?.trim()?.takeIf(String::isNotEmpty)
            ?: RELATIONSHIP_RING_VIEW_MODEL_KEY_UNKNOWN_GENERATION)

/**
 * YEAR_MONTH maps to YEAR, MONTH_WEEK to MONTH and WEEK_DAY to WEEK; a null level also maps to
 * YEAR.
 */
private fun RelationshipRingViewLevel?.toRemotePeriodLevel(): RelationshipRingRemoteViewLevel = when (this) {
    null -> RelationshipRingRemoteViewLevel.YEAR
    RelationshipRingViewLevel.YEAR_MONTH -> RelationshipRingRemoteViewLevel.YEAR
    RelationshipRingViewLevel.MONTH_WEEK -> RelationshipRingRemoteViewLevel.MONTH
    RelationshipRingViewLevel.WEEK_DAY -> RelationshipRingRemoteViewLevel.WEEK
}

/**
 * Placeholder key parts used when the account, space or segment id is blank.
 */
private const val RELATIONSHIP_RING_VIEW_MODEL_KEY_SIGNED_OUT = "signed-out"

private const val RELATIONSHIP_RING_VIEW_MODEL_KEY_UNBOUND = "unbound"

private const val RELATIONSHIP_RING_VIEW_MODEL_KEY_ACTIVE = "active"

/**
 * Shared by both the epoch and the snapshot parts of the key when either is absent.
 */
private const val RELATIONSHIP_RING_VIEW_MODEL_KEY_UNKNOWN_GENERATION = "unknown"

/**
 * Shown whenever the bound flag is false or the space id is blank.
 */
private const val RELATIONSHIP_RING_UNBOUND_MESSAGE = "当前关系空间尚未确认。"
