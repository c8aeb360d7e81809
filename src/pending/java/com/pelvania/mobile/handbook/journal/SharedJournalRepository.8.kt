package com.pelvania.mobile.handbook.journal

import android.content.Context
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

class SharedJournalRepository(
    private val context: Context,
    private val apiClient: HandbookApiClient? = null,
    private val connectivityMonitor: JournalConnectivityMonitor? = ConnectivityManagerJournalConnectivityMonitor(context),
) {
    /**
     * Unknown keys are ignored so payloads carrying extra fields still decode instead of failing.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    private fun parseJournalPage(
        remotePage: JournalRemotePageRecord,
        spaceId: String,
    ): JournalPage? {
        // Content that is not valid JSON, or whose root is not an object, yields null.
        val data = runCatching {
            json.parseToJsonElement(remotePage.contentJson).jsonObject
        }.getOrNull() ?: return null
        // Full page stored under "journalPage".
        data["journalPage"]?.asJsonObjectOrNull()?.let { payload ->
            return try {
                // Owner precedence is the remote record's owner, then its creator, then a
                // non-blank owner inside the payload, then a top-level "ownerAccountId", else
                // empty. The same chain is passed as the fallback so that elements and tombstones
                // with no owner inherit it.
                json.decodeFromString(JournalPage.serializer(), payload.toString()).migrateLegacyFormat().run {
                    normalizePageOwnership(
                        copy(
                            remotePageId = remotePage.id,
                            version = remotePage.version,
                            ownerAccountId = remotePage.ownerAccountId
                                ?: remotePage.createdByAccountId
                                ?: this@run.ownerAccountId.takeIf { it.isNotBlank() }
                                ?: data.stringValue("ownerAccountId").orEmpty(),
                            title = title.trim(),
                            syncState = JournalSyncState.SYNCED,
                            spaceId = spaceId,
                        ),
                        remotePage.ownerAccountId
                            ?: remotePage.createdByAccountId
                            ?: this@run.ownerAccountId.takeIf { it.isNotBlank() }
                            ?: data.stringValue("ownerAccountId").orEmpty(),
                    )
                }.sanitizeRemoteMediaUris()
            } catch (e: IllegalArgumentException) {
                // Serialization failures extend IllegalArgumentException, so a malformed
                // "journalPage" returns null here rather than falling through to the "blocks"
                // formats.
                null
            }
        }
        // Story payload stored as structured "blocks".
        data["blocks"]?.asJsonArrayOrNull()?.let { blocks ->
            parseRelationshipHandbookStoryBlocks(blocks, json)?.let { payload ->
                val ownerAccountId = remotePage.ownerAccountId
                    ?: remotePage.createdByAccountId
                    ?: payload.elements.firstOrNull { it.ownerAccountId.isNotBlank() }?.ownerAccountId
                    ?: data.stringValue("ownerAccountId").orEmpty()
                // The payload's pageId is used as the local id only when it is non-blank. Missing
                // or non-positive canvas sizes default to 1080 by 1600, and the background
                // transform is normalized against that same size.
                return JournalPage(
                    id = payload.pageId?.takeIf { it.isNotBlank() } ?: remotePage.id,
                    remotePageId = remotePage.id,
                    version = remotePage.version,
                    ownerAccountId = ownerAccountId,
                    title = (payload.title ?: "").trim(),
                    backgroundType = payload.backgroundType ?: JournalBackgroundType.LINED,
                    backgroundTransform = (payload.backgroundTransform ?: JournalBackgroundTransform())
                        .normalized(
                            canvasWidth = payload.canvasWidth?.takeIf { it > 0f } ?: 1080f,
                            canvasHeight = payload.canvasHeight?.takeIf { it > 0f } ?: 1600f,
                        ),
                    backgroundColorRole = payload.backgroundColorRole ?: JournalTextColorRole.ON_SURFACE,
                    elements = payload.elements,
                    elementTombstones = payload.elementTombstones,
                    syncState = JournalSyncState.SYNCED,
                    canvasWidth = payload.canvasWidth?.takeIf { it > 0f } ?: 1080f,
                    canvasHeight = payload.canvasHeight?.takeIf { it > 0f } ?: 1600f,
                    spaceId = spaceId,
                ).migrateLegacyFormat(
                    hasStoredBackgroundType = payload.backgroundType != null,
                    hasStoredBackgroundTransform = payload.backgroundTransform != null,
                ).run {
                    normalizePageOwnership(this, ownerAccountId)
                }.sanitizeRemoteMediaUris()
            }
        }
        // Oldest format: a caption or plain text blocks, turned into a single text element.
        val caption = data.stringValue("caption") ?: parseLegacyBlocks(data["blocks"]?.asJsonArrayOrNull()) ?: return null
        val ownerAccountId = remotePage.ownerAccountId
            ?: remotePage.createdByAccountId
            ?: data.stringValue("ownerAccountId").orEmpty()
        // The oldest format becomes one text element in a fixed 780 by 240 box at (120, 180).
        return JournalPage(
            id = remotePage.id,
            remotePageId = remotePage.id,
            version = remotePage.version,
            ownerAccountId = ownerAccountId,
            title = (data.stringValue("title") ?: "").trim(),
            backgroundType = JournalBackgroundType.LINED,
            backgroundColorRole = JournalTextColorRole.ON_SURFACE,
            elements = listOf(
                PageElement.TextElement(
                    ownerAccountId = ownerAccountId,
                    x = 120f,
                    y = 180f,
                    width = 780f,
                    height = 240f,
                    zIndex = 1,
                    text = caption.trim(),
                ),
            ),
            spaceId = spaceId,
        )
    }

    /**
     * Blocks without a string "text" are skipped. For example, [{"text":"a"},{"x":1},{"text":"b"}]
     * gives "a\nb". A blank result gives null.
     */
    private fun parseLegacyBlocks(blocks: JsonArray?): String? {
        return blocks
            ?.mapNotNull { element -> element.asJsonObjectOrNull()?.stringValue("text") }
            ?.joinToString(separator = "\n")
            ?.takeIf { it.isNotBlank() }
    }

    private fun journalContent(page: JournalPage): String =
        page.toRelationshipHandbookStoryContent(json).toString()

    private fun mergePendingLocalPage(
        remotePage: JournalPage,
        pendingLocalPage: JournalPage,
        currentAccountId: String,
    ): JournalPage {
        // The merged page keeps the later of the two updatedAt values.
        val mergedMetadata = remotePage.mergeEditableMetadataFrom(
            local = pendingLocalPage,
            updatedAt = maxOf(remotePage.updatedAt, pendingLocalPage.updatedAt),
            includePageMetadata = remotePage.shouldApplyLocalPageMetadata(
                local = pendingLocalPage,
                currentAccountId = currentAccountId,
            ),
        )
        val mergedElements = remotePage.mergeJournalElementContent(
            local = pendingLocalPage,
            currentAccountId = currentAccountId,
        )
        // Sync state and the metadata draft owner come from the pending local page. The space
        // always comes from the remote page. Both account fields are set to the trimmed current
        // account.
        return mergedMetadata.copy(
            elements = mergedElements.elements,
            elementTombstones = mergedElements.tombstones,
            syncState = pendingLocalPage.syncState,
            draftOwnerAccountId = currentAccountId.trim(),
            pageMetadataDraftOwnerAccountId = pendingLocalPage.pageMetadataDraftOwnerAccountId,
            spaceId = remotePage.spaceId,
            localAccountId = currentAccountId.trim(),
        ).withLocalMediaUrisFrom(pendingLocalPage)
    }

    /**
     * Only blank owners are filled. If the page owner and the fallback are both blank, elements
     * stay blank.
     */
    private fun normalizePageOwnership(page: JournalPage, fallbackOwnerAccountId: String): JournalPage {
        val pageOwnerAccountId = page.ownerAccountId.ifBlank { fallbackOwnerAccountId }
        return page.copy(
            ownerAccountId = pageOwnerAccountId,
            elements = page.elements.map { element ->
                if (element.ownerAccountId.isNotBlank()) element else when (element) {
                    is PageElement.TextElement -> element.copy(ownerAccountId = pageOwnerAccountId)
                    is PageElement.ImageElement -> element.copy(ownerAccountId = pageOwnerAccountId)
                    is PageElement.VideoElement -> element.copy(ownerAccountId = pageOwnerAccountId)
                    is PageElement.StickerElement -> element.copy(ownerAccountId = pageOwnerAccountId)
                    is PageElement.FormatElement -> element.copy(ownerAccountId = pageOwnerAccountId)
                    is PageElement.BrushElement -> element.copy(ownerAccountId = pageOwnerAccountId)
                }
            },
            elementTombstones = page.elementTombstones.map { tombstone ->
                if (tombstone.ownerAccountId.isNotBlank()) tombstone
                else tombstone.copy(ownerAccountId = pageOwnerAccountId)
            },
        )
    }

    /**
     * A blank local remotePageId never matches by remote id, so two pages that both lack one match
     * only when their ids are equal.
     */
    private fun pagesRepresentSame(localPage: JournalPage, remotePage: JournalPage): Boolean {
        val localRemotePageId = localPage.remotePageId?.trim().orEmpty()
        val remoteRemotePageId = remotePage.remotePageId?.trim().orEmpty()
        return localPage.id == remotePage.id ||
            (localRemotePageId.isNotEmpty() &&
                (localRemotePageId == remoteRemotePageId || localRemotePageId == remotePage.id))
    }

    /**
     * Local media URIs replace remote ones only for elements with the same id and type whose local
     * URI is non-blank. Elements with no local match are unchanged.
     */
    private fun JournalPage.withLocalMediaUrisFrom(localPage: JournalPage): JournalPage {
        val localElementsById = localPage.elements.associateBy { element -> element.id }
        return copy(
            elements = elements.map { element ->
                val localElement = localElementsById[element.id]
                when {
                    element is PageElement.ImageElement &&
                        localElement is PageElement.ImageElement &&
                        localElement.uri.isNotBlank() ->
                        element.copy(uri = localElement.uri)
                    element is PageElement.VideoElement &&
                        localElement is PageElement.VideoElement -> {
                        if (localElement.uri.isNotBlank()) {
                            // A video's duration is taken together with its local URI, so the two
                            // always describe the same file.
                            element.copy(uri = localElement.uri, durationMs = localElement.durationMs)
                        } else {
                            element
                        }
                    }
                    else -> element
                }
            },
        )
    }
}
