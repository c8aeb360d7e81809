package com.pelvania.mobile.handbook

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvania.mobile.PelvaniaApplication
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import com.pelvania.mobile.app.MobileShellBackDispatcher
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.handbook.journal.HandnotePageRetention
import com.pelvania.mobile.handbook.journal.JournalRecentTextStyle
import com.pelvania.mobile.handbook.journal.SharedJournalRepository

private val LocalRelationshipHandbookPalette = staticCompositionLocalOf<RelationshipHandbookPalette> {
    error("No RelationshipHandbookPalette provided")
}

@Composable
fun RelationshipHandbookScreen(
    model: RelationshipHandbookViewModel? = null,
    relationshipBound: Boolean = false,
    journalAvailable: Boolean = relationshipBound,
    currentAccountId: String? = null,
    relationshipSpaceId: String? = null,
    requestedPage: RelationshipHandbookPageKey? = null,
    onRequestedPageConsumed: () -> Unit = {},
    modifier: Modifier = Modifier,
    onBackGestureAvailabilityChanged: (Boolean) -> Unit = {},
    onBack: () -> Unit = {},
    backDispatcher: MobileShellBackDispatcher? = null,
) {
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    // Blank or whitespace-only space ids become null, so they share one view-model key and one set
    // of saved state with a missing id.
    val normalizedRelationshipSpaceId = relationshipSpaceId?.trim()?.takeIf(String::isNotEmpty)
    val sessionKey = relationshipHandbookViewModelKey(
        accountId = currentAccountId,
        relationshipSpaceId = normalizedRelationshipSpaceId,
    )
    val journalBound = relationshipBound && journalAvailable
    // A supplied model bypasses the store; otherwise the key gives each account and space pair its
    // own view model.
    val viewModel = model ?: viewModel<RelationshipHandbookViewModel>(
        key = sessionKey,
        factory = RelationshipHandbookViewModel.factory(applicationContext),
        viewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        },
    )
    val mobileSurfaceActive = LocalMobileSurfaceActive.current
    val colors = rememberListenBondColors()
    val handbookPalette = rememberRelationshipHandbookPalette()
    val state by viewModel.state.collectAsStateWithLifecycle()
    val textMeasurer = rememberTextMeasurer()
    val scope = rememberCoroutineScope()
    // Keyed on sessionKey, so switching account or space starts these counters and flags from
    // zero.
    var wasMobileSurfaceActive by rememberSaveable(sessionKey) { mutableStateOf(false) }
    var journalEntrySequence by rememberSaveable(sessionKey) { mutableIntStateOf(0) }
    // Bumping journalEntrySequence discards the remembered text style, so each fresh journal entry
    // starts with the default style.
    var latestHandnoteTextStyle by remember(sessionKey, journalEntrySequence) {
        mutableStateOf(JournalRecentTextStyle())
    }
    var journalEntryRequestSequence by rememberSaveable(sessionKey) { mutableIntStateOf(0) }
    var handnoteBookPageCount by rememberSaveable(sessionKey) { mutableIntStateOf(0) }
    // Plain remember because a suspend lambda cannot be saved; it is lost on process recreation.
    var journalBoundaryCommitter by remember(sessionKey) {
        mutableStateOf<(suspend () -> Unit)?>(null)
    }
    var journalBoundaryCommitInFlight by remember(sessionKey) { mutableStateOf(false) }
    val handnoteRetention = remember(sessionKey) { HandnotePageRetention() }

    // Opening the journal afresh on an active surface starts again from the manual page.
    LaunchedEffect(sessionKey, mobileSurfaceActive, requestedPage, journalBound) {
        if (!journalBound) return@LaunchedEffect
        // Leaving the surface clears the flag, so the next activation counts as a fresh entry.
        if (!mobileSurfaceActive) {
            wasMobileSurfaceActive = false
            return@LaunchedEffect
        }
        if (shouldResetJournalLeafForFreshEntry(wasMobileSurfaceActive, requestedPage)) {
            viewModel.selectPage(RelationshipHandbookPageKey.MANUAL)
            journalEntrySequence += 1
        }
        wasMobileSurfaceActive = true
    }

    // Resets the model when the journal route is disabled; otherwise applies the
    // requested page and loads the handbook, or refreshes an already loaded one.
    LaunchedEffect(
        viewModel,
        sessionKey,
        relationshipBound,
        journalAvailable,
        mobileSurfaceActive,
        requestedPage,
    ) {
        if (!journalBound) {
            viewModel.resetForUnbound()
            return@LaunchedEffect
        }
        // The requested page stays unconsumed until the surface is active, and the callback runs
        // only after the page is selected.
        if (!mobileSurfaceActive) return@LaunchedEffect
        requestedPage?.let { page ->
            viewModel.selectPage(page)
            onRequestedPageConsumed()
        }
        // A blank handbook id means nothing has loaded yet, so the first pass loads fully and
        // later passes refresh quietly.
        if (state.snapshot.handbookId.isBlank()) {
            // Joining keeps the effect alive until loading ends; any key change cancels it.
            viewModel.load().join()
        } else {
            viewModel.refreshSilently(true).join()
        }
    }
    // Estimate the handnote page count from the snapshot unless the custom page is shown.
    LaunchedEffect(
        sessionKey,
        state.snapshot.notePageIds,
        state.snapshot.noteContentPageIds,
        state.snapshot.noteContentPageIdsAreAuthoritative,
        state.currentPage,
    ) {
        if (state.currentPage == RelationshipHandbookPageKey.CUSTOM) return@LaunchedEffect
        // The note page ids are a fallback only when the content ids are empty and not
        // authoritative; an authoritative empty list counts as zero pages.
        val estimationPageIds =
            if (!state.snapshot.noteContentPageIdsAreAuthoritative && state.snapshot.noteContentPageIds.isEmpty()) {
                state.snapshot.notePageIds
            } else {
                state.snapshot.noteContentPageIds
            }
        handnoteBookPageCount = estimateHandnoteBookPageCount(
            estimationPageIds,
        )
    }
    val contentLoading = state.loading
    val error = state.errorMessage
    // Any change of surface activity or journal binding, and leaving composition, reports back
    // gestures unavailable before the next composition can report them available again.
    DisposableEffect(mobileSurfaceActive, journalBound) {
        onDispose { onBackGestureAvailabilityChanged(false) }
    }

    // Back gestures are available while the journal is shown on an active surface
    // outside the custom page.
    if (
        journalBound &&
        mobileSurfaceActive &&
        state.currentPage != RelationshipHandbookPageKey.CUSTOM
    ) {
        // Runs after every successful recomposition while the condition holds, so availability is
        // re-asserted after the dispose above.
        SideEffect {
            onBackGestureAvailabilityChanged(true)
        }
    }
    // Returning early means no journal repository is created or closed while the journal is
    // unbound.
    if (!journalBound) {
        // Without a journal route an active surface navigates back; a spinner fills the page meanwhile.
        LaunchedEffect(sessionKey, mobileSurfaceActive) {
            if (mobileSurfaceActive) onBack()
        }
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(relationshipHandbookPageFaceColor()),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(color = colors.accent)
        }
        return
    }
    val processJournalRepository =
        (applicationContext.applicationContext as? PelvaniaApplication)?.sharedJournalRepository
    // The application's shared repository is preferred, and one is built from the context only
    // when that is absent.
    val journalRepository = remember(applicationContext, processJournalRepository) {
        processJournalRepository ?: SharedJournalRepository.fromContext(applicationContext)
    }
    // Keyed on both values, so a replaced screen-owned repository is closed before its successor
    // is used.
    DisposableEffect(journalRepository, processJournalRepository) {
        onDispose {
            // A repository created for this screen, not owned by the application, is released with it.
            if (processJournalRepository == null) journalRepository.close()
        }
    }
    // Merge the snapshot's page ids with the locally stored content pages of this account.
    LaunchedEffect(
        journalRepository,
        sessionKey,
        currentAccountId,
        normalizedRelationshipSpaceId,
        state.currentPage,
        state.snapshot.notePageIds,
        state.snapshot.noteContentPageIds,
        state.snapshot.noteContentPageIdsAreAuthoritative,
    ) {
        // This effect and the estimate above both write handnoteBookPageCount. Here local pages
        // are merged in as well, so whichever effect finishes last sets the value.
        if (state.currentPage == RelationshipHandbookPageKey.CUSTOM) return@LaunchedEffect
        val accountId = resolveRelationshipJournalAccountId(
            currentAccountId,
            state.snapshot.currentAccountId,
        )
        // Without a resolved account id the snapshot-only estimate above is kept.
        if (accountId.isEmpty()) return@LaunchedEffect
        val pageIds =
            if (!state.snapshot.noteContentPageIdsAreAuthoritative && state.snapshot.noteContentPageIds.isEmpty()) {
                state.snapshot.notePageIds
            } else {
                state.snapshot.noteContentPageIds
            }
        val localPageIds = journalRepository.loadLocalContentPageIds(accountId, normalizedRelationshipSpaceId)
        handnoteBookPageCount = estimateHandnoteBookPageCount(
            mergeHandnoteContentPageKeys(pageIds, localPageIds),
        )
    }
    // The palette local has no default, and reading it outside this provider throws.
    CompositionLocalProvider(LocalRelationshipHandbookPalette provides handbookPalette) {
        BoxWithConstraints(
            modifier = modifier
                .fillMaxSize()
                .background(relationshipHandbookPageFaceColor()),
        ) {
            RelationshipHandbookJournalBook(
                textMeasurer = textMeasurer,
                accountUiKey = sessionKey,
                state = state,
                viewModel = viewModel,
                journalEntrySession = journalEntrySequence,
                onJournalEntrySessionChanged = { journalEntrySequence = it },
                currentAccountId = currentAccountId,
                normalizedRelationshipSpaceId = normalizedRelationshipSpaceId,
                handnoteRepository = journalRepository,
                recentHandnoteTextStyle = latestHandnoteTextStyle,
                onRecentHandnoteTextStyleChanged = { latestHandnoteTextStyle = it },
                retainedHandnotePage = handnoteRetention,
                handnoteBookPageCount = handnoteBookPageCount,
                journalBoundaryCommitter = journalBoundaryCommitter,
                onJournalBoundaryCommitterChanged = { journalBoundaryCommitter = it },
                onBackGestureAvailabilityChanged = onBackGestureAvailabilityChanged,
                onBack = onBack,
                backDispatcher = backDispatcher,
                contentLoading = contentLoading,
                contentErrorMessage = error,
                scope = scope,
                journalEntryRequest = journalEntryRequestSequence,
                onJournalEntryRequestChanged = { journalEntryRequestSequence = it },
                journalBoundaryCommitInFlight = journalBoundaryCommitInFlight,
                onJournalBoundaryCommitInFlightChanged = { journalBoundaryCommitInFlight = it },
                isActiveSurface = mobileSurfaceActive,
            )
        }
    }
}

/**
 * The custom page has no journal book section, so it maps to null.
 */
private fun RelationshipHandbookPageKey.toJournalBookSection(): JournalBookSection? {
    return when (this) {
        RelationshipHandbookPageKey.MANUAL -> JournalBookSection.MANUAL
        RelationshipHandbookPageKey.PREFERENCES -> JournalBookSection.PREFERENCES
        RelationshipHandbookPageKey.WISHES -> JournalBookSection.WISHES
        RelationshipHandbookPageKey.COMPLETED_WISHES ->
            JournalBookSection.COMPLETED_WISHES
        RelationshipHandbookPageKey.CUSTOM -> null
    }
}
