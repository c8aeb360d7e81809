/*
 * Saves a journal draft to the remote space and returns the page the server reports. It checks the
 * session account, resolves the target space, prepares the draft and persists it locally if
 * preparation changed it, then reloads remote pages to choose between a conflict-aware patch, a
 * create or a plain patch. The holder always carries the latest prepared draft, so a caller can
 * still see it if a later step throws.
 */
package com.pelvania.mobile.handbook.journal

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import kotlin.jvm.internal.Ref

internal suspend fun SharedJournalRepository.savePageRemote(
    snapshot: NativeAuthSessionSnapshot,
    currentAccountId: String,
    draft: JournalPage,
    attemptedDraft: Ref.ObjectRef<JournalPage>,
    page: JournalPage,
    draftOwnerAccountId: String,
): JournalPage {
    requireSessionAccount(snapshot, currentAccountId)
    val currentSpaceId = resolveCurrentSpaceId(snapshot)
    val remoteSpaceId = requireRemoteSpace(
        pageSpaceId = draft.spaceId,
        currentSpaceId = currentSpaceId,
        requirePageSpace = draft.remotePageId.isNullOrBlank().not(),
    )
    // A blank owner falls back to the session's account.
    attemptedDraft.element = preparePageForRemote(
        page = draft.copy(ownerAccountId = draft.ownerAccountId.ifBlank { snapshot.accountId }, spaceId = remoteSpaceId),
        session = snapshot,
    )
    // Persists locally only when preparation changed the draft.
    attemptedDraft.element = attemptedDraft.element.takeUnless { it == draft }?.let { persistLocalPage(it) } ?: attemptedDraft.element

    // A remote id of " r7 " becomes "r7"; a blank one becomes null, so the page's local id is used
    // as the key.
    val explicitRemoteId = page.remotePageId?.trim()?.takeIf { it.isNotEmpty() }
    val refreshKey = explicitRemoteId ?: page.id
    val refreshedPages = loadRemotePages(
        session = snapshot,
        requestedSpaceId = attemptedDraft.element.spaceId,
    )
    val refreshedRemote = refreshedPages.firstOrNull { remotePage ->
        remotePage.remotePageId == refreshKey || remotePage.id == page.id
    }

    // A match found remotely is patched against its latest server copy, a page with no remote id
    // is created, and one whose id is not found is patched directly by that id.
    return if (refreshedRemote != null) {
        patchRemotePageWithConflictRecovery(
            session = snapshot,
            latestPage = refreshedRemote,
            draft = attemptedDraft.element,
            currentAccountId = draftOwnerAccountId,
        )
    } else if (explicitRemoteId == null) {
        createRemotePage(
            session = snapshot,
            page = attemptedDraft.element,
            currentAccountId = draftOwnerAccountId,
        )
    } else {
        patchRemotePage(
            session = snapshot,
            page = attemptedDraft.element.copy(remotePageId = explicitRemoteId),
            currentAccountId = draftOwnerAccountId,
        )
    }
}
