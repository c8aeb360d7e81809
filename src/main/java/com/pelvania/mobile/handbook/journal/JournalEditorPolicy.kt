/*
 * Pure decision helpers for the journal editor turn hints and editor flags into a MIME type, a
 * status message, a page choice or action permissions, without keeping any state of their own.
 * resolveHandnotePageAfterSave hands page selection to resolveActiveHandnotePage.
 * reconcileRetainedHandnotePage decides whether a retained page survives a remote listing. Every
 * result depends only on the arguments passed in, so callers must supply the current editor flags
 * on each call.
 */
package com.pelvania.mobile.handbook.journal

import java.util.UUID

internal fun resolveJournalMimeTypeFromHints(
    directMimeType: String?,
    extensionMimeType: String?,
    probedKind: JournalResolvedMediaKind?,
): String? {
    // The direct type wins over the extension type; each is trimmed and lowercased, and only
    // image/ or video/ prefixes count. Example: direct "application/octet-stream" and extension "
    // Image/PNG " gives "image/png". If neither is usable, the probed kind supplies a fixed
    // default, or null when nothing was probed.
    return listOf(directMimeType, extensionMimeType)
        .asSequence()
        .map { it.orEmpty().trim().lowercase() }
        .firstOrNull { it.startsWith("image/") || it.startsWith("video/") }
        ?: when (probedKind) {
            JournalResolvedMediaKind.IMAGE -> "image/jpeg"
            JournalResolvedMediaKind.VIDEO -> "video/mp4"
            null -> null
        }
}

internal fun requireKnownJournalMediaMimeType(value: String?): String {
    val normalized = value?.trim()?.lowercase()
    // Null, blank or non-media values throw IllegalArgumentException carrying the message below.
    require(normalized != null && (normalized.startsWith("image/") || normalized.startsWith("video/"))) {
        "无法识别所选媒体类型。"
    }
    return normalized
}

internal fun journalDeleteResultMessage(result: JournalDeleteResult): String? {
    return when (result) {
        JournalDeleteResult.DELETED_SYNCED -> null
        JournalDeleteResult.DELETED_PENDING -> "页面已标记删除，联网后会继续同步。"
    }
}

internal fun hasJournalExportableContent(
    pageHasContent: Boolean,
    editingText: String?,
): Boolean {
    // Non-blank unsaved editing text counts as content even when the page itself has none yet.
    return pageHasContent || !editingText.isNullOrBlank()
}

internal fun mergeJournalTextDraftIntoPage(page: JournalPage, draft: PageElement.TextElement): JournalPage {
    return page.withElement(draft)
}

internal fun shouldDiscardUnsavedBlankDraftOnExit(
    page: JournalPage,
    persistedPage: JournalPage,
    editingText: String?,
): Boolean {
    // Discarding needs every condition: neither copy has a remote id, content or confirmed
    // metadata, and no non-blank editing text remains.
    return page.remotePageId.isNullOrBlank() &&
        persistedPage.remotePageId.isNullOrBlank() &&
        !persistedPage.hasContent() &&
        !persistedPage.hasConfirmedPageMetadata() &&
        !page.hasConfirmedPageMetadata() &&
        !hasJournalExportableContent(page.hasContent(), editingText)
}

internal fun JournalPage.isEligibleRetainedHandnotePage(accountId: String): Boolean {
    val normalizedAccountId = accountId.trim()
    if (normalizedAccountId.isEmpty()) return false
    // Either owner field matching grants eligibility even for synced pages. A blank account id
    // never qualifies.
    if (ownerAccountId.trim() == normalizedAccountId || draftOwnerAccountId.trim() == normalizedAccountId) {
        return true
    }
    // Without an owner match, only unsynced pages cached for this account qualify, and only if an
    // element or tombstone belongs to the account.
    if (syncState == JournalSyncState.SYNCED) return false
    if (cacheAccountId.trim() != normalizedAccountId) return false
    return elements.any { it.ownerAccountId.trim() == normalizedAccountId } ||
        elementTombstones.any { it.ownerAccountId.trim() == normalizedAccountId }
}

internal fun shouldAdoptIncomingJournalPage(
    incomingPage: JournalPage,
    currentPage: JournalPage,
    hasUnsavedLocalChanges: Boolean,
    hasTextDraft: Boolean,
    isTransforming: Boolean,
    isSaving: Boolean,
    hasUnconfirmedFormatDraft: Boolean = false,
): Boolean {
    // The incoming page replaces the current one only if it has the same id, actually differs, and
    // no local edit, text draft, transform, save or format draft is pending.
    return incomingPage.id == currentPage.id &&
        incomingPage != currentPage &&
        !hasUnsavedLocalChanges &&
        !hasTextDraft &&
        !isTransforming &&
        !isSaving &&
        !hasUnconfirmedFormatDraft
}

internal fun resolveActiveHandnotePage(
    currentPageId: String?,
    retainedPage: JournalPage?,
    storedPages: List<JournalPage>,
    draftPage: JournalPage,
): JournalPage {
    // Only pages with content compete. The order is: the stored page with the current id, then the
    // retained page, then the first stored page, then the draft.
    val stored = storedPages.filter(JournalPage::hasContent)
    return stored.firstOrNull { it.id == currentPageId }
        ?: retainedPage
            ?.takeIf(JournalPage::hasContent)
            ?.takeIf { currentPageId == null || it.id == currentPageId }
        ?: stored.firstOrNull()
        ?: draftPage
}

internal fun resolveHandnotePageAfterSave(
    savedPage: JournalPage,
    currentPageId: String?,
    storedPages: List<JournalPage>,
    draftPage: JournalPage,
): JournalPage {
    return if (savedPage.id == currentPageId) {
        savedPage
    } else {
        // Here savedPage.id differs from currentPageId, so the retained page passes the id check
        // only when currentPageId is null.
        resolveActiveHandnotePage(
            currentPageId = currentPageId,
            retainedPage = savedPage.takeIf(JournalPage::hasContent),
            storedPages = storedPages,
            draftPage = draftPage,
        )
    }
}

internal fun resolveDurableHandnoteDraft(
    pages: List<JournalPage>,
    currentDraftId: String,
    currentAccountId: String,
    currentSpaceId: String?,
): JournalPage? {
    val candidates = pages
        .filter { page ->
            !page.hasContent() &&
                page.remotePageId.isNullOrBlank() &&
                page.hasConfirmedPageMetadata() &&
                page.isLocalDraftOwnedBy(currentAccountId) &&
                page.isInSpace(currentSpaceId)
        }
        .sortedWith(compareBy<JournalPage> { it.updatedAt }.thenBy { it.id })
    // Drafts are sorted by updatedAt, then id. With no match on the current draft id, the latest
    // draft wins, and a tie goes to the larger id.
    return candidates.firstOrNull { it.id == currentDraftId } ?: candidates.lastOrNull()
}

internal fun reconcileRetainedHandnotePage(
    page: JournalPage?,
    remotePageIds: Set<String>,
    remotePageIdsAreAuthoritative: Boolean,
    currentAccountId: String,
    currentSpaceId: String?,
    now: Long,
): HandnoteRetainedPageResolution {
    if (page == null) return HandnoteRetainedPageResolution(null, remoteDeletionDetected = false)
    val retainedRemoteId = page.remotePageId?.trim().orEmpty()
    return when {
        // A non-authoritative listing cannot prove deletion, and a page with no remote id was
        // never uploaded, so both are kept unchanged.
        !remotePageIdsAreAuthoritative || retainedRemoteId.isEmpty() ->
            HandnoteRetainedPageResolution(page, remoteDeletionDetected = false)
        // The listing may hold either the remote id or the local id; both are compared after
        // trimming.
        remotePageIds.any { it.trim() == retainedRemoteId || it.trim() == page.id } ->
            HandnoteRetainedPageResolution(page, remoteDeletionDetected = false)
        // The remote copy is gone. An unsynced page with content is re-created under a new id at
        // version 1 as PENDING_CREATE. A blank account keeps the old owner, and a blank space
        // keeps the old space.
        page.syncState != JournalSyncState.SYNCED && page.hasContent() -> {
            val normalizedAccountId = currentAccountId.trim()
            HandnoteRetainedPageResolution(
                page = page.copy(
                    id = UUID.randomUUID().toString(),
                    remotePageId = null,
                    version = 1,
                    ownerAccountId = normalizedAccountId.ifEmpty { page.ownerAccountId },
                    syncState = JournalSyncState.PENDING_CREATE,
                    createdAt = now,
                    updatedAt = now,
                    draftOwnerAccountId = normalizedAccountId,
                    spaceId = currentSpaceId?.trim()?.takeIf { it.isNotEmpty() } ?: page.spaceId,
                    cacheAccountId = normalizedAccountId,
                ),
                remoteDeletionDetected = true,
            )
        }
        else -> HandnoteRetainedPageResolution(null, remoteDeletionDetected = true)
    }
}

internal fun resolveJournalEditorActionPolicy(
    isActiveSurface: Boolean,
    isSaving: Boolean,
    isCopyingMedia: Boolean,
    isExporting: Boolean,
    isFormatMode: Boolean,
    hasContent: Boolean,
    canDeletePage: Boolean,
    isDeletingPage: Boolean = false,
): JournalEditorActionPolicy {
    // Any running save, media copy, export or delete blocks all three actions, as does format
    // mode. Export and delete also need content.
    val fullEditBusy = isSaving || isCopyingMedia || isExporting || isDeletingPage
    val editableSurface = isActiveSurface && !fullEditBusy
    return JournalEditorActionPolicy(
        canNavigate = editableSurface && !isFormatMode,
        canExport = editableSurface && !isFormatMode && hasContent,
        canDeletePage = editableSurface && !isFormatMode && hasContent && canDeletePage,
    )
}

internal fun shouldAutoFocusStructuredInput(isExistingOwnEntryEdit: Boolean): Boolean = isExistingOwnEntryEdit
