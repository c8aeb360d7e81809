/*
 * Decides which page to keep locally after a remote write is acknowledged, from the page that was
 * sent, the page that came back and the page now cached. A pending delete stays pending. A draft
 * unchanged since the send adopts the acknowledgement with the sent content. A changed draft keeps
 * the cached content and is queued for another sync. The private helper at the end decides whether
 * the draft changed.
 */
package com.pelvania.mobile.handbook.journal

/**
 * Accepts network success without overwriting a newer local draft or delete.
 */
fun reconcileJournalRemoteAcknowledgement(
    attemptedPage: JournalPage,
    acknowledgedPage: JournalPage,
    cachedPage: JournalPage?,
    currentAccountId: String = attemptedPage.draftOwnerAccountId
): JournalPage? {
    // A null cache returns null rather than building a page from the acknowledgement alone.
    cachedPage ?: return null
    // A pending delete outranks the acknowledgement. The cached page keeps its state and content,
    // gains the acknowledged remote id only if it has none, and takes the larger version: cached 3
    // and acknowledged 5 give 5.
    if (cachedPage.syncState == JournalSyncState.PENDING_DELETE) {
        return cachedPage.copy(
            remotePageId = cachedPage.remotePageId ?: acknowledgedPage.remotePageId,
            version = maxOf(cachedPage.version, acknowledgedPage.version)
        )
    }

    // When the acknowledgement carries an owner, its metadata draft is checked; otherwise the
    // cached page's is used. The attempted page is checked in both cases.
    val authoritativeOwner = acknowledgedPage.ownerAccountId.trim()
    // This flag also decides whether metadata fields take part in the comparison below. When it is
    // false, only id, elements and tombstones must match.
    val pageMetadataBelongsToCurrentReconciliation = if (authoritativeOwner.isNotEmpty()) {
        acknowledgedPage.hasLocalPageMetadataDraftBy(currentAccountId) ||
            attemptedPage.hasLocalPageMetadataDraftBy(currentAccountId)
    } else {
        cachedPage.hasLocalPageMetadataDraftBy(currentAccountId) ||
            attemptedPage.hasLocalPageMetadataDraftBy(currentAccountId)
    }
    // A match means the cache still equals what was sent, so the acknowledged page supplies the
    // sync fields while the content comes from the attempted page.
    if (
        cachedPage.sameJournalDraftIgnoringSyncMetadata(
            attemptedPage,
            comparePageMetadata = pageMetadataBelongsToCurrentReconciliation
        )
    ) {
        // Keep the attempted elements, and the attempted page metadata when it is a local draft.
        return acknowledgedPage.copy(
            title = if (pageMetadataBelongsToCurrentReconciliation) {
                // Every metadata field follows the same flag: attempted values for this
                // reconciliation's draft, acknowledged values otherwise.
                attemptedPage.title
            } else {
                acknowledgedPage.title
            },
            backgroundType = if (pageMetadataBelongsToCurrentReconciliation) {
                attemptedPage.backgroundType
            } else {
                acknowledgedPage.backgroundType
            },
            backgroundTransform = if (pageMetadataBelongsToCurrentReconciliation) {
                attemptedPage.backgroundTransform
            } else {
                acknowledgedPage.backgroundTransform
            },
            backgroundColorRole = if (pageMetadataBelongsToCurrentReconciliation) {
                attemptedPage.backgroundColorRole
            } else {
                acknowledgedPage.backgroundColorRole
            },
            canvasWidth = if (pageMetadataBelongsToCurrentReconciliation) {
                attemptedPage.canvasWidth
            } else {
                acknowledgedPage.canvasWidth
            },
            canvasHeight = if (pageMetadataBelongsToCurrentReconciliation) {
                attemptedPage.canvasHeight
            } else {
                acknowledgedPage.canvasHeight
            },
            elements = attemptedPage.elements,
            elementTombstones = attemptedPage.elementTombstones,
        )
    }

    // Some data landed after the cloud write started; retain it as a retry/update.
    return cachedPage.copy(
        remotePageId = cachedPage.remotePageId?.trim()?.takeIf { it.isNotEmpty() }
            ?: acknowledgedPage.remotePageId?.trim()?.takeIf { it.isNotEmpty() },
        syncState = when {
            // A cached page already pending or in error keeps its state. The remote id is the
            // cached trimmed non-blank id, then the acknowledged one, else null.
            cachedPage.syncState != JournalSyncState.SYNCED -> cachedPage.syncState
            // A SYNCED but changed cache is requeued: as an update when the acknowledgement has a
            // remote id, otherwise as a create.
            !acknowledgedPage.remotePageId.isNullOrBlank() -> JournalSyncState.PENDING_UPDATE
            else -> JournalSyncState.PENDING_CREATE
        },
        version = maxOf(cachedPage.version, acknowledgedPage.version)
    )
}

/**
 * Ignores sync state, version and remote id, and compares metadata only when comparePageMetadata
 * is true.
 */
private fun JournalPage.sameJournalDraftIgnoringSyncMetadata(
    other: JournalPage,
    comparePageMetadata: Boolean
): Boolean =
    id == other.id &&
        elements == other.elements &&
        elementTombstones == other.elementTombstones &&
        (!comparePageMetadata || (
            title == other.title &&
            backgroundType == other.backgroundType &&
            backgroundTransform == other.backgroundTransform &&
            backgroundColorRole == other.backgroundColorRole &&
            canvasWidth == other.canvasWidth &&
            canvasHeight == other.canvasHeight
        ))
