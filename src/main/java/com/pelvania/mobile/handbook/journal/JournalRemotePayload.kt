/*
 * Converts a journal page to and from a remote story made of JSON blocks. The writer normalizes
 * the page's background and drops format elements. It then serializes the page with the page
 * serializer and emits one page block holding metadata and tombstones, followed by one element
 * block per serialized element. The reader reverses this: it finds the page block by its kind,
 * decodes each element block with the element serializer and reads the scalar fields leniently.
 * Fields that are missing or malformed become null or defaults rather than errors.
 */
package com.pelvania.mobile.handbook.journal

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Schema tag written into every block; the parser matches blocks only by kind and never checks
 * this value.
 */
internal const val JOURNAL_REMOTE_BLOCK_SCHEMA = "pelvania.journal.blocks.v1"
internal const val JOURNAL_REMOTE_PAGE_BLOCK_KIND = "pelvania_journal_page"
internal const val JOURNAL_REMOTE_ELEMENT_BLOCK_KIND = "pelvania_journal_element"

/**
 * Element JSON is produced by the same serializer the parser decodes with, so element blocks
 * round-trip through PageElement.serializer().
 */
internal fun JournalPage.toRelationshipHandbookStoryContent(json: Json): JsonObject {
    val pageBackgroundType = effectiveBackgroundType()
    // The transform is normalized against the page's own canvas size before export, so the page
    // block carries the normalized values rather than the stored ones.
    val pageBackgroundTransform = effectiveBackgroundTransform().normalized(canvasWidth, canvasHeight)
    val normalizedPage = copy(
        backgroundType = pageBackgroundType,
        backgroundTransform = pageBackgroundTransform,
        elements = elements.filterNot { element -> element is PageElement.FormatElement }
    ).toRemotePayload()
    // Encoding and then reparsing yields each element's JSON exactly as the serializer writes it;
    // those JSON elements are embedded unchanged in element blocks.
    val pageJson = json.encodeToString(JournalPage.serializer(), normalizedPage)
    val parsedPage = json.parseToJsonElement(pageJson).jsonObject
    // A page without an elements array still produces a valid story containing only the page
    // block.
    val elements = parsedPage["elements"]?.jsonArray ?: JsonArray(emptyList())

    // The first block carries the page metadata, followed by one block per element.
    return buildJsonObject {
        put("title", JsonPrimitive(normalizedPage.title.trim()))
        put("caption", JsonPrimitive(journalStoryCaption(normalizedPage)))
        put(
            "blocks",
            buildJsonArray {
                add(
                    buildJsonObject {
                        put("kind", JsonPrimitive(JOURNAL_REMOTE_PAGE_BLOCK_KIND))
                        put("schema", JsonPrimitive(JOURNAL_REMOTE_BLOCK_SCHEMA))
                        put("pageId", JsonPrimitive(normalizedPage.id))
                        put("title", JsonPrimitive(normalizedPage.title.trim()))
                        put("backgroundType", JsonPrimitive(normalizedPage.backgroundType.name))
                        put("backgroundColorRole", JsonPrimitive(normalizedPage.backgroundColorRole.name))
                        put(
                            "backgroundTransform",
                            buildJsonObject {
                                put("scale", JsonPrimitive(normalizedPage.backgroundTransform.scale))
                                put("offsetX", JsonPrimitive(normalizedPage.backgroundTransform.offsetX))
                                put("offsetY", JsonPrimitive(normalizedPage.backgroundTransform.offsetY))
                                put("rotation", JsonPrimitive(normalizedPage.backgroundTransform.rotation))
                            }
                        )
                        put("canvasWidth", JsonPrimitive(normalizedPage.canvasWidth))
                        put("canvasHeight", JsonPrimitive(normalizedPage.canvasHeight))
                        put(
                            "elementTombstones",
                            buildJsonArray {
                                // Tombstones travel inside the page block, so they survive even
                                // when the page has no elements.
                                normalizedPage.elementTombstones.forEach { tombstone ->
                                    add(
                                        buildJsonObject {
                                            put("id", JsonPrimitive(tombstone.id))
                                            put("ownerAccountId", JsonPrimitive(tombstone.ownerAccountId))
                                            put("version", JsonPrimitive(tombstone.version))
                                            put("updatedAt", JsonPrimitive(tombstone.updatedAt))
                                        }
                                    )
                                }
                            }
                        )
                    }
                )
                elements.forEach { element: JsonElement ->
                    add(
                        buildJsonObject {
                            put("kind", JsonPrimitive(JOURNAL_REMOTE_ELEMENT_BLOCK_KIND))
                            put("schema", JsonPrimitive(JOURNAL_REMOTE_BLOCK_SCHEMA))
                            put("element", element)
                        }
                    )
                }
            }
        )
    }
}

/**
 * Returns null only when no page block is present; any other bad input just loses the affected
 * field or item.
 */
internal fun parseRelationshipHandbookStoryBlocks(blocks: JsonArray, json: Json): JournalRemoteStoryPayload? {
    // Blocks that are not JSON objects are skipped instead of failing the whole parse.
    val blockObjects = blocks.mapNotNull { it.asRemoteObjectOrNull() }
    // If several page blocks exist, only the first one is used.
    val pageBlock = blockObjects.firstOrNull { block ->
        block.stringValue("kind") == JOURNAL_REMOTE_PAGE_BLOCK_KIND
    } ?: return null
    val pageTransform = pageBlock["backgroundTransform"]?.asRemoteObjectOrNull()
    val elements = blockObjects
        .filter { block -> block.stringValue("kind") == JOURNAL_REMOTE_ELEMENT_BLOCK_KIND }
        .mapNotNull { block ->
            val elementObject = block["element"]?.asRemoteObjectOrNull() ?: return@mapNotNull null
            // An element that fails to decode is silently dropped, so one corrupt block does not
            // discard the rest of the page.
            runCatching {
                json.decodeFromString(PageElement.serializer(), elementObject.toString())
            }.getOrNull()
        }
    val tombstones = pageBlock["elementTombstones"]
        ?.asJsonArrayOrNull()
        ?.mapNotNull { tombstone ->
            val tombstoneObject = tombstone.asRemoteObjectOrNull() ?: return@mapNotNull null
            // A tombstone without an id is dropped; other missing fields fall back to an empty
            // owner, version 1 and updatedAt 0.
            val id = tombstoneObject.stringValue("id") ?: return@mapNotNull null
            JournalElementTombstone(
                id = id,
                ownerAccountId = tombstoneObject.stringValue("ownerAccountId").orEmpty(),
                version = tombstoneObject.intValue("version") ?: 1,
                updatedAt = tombstoneObject.longValue("updatedAt") ?: 0L
            )
        }
        .orEmpty()

    // Enum names that no longer match a constant become null rather than throwing, because valueOf
    // runs inside runCatching.
    return JournalRemoteStoryPayload(
        pageId = pageBlock.stringValue("pageId"),
        title = pageBlock.stringValue("title"),
        backgroundType = pageBlock.stringValue("backgroundType")
            ?.let { value -> runCatching { JournalBackgroundType.valueOf(value) }.getOrNull() },
        backgroundTransform = pageTransform?.let { transform ->
            JournalBackgroundTransform(
                scale = transform.floatValue("scale") ?: 1f,
                offsetX = transform.floatValue("offsetX") ?: 0f,
                offsetY = transform.floatValue("offsetY") ?: 0f,
                rotation = transform.floatValue("rotation") ?: 0f
            )
        },
        backgroundColorRole = pageBlock.stringValue("backgroundColorRole")
            ?.let { value -> runCatching { JournalTextColorRole.valueOf(value) }.getOrNull() },
        canvasWidth = pageBlock.floatValue("canvasWidth"),
        canvasHeight = pageBlock.floatValue("canvasHeight"),
        elements = elements,
        elementTombstones = tombstones
    )
}

/**
 * Counts are taken from the page passed in, so elements filtered out before the call are not
 * counted.
 */
private fun journalStoryCaption(page: JournalPage): String {
    val textCount = page.elements.count { element -> element is PageElement.TextElement }
    val imageCount = page.elements.count { element -> element is PageElement.ImageElement }
    val videoCount = page.elements.count { element -> element is PageElement.VideoElement }
    val stickerCount = page.elements.count { element -> element is PageElement.StickerElement }
    val brushCount = page.elements.count { element -> element is PageElement.BrushElement }
    return "手记页：文字$textCount 图片$imageCount 视频$videoCount 表情$stickerCount 画笔$brushCount"
}

/**
 * JsonElement.jsonObject throws for arrays and primitives; runCatching turns that into null.
 */
private fun JsonElement.asRemoteObjectOrNull(): JsonObject? = runCatching { jsonObject }.getOrNull()

/**
 * Non-finite results are rejected. For example, a scale of "NaN" yields null here, and the
 * transform then falls back to a scale of 1f.
 */
private fun JsonObject.floatValue(key: String): Float? = stringValue(key)
    ?.toFloatOrNull()
    ?.takeIf { value -> value.isFinite() }

/**
 * Parsing is strict integer parsing, so a version such as "2.0" yields null and the tombstone gets
 * version 1.
 */
private fun JsonObject.intValue(key: String): Int? = stringValue(key)
    ?.toIntOrNull()

private fun JsonObject.longValue(key: String): Long? = stringValue(key)
    ?.toLongOrNull()
