package com.pelvania.mobile.handbook

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.pelvania.mobile.releaseUiFailureMessage
import com.pelvania.mobile.handbook.journal.JournalPage
import com.pelvania.mobile.handbook.journal.SharedJournalRepository
import com.pelvania.mobile.handbook.journal.hasContent
import com.pelvania.mobile.handbook.journal.isEligibleRetainedHandnotePage
import com.pelvania.mobile.handbook.journal.reconcileRetainedHandnotePage
import com.pelvania.mobile.handbook.journal.resolveActiveHandnotePage
import com.pelvania.mobile.handbook.journal.resolveDurableHandnoteDraft
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Reload routine of the relationship journal host: it syncs pending pages, then reconciles
// the draft and active handnote pages with the fetched snapshot.
private fun reloadPages(
  latestSurfaceActive: State<Boolean>,
  scope: CoroutineScope,
  reloadGenerationState: MutableIntState,
  activePageState: MutableState<JournalPage?>,
  pagesState: MutableState<List<JournalPage>>,
  hasLoadedPagesState: MutableState<Boolean>,
  loadErrorMessageState: MutableState<String?>,
  repository: SharedJournalRepository,
  currentAccountId: String,
  retainedPageSnapshot: () -> JournalPage?,
  onRetainedPageChanged: (JournalPage?) -> Unit,
  draftPageState: MutableState<JournalPage>,
  hasUsablePageSnapshotState: MutableState<Boolean>,
  relationshipSpaceId: String?,
  showDirectoryState: MutableState<Boolean>,
) {
  var reloadGeneration by reloadGenerationState
  var activePage by activePageState
  var pages by pagesState
  var hasLoadedPages by hasLoadedPagesState
  var loadErrorMessage by loadErrorMessageState
  var draftPage by draftPageState
  var hasUsablePageSnapshot by hasUsablePageSnapshotState
  var showDirectory by showDirectoryState

  if (!latestSurfaceActive.value) return
  // Each call bumps the generation before launching, so an earlier reload that finishes later sees
  // a mismatch and leaves state untouched.
  val requestGeneration = reloadGeneration + 1
  reloadGeneration = requestGeneration
  // Pages already shown stay visible during a reload; the loading state resets only when nothing
  // is on screen.
  if (activePage == null && pages.isEmpty()) {
    hasLoadedPages = false
  }
  loadErrorMessage = null
  scope.launch {
    runCatching {
      val resolvedSpaceId = repository.resolveDraftSpaceId()
      val repositorySnapshot = repository.loadSnapshot()
      // Remote ids go to the sync only when the snapshot marks them authoritative; otherwise null
      // is passed.
      val syncRemotePageIds = repositorySnapshot.remotePageIds
        .takeIf { repositorySnapshot.remotePageIdsAreAuthoritative }
      repository.syncPendingPages(
        accountId = currentAccountId,
        remotePageIds = syncRemotePageIds,
      )
      // Loaded again so the account snapshot reflects pages written by the sync.
      val accountSnapshot = repository.loadSnapshot()
      resolvedSpaceId to accountSnapshot
    }.onSuccess { (resolvedSpaceId, accountSnapshot) ->
      // Results of a superseded reload are dropped.
      if (latestSurfaceActive.value && requestGeneration == reloadGeneration) {
        val retainedPage = retainedPageSnapshot()
        if (!resolvedSpaceId.isNullOrBlank()) {
          // Only the draft and pages sharing its id with a blank space id get the resolved space;
          // others keep theirs.
          val repairedDraftId = draftPage.id
          draftPage = draftPage.copy(spaceId = resolvedSpaceId)
          activePage = activePage?.let { page ->
            if (page.id == repairedDraftId && page.spaceId.isNullOrBlank()) {
              page.copy(spaceId = resolvedSpaceId)
            } else {
              page
            }
          } ?: activePage
          pages = pages.map { page ->
            if (page.id == repairedDraftId && page.spaceId.isNullOrBlank()) {
              page.copy(spaceId = resolvedSpaceId)
            } else {
              page
            }
          }
        }
        hasLoadedPages = true
        hasUsablePageSnapshot = true
        resolveDurableHandnoteDraft(
          pages = accountSnapshot.pages,
          currentDraftId = draftPage.id,
          currentAccountId = currentAccountId,
          currentSpaceId = resolvedSpaceId,
        )?.let { durableDraft -> draftPage = durableDraft }
        val accountRetainedPage = retainedPage
          ?.takeIf { it.isEligibleRetainedHandnotePage(currentAccountId) }
          ?.takeIf { it.hasContent() }
        val reconciliation = reconcileRetainedHandnotePage(
          mutablePage = accountRetainedPage,
          remotePageIds = accountSnapshot.remotePageIds,
          remotePageIdsAuthoritative = accountSnapshot.remotePageIdsAreAuthoritative,
          currentAccountId = currentAccountId,
          currentSpaceId = resolvedSpaceId,
          newLocalId = System.currentTimeMillis(),
        )
        val replayPage = reconciliation.page

        // Only a replay page with a new id is persisted; one that kept the retained id is not
        // written again here.
        if (
          replayPage != null &&
          replayPage.id != accountRetainedPage?.id &&
          replayPage.hasContent()
        ) {
          repository.persistLocalDraftNow(replayPage, currentAccountId)
        }
        // Fires only on remote deletion when the retained page passed the account and content
        // filters; both being null also counts as a match.
        if (
          latestSurfaceActive.value &&
          reconciliation.remoteDeletionDetected &&
          retainedPage?.id == accountRetainedPage?.id
        ) {
          onRetainedPageChanged(replayPage)
        }

        // When the retained page was deleted remotely, its old copies are replaced by the replay page.
        val retainedRemotePageId = accountRetainedPage?.remotePageId?.trim().orEmpty()
        val preservedPages = accountSnapshot.pages
          .filter { pageItem -> pageItem.hasContent() }
          .filterNot { pageItem ->
            reconciliation.remoteDeletionDetected &&
              (
                pageItem.id == accountRetainedPage?.id ||
                  pageItem.remotePageId?.trim() == retainedRemotePageId
                )
          }
          .plus(listOfNotNull(replayPage?.takeIf(JournalPage::hasContent)))
          .distinctBy { pageItem -> pageItem.id }
        pages = preservedPages

        // The current draft already has stored content, so a fresh draft takes its place.
        if (accountSnapshot.pages.any { page -> page.id == draftPage.id && page.hasContent() }) {
          val page = accountSnapshot.pages.first { page -> page.id == draftPage.id }
          draftPage = newHandnoteDraft(
            relationshipSpaceId,
            repository,
            currentAccountId,
            draftPageState,
            page,
          )
        }
        // The directory closes once no pages remain.
        showDirectory = showDirectory && pages.isNotEmpty()
        activePage = resolveActiveHandnotePage(
          currentActiveId = activePage?.id,
          replayPage = replayPage,
          pages = pages,
          currentDraftPage = draftPage,
        )
      }
    }.onFailure { failure ->
      if (failure is CancellationException) throw failure
      if (latestSurfaceActive.value && requestGeneration == reloadGeneration) {
        // Marked loaded even on failure so the error message replaces the loading state.
        hasLoadedPages = true
        loadErrorMessage = releaseUiFailureMessage(failure, "手记暂时无法加载，请检查网络后重试。")
      }
    }
  }
}
