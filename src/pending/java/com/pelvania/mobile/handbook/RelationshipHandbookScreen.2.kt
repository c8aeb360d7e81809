package com.pelvania.mobile.handbook

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import com.pelvania.mobile.app.MobileShellBackDispatcher
import com.pelvania.mobile.handbook.journal.EditScreen
import com.pelvania.mobile.handbook.journal.JournalBackgroundType
import com.pelvania.mobile.handbook.journal.JournalNotebookStyle
import com.pelvania.mobile.handbook.journal.JournalPage
import com.pelvania.mobile.handbook.journal.JournalRecentTextStyle
import com.pelvania.mobile.handbook.journal.JournalSyncState
import com.pelvania.mobile.handbook.journal.SharedJournalRepository
import com.pelvania.mobile.handbook.journal.hasConfirmedPageMetadata
import com.pelvania.mobile.handbook.journal.hasContent
import com.pelvania.mobile.handbook.journal.resolveHandnotePageAfterSave
import com.pelvania.mobile.handbook.journal.resolveLatestHandnoteEditorPage

// Keeps the relationship journal's state, starts its effects, and chooses between the
// loading, error, editor and directory views.
@Composable
internal fun RelationshipJournalHost(
    currentAccountId: String,
    relationshipSpaceId: String?,
    repository: SharedJournalRepository,
    entryRequest: Int,
    recentTextStyle: JournalRecentTextStyle,
    onRecentTextStyleChanged: (JournalRecentTextStyle) -> Unit,
    retainedPage: JournalPage?,
    retainedPageSnapshot: () -> JournalPage? = { retainedPage },
    onRetainedPageChanged: (JournalPage?) -> Unit,
    structuredSections: List<JournalBookSectionPages>,
    onBookPageCountChanged: (Int) -> Unit,
    onBoundaryCommitterChanged: ((suspend () -> Unit) -> Unit),
    onPreviousBookPage: () -> Unit,
    onBackGestureAvailabilityChanged: (Boolean) -> Unit,
    onBack: () -> Unit,
    backDispatcher: MobileShellBackDispatcher,
    modifier: Modifier = Modifier,
) {
    val isActiveSurface = LocalMobileSurfaceActive.current
    val scope = rememberCoroutineScope()
    val palette = LocalRelationshipHandbookPalette.current
    // All of this state is keyed on account and space, so switching either one drops the draft,
    // the page list, the load flags and the directory flag. A new draft falls back to the
    // repository's draft space when no relationship space is given.
    val draftPageState = remember(currentAccountId, relationshipSpaceId) {
        mutableStateOf(
            JournalPage(
                accountId = currentAccountId,
                backgroundType = JournalBackgroundType.LINED,
                syncState = JournalSyncState.PENDING_CREATE,
                spaceId = relationshipSpaceId ?: repository.currentDraftSpaceId(),
            ),
        )
    }
    var draftPage by draftPageState
    val pagesState = remember(currentAccountId, relationshipSpaceId) { mutableStateOf<List<JournalPage>>(emptyList()) }
    var pages by pagesState
    val activePageState = remember(currentAccountId, relationshipSpaceId) { mutableStateOf<JournalPage?>(null) }
    var activePage by activePageState
    val showDirectoryState = remember(currentAccountId, relationshipSpaceId) { mutableStateOf(false) }
    var showDirectory by showDirectoryState
    val hasLoadedPagesState = remember(currentAccountId, relationshipSpaceId) { mutableStateOf(false) }
    val hasLoadedPages by hasLoadedPagesState
    val hasUsablePageSnapshotState = remember(currentAccountId, relationshipSpaceId) { mutableStateOf(false) }
    val hasUsablePageSnapshot by hasUsablePageSnapshotState
    var handledEntryRequest by remember(currentAccountId, relationshipSpaceId) { mutableIntStateOf(0) }
    val loadErrorMessageState = remember(currentAccountId, relationshipSpaceId) { mutableStateOf<String?>(null) }
    val loadErrorMessage by loadErrorMessageState
    val reloadGenerationState = remember(currentAccountId, relationshipSpaceId) { mutableIntStateOf(0) }
    var reloadGeneration by reloadGenerationState
    // Callbacks below read this instead of isActiveSurface. A lambda kept by EditScreen from an
    // earlier composition still sees whether the surface is active right now.
    val latestSurfaceActive = rememberUpdatedState(isActiveSurface)

    // The counter only moves when the surface goes inactive. reloadPages receives the same state
    // object, so it can compare values across a hide.
    LaunchedEffect(isActiveSurface) {
        if (!isActiveSurface) {
            reloadGeneration += 1
        }
    }

    // Keyed on isActiveSurface, so every return to the surface reloads. An inactive surface never
    // starts a load.
    LaunchedEffect(repository, currentAccountId, relationshipSpaceId, isActiveSurface) {
        if (!isActiveSurface) return@LaunchedEffect
        reloadPages(
            latestSurfaceActive = latestSurfaceActive,
            scope = scope,
            reloadGeneration = reloadGenerationState,
            activePage = activePageState,
            pages = pagesState,
            hasLoadedPages = hasLoadedPagesState,
            loadErrorMessage = loadErrorMessageState,
            repository = repository,
            currentAccountId = currentAccountId,
            retainedPageSnapshot = retainedPageSnapshot,
            onRetainedPageChanged = onRetainedPageChanged,
            draftPage = draftPageState,
            hasUsablePageSnapshot = hasUsablePageSnapshotState,
            relationshipSpaceId = relationshipSpaceId,
            showDirectory = showDirectoryState,
        )
    }

    // This reruns when pages or the snapshot flag change, so an entry request that arrived before
    // loading finished is decided again once data exists. Writing handledEntryRequest (a key)
    // reruns it once more with the request already handled.
    LaunchedEffect(
        entryRequest,
        handledEntryRequest,
        hasUsablePageSnapshot,
        pages,
        isActiveSurface,
    ) {
        if (!isActiveSurface) return@LaunchedEffect
        val decision = resolveJournalDirectoryEntryRequest(
            entryRequest = entryRequest,
            handledEntryRequest = handledEntryRequest,
            hasUsableCurrentPage = hasUsablePageSnapshot,
            hasExistingPages = pages.any { page -> page.hasContent() },
        )
        handledEntryRequest = decision.handledEntryRequest
        if (decision.shouldOpenDirectory) {
            showDirectory = true
        }
    }

    // Each change of the active flag, and leaving composition, reports the back gesture as
    // unavailable. The SideEffect below turns it back on after every composition while the
    // directory is open on an active surface.
    DisposableEffect(isActiveSurface) {
        onDispose {
            onBackGestureAvailabilityChanged(false)
        }
    }

    val notebookStyle = JournalNotebookStyle(
        paperColor = relationshipHandbookPageFaceColor(),
        lineColor = palette.line,
        marginColor = palette.margin,
    )
    // The editor shows the active page, or the draft when none is active, reconciled with the
    // caller's retained snapshot. A page with no space takes the relationship space when one
    // exists.
    var editingPage = resolveLatestHandnoteEditorPage(activePage ?: draftPage, retainedPageSnapshot())
    if (editingPage.spaceId.isNullOrBlank() && !relationshipSpaceId.isNullOrBlank()) {
        editingPage = editingPage.copy(spaceId = relationshipSpaceId)
    }
    val persistedPages = pages.filter { page -> page.hasContent() }
    // The directory needs at least one page with content. Otherwise showDirectory = true still
    // shows the editor.
    val bookDirectoryOpen = showDirectory && persistedPages.isNotEmpty()
    if (bookDirectoryOpen && isActiveSurface) {
        SideEffect {
            onBackGestureAvailabilityChanged(true)
        }
    }
    // The draft only counts as the active page when saved pages exist. An empty book is laid out
    // around the draft alone.
    val bookPager = remember(structuredSections, persistedPages, draftPage.id) {
        buildJournalBookPager(
            structuredSections = structuredSections,
            handnotePages = persistedPages.map { page ->
                JournalBookHandnotePage(key = page.id, hasContent = true)
            },
            draftPageKey = draftPage.id,
            activePageKey = persistedPages.takeIf { it.isNotEmpty() }?.let { draftPage.id },
        )
    }
    val handnoteTotalPages = bookPager.pages.count { page ->
        page.anchor.section == JournalBookSection.HANDNOTE
    }
    LaunchedEffect(handnoteTotalPages, isActiveSurface) {
        if (isActiveSurface) {
            onBookPageCountChanged(handnoteTotalPages)
        }
    }

    // Nothing else, including EditScreen and its callbacks, is composed until the first load
    // finishes.
    if (!hasLoadedPages) {
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
        return
    }

    // The error screen appears only when there is nothing to show. With cached pages or an active
    // page the load error is ignored and editing continues.
    if (loadErrorMessage != null && activePage == null && pages.isEmpty()) {
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(horizontal = ListenBondSpacing.xl),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text("手记暂时无法加载", color = palette.ink, style = MaterialTheme.typography.titleMedium)
            Text(
                text = loadErrorMessage.orEmpty(),
                modifier = Modifier.padding(top = ListenBondSpacing.xs),
                color = palette.mutedInk,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Retry runs the same reload with the same state objects as the effect above, but from
            // the click instead of a keyed effect.
            TextButton(
                onClick = {
                    reloadPages(
                        latestSurfaceActive = latestSurfaceActive,
                        scope = scope,
                        reloadGeneration = reloadGenerationState,
                        activePage = activePageState,
                        pages = pagesState,
                        hasLoadedPages = hasLoadedPagesState,
                        loadErrorMessage = loadErrorMessageState,
                        repository = repository,
                        currentAccountId = currentAccountId,
                        retainedPageSnapshot = retainedPageSnapshot,
                        onRetainedPageChanged = onRetainedPageChanged,
                        draftPage = draftPageState,
                        hasUsablePageSnapshot = hasUsablePageSnapshotState,
                        relationshipSpaceId = relationshipSpaceId,
                        showDirectory = showDirectoryState,
                    )
                },
                modifier = Modifier.padding(top = ListenBondSpacing.sm),
            ) { }
        }
        return
    }

    if (!bookDirectoryOpen) {
        val targetPage = editingPage
        val targetHandnotePageIndex = persistedPages.indexOfFirst { it.id == targetPage.id }
        val targetAnchor = JournalBookAnchor(JournalBookSection.HANDNOTE, targetPage.id)
        val targetBookPage = bookPager.pageForAnchor(targetAnchor)
        val previousAnchor = bookPager.previousFrom(targetAnchor)
        val nextAnchor = bookPager.nextFrom(targetAnchor)
        EditScreen(
            page = targetPage,
            repository = repository,
            accountId = currentAccountId,
            onBoundaryCommitterChanged = onBoundaryCommitterChanged,
            recentTextStyle = recentTextStyle,
            onRecentTextStyleChanged = onRecentTextStyleChanged,
            onBack = {
                if (latestSurfaceActive.value) {
                    onBack()
                }
            },
            onSaved = { savedPage ->
                if (latestSurfaceActive.value) {
                    // A page with content is kept and listed. An empty page with confirmed
                    // metadata is retained but unlisted, and it stays as the draft so its id is
                    // reused. Any other empty page is forgotten, and a saved draft is replaced.
                    when {
                        savedPage.hasContent() -> {
                            onRetainedPageChanged(savedPage)
                            upsertPage(pagesState, savedPage)
                            if (savedPage.id == draftPage.id) {
                                draftPage = newHandnoteDraft(
                                    relationshipSpaceId,
                                    repository,
                                    currentAccountId,
                                    draftPageState,
                                    savedPage,
                                )
                            }
                        }
                        savedPage.hasConfirmedPageMetadata() -> {
                            onRetainedPageChanged(savedPage)
                            pages = pages.filterNot { it.id == savedPage.id }
                            if (savedPage.id == draftPage.id) {
                                draftPage = savedPage
                            }
                        }
                        else -> {
                            if (retainedPageSnapshot()?.id == savedPage.id) {
                                onRetainedPageChanged(null)
                            }
                            pages = pages.filterNot { it.id == savedPage.id }
                            if (savedPage.id == draftPage.id) {
                                draftPage = newHandnoteDraft(
                                    relationshipSpaceId,
                                    repository,
                                    currentAccountId,
                                    draftPageState,
                                    savedPage,
                                )
                            }
                        }
                    }
                    // This must come after the updates above, because it reads the new pages and
                    // draftPage values.
                    activePage = resolveHandnotePageAfterSave(
                        savedPage = savedPage,
                        activePageKey = targetPage.id,
                        pages = pages,
                        currentDraftPage = draftPage,
                    )
                    showDirectory = false
                }
            },
            onTransientPageChanged = { page ->
                onRetainedPageChanged(
                    when {
                        page.hasContent() -> page
                        // Empty pages are still retained once they have a remote id or confirmed
                        // metadata, so a server-known page is not lost mid-edit.
                        !page.remotePageId.isNullOrBlank() || page.hasConfirmedPageMetadata() -> page
                        else -> null
                    },
                )
            },
            onDeleted = { removedPageId ->
                if (latestSurfaceActive.value) {
                    // This is computed from persistedPages before the removal below, because the
                    // destination depends on where the deleted page sat.
                    val deletedNavigation = resolveJournalHandnoteDeleteNavigation(
                        pages = persistedPages.map { page ->
                            JournalBookHandnotePage(key = page.id, hasContent = true)
                        },
                        deletedPageKey = removedPageId,
                    )
                    // The draft is replaced only when the retained page is the deleted one.
                    // Otherwise the current draft stays.
                    if (retainedPageSnapshot()?.id == removedPageId) {
                        val replacement = newHandnoteDraft(
                            relationshipSpaceId,
                            repository,
                            currentAccountId,
                            draftPageState,
                        )
                        draftPage = replacement
                        onRetainedPageChanged(null)
                    }
                    pages = pages.filterNot { page -> page.id == removedPageId }
                    val remainingPages = pages.filter { page -> page.hasContent() }
                    when (deletedNavigation.destination) {
                        JournalHandnoteDeleteDestination.PREVIOUS_PAGE,
                        JournalHandnoteDeleteDestination.FIRST_PAGE,
                        -> {
                            // If the target is no longer listed, the first remaining page is used,
                            // or the draft when none remain.
                            activePage = remainingPages
                                .firstOrNull { page -> page.id == deletedNavigation.targetPageKey }
                                ?: remainingPages.firstOrNull()
                            showDirectory = false
                        }
                        JournalHandnoteDeleteDestination.EMPTY_DRAFT -> {
                            activePage = null
                            showDirectory = false
                        }
                        else -> Unit
                    }
                }
            },
            onHasActiveEditorChanged = onBackGestureAvailabilityChanged,
            backDispatcher = backDispatcher,
            bookGlobalPageNumber = targetBookPage?.globalPageNumber ?: bookPager.pages.size,
            bookTotalPages = bookPager.pages.size,
            hasPreviousBookPage = previousAnchor is JournalBookStep.Navigate,
            hasNextBookPage = nextAnchor is JournalBookStep.Navigate,
            onPreviousBookPage = {
                if (latestSurfaceActive.value) {
                    when {
                        // With pages [A, B, C], going back from B opens A and from A opens the
                        // directory. The draft (index -1) opens C. With no saved pages, navigation
                        // leaves this section through onPreviousBookPage.
                        targetHandnotePageIndex > 0 -> {
                            onRetainedPageChanged(null)
                            activePage = persistedPages[targetHandnotePageIndex - 1]
                        }
                        persistedPages.isNotEmpty() -> {
                            if (targetHandnotePageIndex == 0) {
                                showDirectory = true
                            } else {
                                onRetainedPageChanged(null)
                                activePage = persistedPages.last()
                            }
                        }
                        else -> onPreviousBookPage()
                    }
                }
            },
            onNextBookPage = { currentPage ->
                if (latestSurfaceActive.value) {
                    // The current page is upserted first so its index can be found. An empty page
                    // is filtered out, gets index -1 and leads to a new draft.
                    upsertPage(pagesState, currentPage)
                    val contentPages = pages.filter { page -> page.hasContent() }
                    val currentIndex = contentPages.indexOfFirst { it.id == currentPage.id }
                    // Only a page before the last one has a saved successor. From the last page a
                    // fresh draft is created and opened.
                    if (currentIndex >= 0 && currentIndex < contentPages.lastIndex) {
                        onRetainedPageChanged(null)
                        activePage = contentPages[currentIndex + 1]
                    } else {
                        val nextDraft = newHandnoteDraft(
                            relationshipSpaceId,
                            repository,
                            currentAccountId,
                            draftPageState,
                            currentPage,
                        )
                        draftPage = nextDraft
                        onRetainedPageChanged(null)
                        activePage = nextDraft
                    }
                }
            },
            nativeBackGestureReady = true,
            notebookStyle = notebookStyle,
            modifier = modifier,
        )
        return
    }

    // The directory's anchor key, which the pager must know for the number lookup. A missing entry
    // shows page 1.
    val directoryAnchor = JournalBookAnchor(JournalBookSection.HANDNOTE, "handnote:directory")
    val directoryBookPage = bookPager.pageForAnchor(directoryAnchor)
    JournalDirectoryPage(
        entries = persistedPages,
        pageNumber = directoryBookPage?.globalPageNumber ?: 1,
        pageCount = bookPager.pages.size,
        hasPrevious = bookPager.previousFrom(directoryAnchor) is JournalBookStep.Navigate,
        onPrevious = {
            if (latestSurfaceActive.value) {
                onPreviousBookPage()
            }
        },
        onPageSelected = { page ->
            if (latestSurfaceActive.value) {
                // Choosing the page already retained keeps its snapshot, so unsaved edits to it
                // survive the trip through the directory.
                if (retainedPageSnapshot()?.id != page.id) {
                    onRetainedPageChanged(null)
                }
                activePage = page
                showDirectory = false
            }
        },
        onShowFirst = {
            if (latestSurfaceActive.value) {
                // If the list is empty this clears activePage, so the editor falls back to the
                // draft.
                activePage = persistedPages.firstOrNull()
                showDirectory = false
            }
        },
        modifier = modifier,
    )
}
