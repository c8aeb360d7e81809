/*
 * Validates the server's private saved content JSON and turns it into client models: collections,
 * chat notes, creation operations, quotas, notices, and delete and consume receipts. It also
 * builds the request bodies and paths sent back. Each response parser first calls
 * assertResponseFieldsAreSafe, then reads the required fields and checks them against fixed
 * contract limits. Any mismatch throws, so no partly checked object is returned. Items go through
 * parsePrivateSavedContentItemObject, which hands them to the collection or note parser by kind.
 * Both share the conversation, message and content validators, and the SUMMARY or DETAIL wire
 * shape picks which field set and limits apply.
 */
package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonString

/**
 * parsePrivateSavedContentQuota requires collectionItems.limit to equal this exactly, so a
 * different server limit makes quota parsing fail.
 */
private const val PRIVATE_SAVED_CONTENT_COLLECTION_LIMIT = 500
/**
 * parsePrivateSavedContentQuota requires chatNotes.limit to equal this exactly; any other value
 * fails the quota parse.
 */
private const val PRIVATE_SAVED_CONTENT_NOTE_LIMIT = 200
/**
 * 2 * 1024 * 1024 * 1024 = 2147483648 bytes. It is built from Long operands so the product cannot
 * overflow Int. parseStorageQuota requires storage.limitBytes to equal it.
 */
private const val PRIVATE_SAVED_CONTENT_STORAGE_LIMIT_BYTES = 2L * 1024L * 1024L * 1024L
/**
 * 300 * 1024 * 1024 = 314572800 bytes. It serves both as the exact expected storage.itemLimitBytes
 * and as the inclusive upper bound for a media content's byteSize.
 */
private const val PRIVATE_SAVED_CONTENT_MAX_ITEM_BYTES = 300L * 1024L * 1024L
/**
 * Used only as the cap on conversation.displayName, counted in UTF-16 chars.
 */
private const val PRIVATE_SAVED_CONTENT_MAX_IDENTIFIER_LENGTH = 255
/**
 * Length cap on senderRole, applied only when unknown roles are allowed, which is the chat note
 * path.
 */
private const val PRIVATE_SAVED_CONTENT_MAX_SENDER_ROLE_LENGTH = 64
/**
 * Length cap on contentType, applied only when unknown content types are allowed, which is the
 * chat note path.
 */
private const val PRIVATE_SAVED_CONTENT_MAX_CONTENT_TYPE_LENGTH = 128
/**
 * Maximum number of preview messages in a collection summary; collection details are bounded only
 * by the snapshot limits.
 */
private const val PRIVATE_SAVED_CONTENT_MAX_PREVIEW_MESSAGES = 3
/**
 * Shared upper bound for snapshotCount, for the parsed message list and for the number of
 * selectedMessageIds in a multi-select request.
 */
private const val PRIVATE_SAVED_CONTENT_MAX_SNAPSHOTS = 100

/**
 * Keys rejected inside any response object that reaches findFirstNestedKey, through both
 * assertNoLegacyOrPrivateFields and assertResponseFieldsAreSafe. Adding a name here makes every
 * response containing that key fail to parse.
 */
internal val PRIVATE_SAVED_CONTENT_FORBIDDEN_RESPONSE_FIELDS = setOf(
    "assetKind",
    "explicitMemoryId",
    "sourceMessageId",
    "sourceMessageIds",
    "sourceConversationId",
    "sourceConversationIds",
    "sourceCreatedAt",
    "sourceMessageKind",
    "senderAccountId",
    "senderType",
    "senderAiIdentity",
    "copiedText",
    "copiedPayload",
    "currentRestorationRevision",
    "aiSummary",
    "objectKey",
    "bucketKey",
    "task",
    "taskId",
    "taskVersion",
    "provider",
    "model",
    "agentRunId",
    "agentSessionId",
    "generationMetadata",
    "internalEvidenceId",
    "privateAccountId"
)

/**
 * The allowed-field sets that follow go to assertResponseFieldsAreSafe. Only the notice set and
 * the unknown-content set contain "id". Every other object in this file therefore fails if it
 * carries a top-level "id" key.
 */
private val PRIVATE_SAVED_CONTENT_PAGE_FIELDS = setOf("items", "nextCursor")
private val PRIVATE_SAVED_CONTENT_COLLECTION_CREATE_RESPONSE_FIELDS =
    setOf("collection", "replayed")
private val PRIVATE_SAVED_CONTENT_NOTE_CREATE_RESPONSE_FIELDS = setOf("operation", "replayed")
private val PRIVATE_SAVED_CONTENT_COLLECTION_SUMMARY_FIELDS = setOf(
    "kind",
    "collectionId",
    "status",
    "conversation",
    "eventAt",
    "snapshotCount",
    "preview",
    "createdAt",
    "failureCode"
)
private val PRIVATE_SAVED_CONTENT_COLLECTION_DETAIL_FIELDS = setOf(
    "kind",
    "collectionId",
    "status",
    "conversation",
    "originScope",
    "eventAt",
    "snapshotCount",
    "snapshots",
    "createdAt",
    "failureCode"
)
private val PRIVATE_SAVED_CONTENT_CONVERSATION_FIELDS = setOf("displayName", "avatarUrl")
private val PRIVATE_SAVED_CONTENT_SNAPSHOT_FIELDS = setOf(
    "snapshotId",
    "contentType",
    "senderRole",
    "occurredAt",
    "isAnchor",
    "content"
)
private val PRIVATE_SAVED_CONTENT_PREVIEW_FIELDS = setOf(
    "contentType",
    "senderRole",
    "occurredAt",
    "content"
)
private val PRIVATE_SAVED_CONTENT_NOTE_SUMMARY_FIELDS = setOf(
    "kind",
    "noteId",
    "status",
    "generationOutcome",
    "conversation",
    "eventAt",
    "snapshotCount",
    "title",
    "preview",
    "contentModifiedAt",
    "createdAt",
    "failureCode"
)
/**
 * A note detail allows everything a summary does, plus originScope, snapshots, body and
 * currentRevision.
 */
private val PRIVATE_SAVED_CONTENT_NOTE_DETAIL_FIELDS =
    PRIVATE_SAVED_CONTENT_NOTE_SUMMARY_FIELDS + setOf("originScope", "snapshots", "title", "body", "currentRevision")
private val PRIVATE_SAVED_CONTENT_NOTE_REVISION_FIELDS = setOf(
    "revision",
    "title",
    "body",
    "outcome",
    "lastModifiedAt",
    "lastModifiedBy"
)
/**
 * The revision outcome and author are matched exactly, without the trimming or lowercasing used
 * for status, outcome and kind enums. A value of "Full" therefore fails.
 */
private val PRIVATE_SAVED_CONTENT_NOTE_REVISION_OUTCOMES = setOf("full", "partial", "no_result")
private val PRIVATE_SAVED_CONTENT_NOTE_REVISION_AUTHORS = setOf("you", "pelvania")
private val PRIVATE_SAVED_CONTENT_OPERATION_FIELDS = setOf(
    "operationId",
    "status",
    "noteId",
    "failureCode",
    "createdAt",
    "updatedAt"
)
private val PRIVATE_SAVED_CONTENT_COUNT_QUOTA_FIELDS = setOf("used", "limit")
private val PRIVATE_SAVED_CONTENT_STORAGE_QUOTA_FIELDS = setOf(
    "retainedBytes",
    "reservedBytes",
    "limitBytes",
    "itemLimitBytes"
)
private val PRIVATE_SAVED_CONTENT_QUOTA_FIELDS = setOf(
    "collectionItems",
    "chatNotes",
    "storage",
    "taskInProgress"
)
private val PRIVATE_SAVED_CONTENT_NOTICE_FIELDS = setOf("id", "noteId", "kind", "copy", "createdAt")
/**
 * parsePrivateSavedContentStatus accepts any enum entry. This set narrows it, so a note-only
 * status on a collection fails with "Unsupported chat collection status".
 */
private val PRIVATE_SAVED_CONTENT_COLLECTION_STATUSES = setOf(
    PrivateSavedContentStatus.COPYING,
    PrivateSavedContentStatus.SAVED,
    PrivateSavedContentStatus.COPY_FAILED
)
/**
 * This set is the note-side counterpart: it rejects collection statuses such as COPYING on a chat
 * note.
 */
private val PRIVATE_SAVED_CONTENT_NOTE_STATUSES = setOf(
    PrivateSavedContentStatus.GENERATING,
    PrivateSavedContentStatus.READY,
    PrivateSavedContentStatus.GENERATION_FAILED
)

/**
 * Collections must use one of these roles exactly. They are also the only roles that get a fixed
 * label in privateSavedContentSenderDisplayName.
 */
private val PRIVATE_SAVED_CONTENT_KNOWN_SENDER_ROLES =
    setOf("you", "other", "pelvania", "system")

/**
 * Content types with a dedicated field set in parsePrivateSavedContentContent. Any other type is
 * accepted only when allowUnknownValues is true.
 */
private val PRIVATE_SAVED_CONTENT_CONTENT_TYPES =
    setOf("text", "static_card", "image", "voice", "video", "file")

/**
 * Field set for unrecognized content types on notes. It includes "id", so only such content
 * objects may carry a top-level id.
 */
private val PRIVATE_SAVED_CONTENT_UNKNOWN_CONTENT_FIELDS = setOf(
    "id",
    "text",
    "title",
    "subtitle",
    "body",
    "label",
    "displayText",
    "caption",
    "fileName",
    "readUrl",
    "readUrlExpiresAt",
    "mimeType",
    "mediaKey",
    "durationMs",
    "width",
    "height",
    "byteSize",
    "cardType",
    "imageMediaKey"
)

/**
 * originScope must be one of these on detail shapes. Summaries read it but do not check it.
 */
private val PRIVATE_SAVED_CONTENT_ORIGIN_SCOPES = setOf(
    "personal_space",
    "active_relationship",
    "historical_relationship"
)

/**
 * Trims and lowercases before matching wireValue, so " SAVED " becomes "saved" and matches only if
 * an entry has that wire value. No match throws IllegalStateException via error().
 */
fun parsePrivateSavedContentStatus(value: String): PrivateSavedContentStatus {
    val normalized = value.trim().lowercase()
    return PrivateSavedContentStatus.entries.firstOrNull { it.wireValue == normalized }
        ?: error("Unsupported private saved content status: $normalized")
}

/**
 * Convenience wrapper that parses a full page and discards nextCursor.
 */
internal fun parsePrivateSavedContentItems(
    rawJson: String,
    currentAccountId: String
): List<PrivateSavedContentItem> {
    return parsePrivateSavedContentPage(rawJson, currentAccountId).items
}

internal fun parsePrivateSavedContentPage(
    rawJson: String,
    currentAccountId: String
): PrivateSavedContentListPage {
    // Leading whitespace is trimmed first, so a body such as " [ ... ]" is still caught by the
    // array check.
    val trimmed = rawJson.trim()
    // A top-level JSON array is rejected with this message before SimpleJsonObject.parse runs.
    require(!trimmed.startsWith("[")) {
        "A private saved content page must be an object."
    }

    val json = SimpleJsonObject.parse(trimmed)
    // The page level allows only items and nextCursor; each item gets its own field checks below.
    json.assertResponseFieldsAreSafe(
        "private saved content page",
        PRIVATE_SAVED_CONTENT_PAGE_FIELDS
    )
    // items must be present as an array; an empty array yields an empty page.
    val assets = json.array("items") ?: throw IllegalArgumentException("items is required")
    // The 100-entry cap is checked before any item is parsed, so an oversized page fails without
    // per-item work.
    require(assets.length() <= 100) {
        "items cannot contain more than 100 entries."
    }
    // Items are parsed as SUMMARY shapes in server order, then sorted newest first by savedAt.
    // savedAt is createdAt for collections and contentModifiedAt for notes. sortedByDescending is
    // stable, so equal timestamps keep server order.
    return PrivateSavedContentListPage(
        items = List(assets.length()) { index ->
            val asset = assets.obj(index) ?: throw IllegalArgumentException("items must contain objects")
            parsePrivateSavedContentItemObject(
                asset = asset,
                currentAccountId = currentAccountId,
                expectedShape = PrivateSavedContentWireShape.SUMMARY
            )
        }.sortedByDescending { it.savedAt.privateSavedContentInstant() },
        nextCursor = json.requiredNullableString("nextCursor")?.also { cursor ->
            require(cursor.length <= 2048) { "nextCursor cannot exceed 2048 characters." }
        }
    )
}

/**
 * Single-item fetches use the DETAIL shape, so the item must carry snapshots and a valid
 * originScope.
 */
internal fun parsePrivateSavedContentItem(
    rawJson: String,
    currentAccountId: String
): PrivateSavedContentItem {
    return parsePrivateSavedContentItemObject(
        asset = SimpleJsonObject.parse(rawJson),
        currentAccountId = currentAccountId,
        expectedShape = PrivateSavedContentWireShape.DETAIL
    )
}

/**
 * Builds the JSON by string concatenation, with simpleJsonString quoting each id after
 * normalizeRequiredId. For ids that normalize to themselves, c1 with a single anchor m1 gives
 * {"sourceType":"message_thread","sourceConversationId":"c1","selection":{"mode":"single_anchor","anchorMessageId":"m1"}}.
 */
internal fun buildCreateSavedContentRequestJson(
    sourceConversationId: String,
    selection: PrivateSavedContentSourceSelection
): String {
    return """{"sourceType":"message_thread",""" +
        """"sourceConversationId":${
            simpleJsonString(normalizeRequiredId(sourceConversationId, "sourceConversationId"))
        },""" +
        """"selection":${selection.toJsonString()}}"""
}

/**
 * Unpacks the request object into buildCreateSavedContentRequestJson; it adds no checks of its
 * own.
 */
internal fun buildPrivateSavedContentCreateBody(request: PrivateSavedContentCreateRequest): String {
    return buildCreateSavedContentRequestJson(request.sourceConversationId, request.selection)
}

internal fun buildUpdateChatNoteRequestJson(
    expectedRevision: Int,
    title: String?,
    body: String?
): String {
    // 0 is accepted here, while revisions parsed from responses must be at least 1.
    require(expectedRevision >= 0) { "expectedRevision must be non-negative." }
    // Blank input counts as absent, so a title of "   " is left out of the body rather than sent
    // empty.
    val normalizedTitle = title?.trim()?.takeIf { it.isNotEmpty() }
    val normalizedBody = body?.trim()?.takeIf { it.isNotEmpty() }
    // At least one of title or body must remain after trimming. Otherwise the call throws before
    // any JSON is built.
    require(normalizedTitle != null || normalizedBody != null) {
        "A chat note update must include title or body."
    }
    // Limits count grapheme clusters, not chars. A letter followed by a combining accent is two
    // chars but counts once toward the 30.
    normalizedTitle?.let { it.requireVisibleGraphemeLimit("title", 30) }
    normalizedBody?.let { it.requireVisibleGraphemeLimit("body", 1_000) }
    // Fields keep a fixed order and absent ones are skipped. Revision 3, title " Hi " and null
    // body give {"expectedRevision":3,"title":"Hi"}.
    return buildList {
        add(""""expectedRevision":$expectedRevision""")
        normalizedTitle?.let { add(""""title":${simpleJsonString(it)}""") }
        normalizedBody?.let { add(""""body":${simpleJsonString(it)}""") }
    }.joinToString(prefix = "{", postfix = "}", separator = ",")
}

/**
 * Pass-through to buildUpdateChatNoteRequestJson with identical arguments.
 */
internal fun buildUpdateChatNoteBody(
    expectedRevision: Int,
    title: String?,
    body: String?
): String {
    return buildUpdateChatNoteRequestJson(expectedRevision, title, body)
}

internal fun parsePrivateSavedContentCreateResult(
    rawJson: String,
    kind: PrivateSavedContentKind,
    currentAccountId: String
): PrivateSavedContentCreateResult {
    val json = SimpleJsonObject.parse(rawJson)
    // The allowed top-level set depends on kind: collection and replayed for FAVORITES, operation
    // and replayed for NOTES.
    json.assertResponseFieldsAreSafe(
        "private saved content create response",
        if (kind == PrivateSavedContentKind.FAVORITES) {
            PRIVATE_SAVED_CONTENT_COLLECTION_CREATE_RESPONSE_FIELDS
        } else {
            PRIVATE_SAVED_CONTENT_NOTE_CREATE_RESPONSE_FIELDS
        }
    )
    // replayed is read before the kind branch, so a missing flag fails for both kinds.
    val replayed = json.requiredBoolean("replayed")
    return when (kind) {
        PrivateSavedContentKind.FAVORITES -> {
            // The created collection is parsed as a DETAIL shape, so it must include snapshots and
            // originScope.
            val collection = json.obj("collection") ?: throw IllegalArgumentException("collection is required")
            val item = parsePrivateSavedContentItemObject(
                asset = collection,
                currentAccountId = currentAccountId,
                expectedShape = PrivateSavedContentWireShape.DETAIL
            )
            // If the nested object's kind is chat_note, it parses as NOTES and this check throws
            // IllegalStateException.
            check(item.kind == PrivateSavedContentKind.FAVORITES) {
                "Collection create response returned a non-collection item."
            }
            PrivateSavedContentCreateResult(item = item, replayed = replayed)
        }
        // A note create returns only the operation; the result has no item.
        PrivateSavedContentKind.NOTES -> {
            val operation = parsePrivateSavedContentOperationObject(
                json.obj("operation") ?: throw IllegalArgumentException("operation is required")
            )
            PrivateSavedContentCreateResult(
                operation = operation,
                replayed = replayed
            )
        }
    }
}

/**
 * Returns Unit; success is the absence of an exception. A mismatched id or a false deleted flag
 * throws IllegalStateException.
 */
internal fun parsePrivateSavedContentDeleteReceipt(
    rawJson: String,
    kind: PrivateSavedContentKind,
    expectedAssetId: String
) {
    val json = SimpleJsonObject.parse(rawJson)
    // Only the expected id is normalized. The server's id must already equal that normalized form,
    // or the check below fails.
    val expectedId = normalizeRequiredId(expectedAssetId, "assetId")
    // The receipt field is collectionId for FAVORITES and noteId for NOTES, and it is also the
    // only other allowed key besides deleted.
    val idField = if (kind == PrivateSavedContentKind.FAVORITES) "collectionId" else "noteId"
    json.assertResponseFieldsAreSafe(
        "private saved content delete response",
        setOf(idField, "deleted")
    )
    check(json.requiredString(idField) == expectedId) {
        "Private saved content delete returned mismatched $idField."
    }
    check(json.requiredBoolean("deleted")) {
        "Private saved content delete was not acknowledged by the backend."
    }
}

/**
 * Parses a bare operation object with no wrapper, unlike the create response, which nests it under
 * "operation".
 */
internal fun parsePrivateSavedContentOperation(rawJson: String): PrivateSavedContentOperation {
    return parsePrivateSavedContentOperationObject(SimpleJsonObject.parse(rawJson))
}

/**
 * Pass-through to parsePrivateSavedContentOperation.
 */
internal fun parseChatNoteCreationOperation(rawJson: String): PrivateSavedContentOperation {
    return parsePrivateSavedContentOperation(rawJson)
}

internal fun parsePrivateSavedContentQuota(rawJson: String): PrivateSavedContentQuota {
    val json = SimpleJsonObject.parse(rawJson)
    // collectionItems, chatNotes, storage and taskInProgress are each read as required below.
    json.assertResponseFieldsAreSafe("private saved content quota", PRIVATE_SAVED_CONTENT_QUOTA_FIELDS)
    val collectionItems = json.obj("collectionItems") ?: throw IllegalArgumentException("collectionItems is required")
    val chatNotes = json.obj("chatNotes") ?: throw IllegalArgumentException("chatNotes is required")
    val storage = json.obj("storage") ?: throw IllegalArgumentException("storage is required")
    // parseCountQuota checks used and limit ranges first. used 501 with limit 500 fails there,
    // before the contract comparison below.
    val collectionQuota = parseCountQuota(collectionItems)
    val noteQuota = parseCountQuota(chatNotes)
    // After the range checks the limits must match the constants exactly. A valid-looking limit of
    // 600 still fails.
    require(collectionQuota.limit == PRIVATE_SAVED_CONTENT_COLLECTION_LIMIT) {
        "collectionItems.limit does not match the private saved content contract."
    }
    require(noteQuota.limit == PRIVATE_SAVED_CONTENT_NOTE_LIMIT) {
        "chatNotes.limit does not match the private saved content contract."
    }
    return PrivateSavedContentQuota(
        collectionItems = collectionQuota,
        chatNotes = noteQuota,
        storage = parseStorageQuota(storage),
        taskInProgress = json.requiredBoolean("taskInProgress")
    )
}

/**
 * Returns null when the response holds "notice": null, meaning there is nothing to claim. A
 * present notice is fully validated.
 */
internal fun parsePrivateSavedContentNotice(rawJson: String): PrivateSavedContentNotice? {
    val json = SimpleJsonObject.parse(rawJson)
    json.assertResponseFieldsAreSafe(
        "chat note notice claim response",
        setOf("notice")
    )
    // The key itself is required; only an explicit null is treated as "no notice".
    require(json.has("notice")) { "notice is required" }
    // Separates a null notice from a present value that is not an object, such as a string, which
    // must fail instead of reading as null.
    require(!json.has("notice") || json.isNull("notice") || json.obj("notice") != null) {
        "notice must be an object or null"
    }
    val notice = json.obj("notice") ?: return null
    // The notice set lists "id", so this is one of the two places where a top-level id key is
    // accepted.
    notice.assertResponseFieldsAreSafe(
        "chat note notice",
        PRIVATE_SAVED_CONTENT_NOTICE_FIELDS
    )
    // copy must be 1 to 255 chars, and createdAt is returned as the trimmed string that passed
    // date-time parsing.
    return PrivateSavedContentNotice(
        id = normalizeRequiredId(notice.requiredString("id"), "notice.id"),
        noteId = normalizeRequiredId(notice.requiredString("noteId"), "notice.noteId"),
        kind = parsePrivateSavedContentNoticeKind(notice.requiredString("kind")),
        copy = notice.requiredStringValue("copy").also { value ->
            require(value.isNotEmpty() && value.length < 256)
        },
        createdAt = notice.requiredString("createdAt")
            .requirePrivateSavedContentDateTime("notice.createdAt")
    )
}

/**
 * Pass-through to parsePrivateSavedContentNotice.
 */
internal fun parseChatNoteNoticeClaim(rawJson: String): PrivateSavedContentNotice? {
    return parsePrivateSavedContentNotice(rawJson)
}

/**
 * Returns true on every successful path; failures throw instead of returning false.
 */
internal fun parsePrivateSavedContentNoticeConsumed(
    rawJson: String,
    expectedNoticeId: String
): Boolean {
    val json = SimpleJsonObject.parse(rawJson)
    json.assertResponseFieldsAreSafe(
        "chat note notice consume response",
        setOf("consumed", "noticeId")
    )
    // Only the expected id is normalized, so the server's noticeId must match that form exactly.
    val expected = normalizeRequiredId(expectedNoticeId, "noticeId")
    check(json.requiredString("noticeId") == expected) {
        "Notice consume returned mismatched noticeId."
    }
    check(json.requiredBoolean("consumed")) {
        "Notice consume was not acknowledged by the backend."
    }
    return true
}

/**
 * operationId goes through encodePrivateSavedContentPathSegment before it is placed in the path.
 */
internal fun chatNoteCreationOperationPath(operationId: String): String {
    return "/chat-note-creation-operations/${encodePrivateSavedContentPathSegment(operationId)}"
}

/**
 * Appends /retry to the operation path, so the same encoded id is used for both paths.
 */
internal fun chatNoteCreationOperationRetryPath(operationId: String): String {
    return "${chatNoteCreationOperationPath(operationId)}/retry"
}

/**
 * The when covers both selection kinds, and each id is normalized and quoted with
 * simpleJsonString.
 */
private fun PrivateSavedContentSourceSelection.toJsonString(): String {
    return when (this) {
        is PrivateSavedContentSourceSelection.SingleAnchor ->
            """{"mode":"single_anchor","anchorMessageId":${
                simpleJsonString(normalizeRequiredId(anchorMessageId, "anchorMessageId"))
            }}"""
        is PrivateSavedContentSourceSelection.MultiSelect -> {
            // Ids are normalized before the emptiness, size and uniqueness checks, so two ids that
            // normalize to the same value count as duplicates.
            val normalizedIds = selectedMessageIds.map { normalizeRequiredId(it, "selectedMessageIds") }
            // The order of checks decides the error: an empty list fails first, then more than 100
            // ids, then duplicates, so ["a","a"] fails only on uniqueness.
            require(normalizedIds.isNotEmpty()) { "selectedMessageIds is required." }
            require(normalizedIds.size <= PRIVATE_SAVED_CONTENT_MAX_SNAPSHOTS) {
                "selectedMessageIds cannot contain more than $PRIVATE_SAVED_CONTENT_MAX_SNAPSHOTS items."
            }
            require(normalizedIds.distinct().size == normalizedIds.size) {
                "selectedMessageIds must be unique."
            }
            // Ids are emitted in the caller's order, quoted and comma-separated.
            val idsJson = normalizedIds.joinToString(prefix = "[", postfix = "]") { simpleJsonString(it) }
            """{"mode":"multi_select","selectedMessageIds":$idsJson}"""
        }
    }
}

/**
 * The forbidden-key scan runs once on the whole item before kind dispatch, so a forbidden key
 * fails the item whatever its kind.
 */
private fun parsePrivateSavedContentItemObject(
    asset: SimpleJsonObject,
    currentAccountId: String,
    expectedShape: PrivateSavedContentWireShape
): PrivateSavedContentItem {
    asset.assertNoLegacyOrPrivateFields("private saved content")
    // Dispatch trims and lowercases kind, but both parsers then require the exact raw string. "
    // Collection " reaches the collection parser and then fails its kind check.
    return when (asset.requiredString("kind").trim().lowercase()) {
        "collection" -> parseChatCollectionObject(asset, currentAccountId, expectedShape)
        "chat_note" -> parseChatNoteObject(asset, currentAccountId, expectedShape)
        else -> throw IllegalArgumentException("Unsupported private saved content kind.")
    }
}

private fun parseChatCollectionObject(
    asset: SimpleJsonObject,
    currentAccountId: String,
    expectedShape: PrivateSavedContentWireShape
): PrivateSavedContentItem {
    // The shape flag picks the allowed field set, whether snapshots must be present, and whether
    // originScope or preview is required.
    val detailShape = expectedShape == PrivateSavedContentWireShape.DETAIL
    asset.assertResponseFieldsAreSafe(
        "chat collection",
        if (detailShape) {
            PRIVATE_SAVED_CONTENT_COLLECTION_DETAIL_FIELDS
        } else {
            PRIVATE_SAVED_CONTENT_COLLECTION_SUMMARY_FIELDS
        }
    )
    require(asset.requiredString("kind") == "collection") { "kind must be collection." }
    val conversation = parsePrivateSavedContentConversation(
        asset.obj("conversation") ?: throw IllegalArgumentException("conversation is required")
    )
    val conversationName = conversation.displayName
    // eventAt is validated as a date-time but not stored on the item.
    asset.requiredString("eventAt").requirePrivateSavedContentDateTime("eventAt")
    // createdAt, trimmed, becomes savedAt, which drives the page sort order.
    val createdAt = asset.requiredString("createdAt").requirePrivateSavedContentDateTime("createdAt")
    val snapshotCount = asset.requiredInt("snapshotCount")
    require(snapshotCount in 0..PRIVATE_SAVED_CONTENT_MAX_SNAPSHOTS) {
        "snapshotCount must be between 0 and $PRIVATE_SAVED_CONTENT_MAX_SNAPSHOTS."
    }
    // snapshots presence must match the shape exactly: required in a detail and forbidden in a
    // summary.
    require(asset.has("snapshots") == detailShape) {
        if (detailShape) "A chat collection detail requires snapshots." else "A chat collection summary must not contain snapshots."
    }
    // originScope is read in both shapes but validated only for details. A summary passes through
    // whatever string is present, or null.
    val originScope = asset.string("originScope")
    if (detailShape) {
        require(originScope != null && originScope in PRIVATE_SAVED_CONTENT_ORIGIN_SCOPES) {
            "A chat collection detail requires a valid originScope."
        }
    } else {
        // A summary needs a preview array. A detail never reads preview, because the message
        // parser takes snapshots whenever they exist.
        require(asset.array("preview") != null) { "A chat collection summary requires preview." }
    }
    // Collections use strict roles and content types, so any value outside the known sets fails
    // the whole item.
    val messages = parsePrivateSavedContentMessages(asset, currentAccountId, allowUnknownValues = false)
    // Preview or snapshot entries may not outnumber snapshotCount; snapshotCount 2 with 3 preview
    // entries fails.
    require(messages.size <= snapshotCount) {
        "Collection preview or snapshots cannot exceed snapshotCount."
    }
    if (!detailShape) {
        require(messages.size <= PRIVATE_SAVED_CONTENT_MAX_PREVIEW_MESSAGES) {
            "A chat collection summary cannot contain more than " +
                "$PRIVATE_SAVED_CONTENT_MAX_PREVIEW_MESSAGES preview messages."
        }
    }
    // Status is checked after the messages, so a malformed message fails before a wrong status is
    // reported.
    val status = parsePrivateSavedContentStatus(asset.requiredString("status"))
    require(status in PRIVATE_SAVED_CONTENT_COLLECTION_STATUSES) {
        "Unsupported chat collection status: ${status.wireValue}"
    }
    // The title is the first message body cut to 18 chars. "Meeting notes for Friday" becomes
    // "Meeting notes for ", trailing space included. With no messages or an empty body it falls
    // back to the conversation name. aiSummary is always null for collections.
    return PrivateSavedContentItem(
        id = normalizeRequiredId(asset.requiredString("collectionId"), "collectionId"),
        kind = PrivateSavedContentKind.FAVORITES,
        status = status,
        title = messages.firstOrNull()?.body?.take(18)?.ifEmpty { null } ?: conversationName,
        messages = messages,
        aiSummary = null,
        savedAt = createdAt,
        errorMessage = asset.optionalBoundedPrivateSavedContentString("failureCode", 255),
        conversationDisplayName = conversationName,
        originScope = originScope,
        conversationAvatarUrl = conversation.avatarUrl
    )
}

private fun parseChatNoteObject(
    asset: SimpleJsonObject,
    currentAccountId: String,
    expectedShape: PrivateSavedContentWireShape
): PrivateSavedContentItem {
    // The shape flag selects the field set and whether the detail-only fields (snapshots,
    // originScope, body) are required.
    val detailShape = expectedShape == PrivateSavedContentWireShape.DETAIL
    asset.assertResponseFieldsAreSafe(
        "chat note",
        if (detailShape) {
            PRIVATE_SAVED_CONTENT_NOTE_DETAIL_FIELDS
        } else {
            PRIVATE_SAVED_CONTENT_NOTE_SUMMARY_FIELDS
        }
    )
    require(asset.has("snapshots") == detailShape) {
        if (detailShape) "A chat note detail requires snapshots." else "A chat note summary must not contain snapshots."
    }
    // noteId is read and normalized before the kind check, so a missing noteId is reported before
    // a wrong kind.
    val noteId = normalizeRequiredId(asset.requiredString("noteId"), "noteId")
    require(asset.requiredString("kind") == "chat_note") { "kind must be chat_note." }
    val status = parsePrivateSavedContentStatus(asset.requiredString("status"))
    require(status in PRIVATE_SAVED_CONTENT_NOTE_STATUSES) {
        "Unsupported chat note status: ${status.wireValue}"
    }
    // generationOutcome may be null; when it is a string, it must match a known outcome after
    // trimming and lowercasing.
    val generationOutcome = asset.requiredNullableString("generationOutcome")
        ?.let { parsePrivateSavedContentGenerationOutcome(it) }
    val conversation = parsePrivateSavedContentConversation(
        asset.obj("conversation") ?: throw IllegalArgumentException("conversation is required")
    )
    // eventAt is validated only; it is not stored on the item.
    asset.requiredString("eventAt").requirePrivateSavedContentDateTime("eventAt")
    val snapshotCount = asset.requiredInt("snapshotCount")
    require(snapshotCount in 0..PRIVATE_SAVED_CONTENT_MAX_SNAPSHOTS) {
        "snapshotCount must be between 0 and $PRIVATE_SAVED_CONTENT_MAX_SNAPSHOTS."
    }

    // A var, because a currentRevision title replaces it below. The server title itself must be
    // non-empty and at most 30 graphemes.
    var title = asset.requiredStringValue("title").also { value ->
        require(value.isNotEmpty()) { "title must not be empty." }
        value.requireVisibleGraphemeLimit("title", 30)
    }
    // preview is capped at 280 chars. Summaries also reuse it as the body.
    val preview = asset.requiredStringValue("preview")
    require(preview.length <= 280) { "preview cannot exceed 280 characters." }
    // contentModifiedAt, not createdAt, becomes savedAt for notes, so an edited note sorts by its
    // last content change.
    val contentModifiedAt = asset.requiredString("contentModifiedAt")
        .requirePrivateSavedContentDateTime("contentModifiedAt")
    asset.requiredString("createdAt").requirePrivateSavedContentDateTime("createdAt")
    val originScope = asset.string("originScope")
    if (detailShape) {
        require(originScope != null && originScope in PRIVATE_SAVED_CONTENT_ORIGIN_SCOPES) {
            "A chat note detail requires a valid originScope."
        }
    }
    // Details require body within 1000 graphemes; summaries use the preview text in its place.
    var body = if (detailShape) {
        asset.requiredString("body").also { it.requireVisibleGraphemeLimit("body", 1_000) }
    } else {
        preview
    }
    // currentRevision is parsed whenever present, in either shape. A present but non-object value
    // fails here.
    val revision = if (asset.has("currentRevision")) {
        parsePrivateSavedContentRevision(
            asset.obj("currentRevision") ?: throw IllegalArgumentException("currentRevision must be an object")
        )
    } else null
    // Notes accept unknown roles and content types, bounded only by length, and those messages get
    // generic labels.
    val messages = parsePrivateSavedContentMessages(asset, currentAccountId, allowUnknownValues = true)
    require(messages.size <= snapshotCount) {
        "Chat note snapshots cannot exceed snapshotCount."
    }
    // A revision title replaces the note title in both shapes, but the revision body is applied
    // only to details. A summary's aiSummary stays the preview text.
    revision?.title?.let { title = it }
    if (detailShape) {
        revision?.body?.let { body = it }
    }
    // aiSummary carries the note body, and currentRevision is the revision number, or null when
    // none was sent.
    return PrivateSavedContentItem(
        id = noteId,
        kind = PrivateSavedContentKind.NOTES,
        status = status,
        title = title,
        messages = messages,
        aiSummary = body,
        savedAt = contentModifiedAt,
        errorMessage = asset.optionalBoundedPrivateSavedContentString("failureCode", 255),
        generationOutcome = generationOutcome,
        currentRevision = revision?.revision,
        conversationDisplayName = conversation.displayName,
        originScope = originScope,
        conversationAvatarUrl = conversation.avatarUrl
    )
}

/**
 * Returns displayName (1 to 255 chars) and an optional avatarUrl, which must be an absolute URI of
 * at most 2048 chars when present.
 */
private fun parsePrivateSavedContentConversation(
    conversation: SimpleJsonObject
): ParsedPrivateSavedContentConversation {
    conversation.assertResponseFieldsAreSafe(
        "saved content conversation",
        PRIVATE_SAVED_CONTENT_CONVERSATION_FIELDS
    )
    val displayName = conversation.requiredStringValue("displayName").also { value ->
        require(value.isNotEmpty()) { "conversation.displayName must not be empty." }
        require(value.length <= PRIVATE_SAVED_CONTENT_MAX_IDENTIFIER_LENGTH) {
            "conversation.displayName cannot exceed $PRIVATE_SAVED_CONTENT_MAX_IDENTIFIER_LENGTH characters."
        }
    }
    return ParsedPrivateSavedContentConversation(
        displayName = displayName,
        avatarUrl = conversation.optionalPrivateSavedContentUrl("avatarUrl", 2_048)
    )
}

/**
 * Keeps only the revision number, title and body. outcome, lastModifiedAt and lastModifiedBy are
 * validated and then dropped.
 */
private fun parsePrivateSavedContentRevision(
    revision: SimpleJsonObject
): ParsedPrivateSavedContentRevision {
    revision.assertResponseFieldsAreSafe(
        "chat note revision",
        PRIVATE_SAVED_CONTENT_NOTE_REVISION_FIELDS
    )
    val revisionNumber = revision.requiredInt("revision")
    // The revision number must be at least 1, while update requests accept expectedRevision 0.
    require(revisionNumber >= 1) { "revision must be positive." }
    val title = revision.requiredString("title")
    title.requireVisibleGraphemeLimit("revision.title", 30)
    val body = revision.requiredString("body")
    body.requireVisibleGraphemeLimit("revision.body", 1_000)
    // outcome and lastModifiedBy are read again for the error message, so the message shows the
    // raw rejected value.
    require(revision.requiredString("outcome") in PRIVATE_SAVED_CONTENT_NOTE_REVISION_OUTCOMES) {
        "Unsupported chat note revision outcome: ${revision.requiredString("outcome")}"
    }
    revision.requiredString("lastModifiedAt").requirePrivateSavedContentDateTime("lastModifiedAt")
    require(revision.requiredString("lastModifiedBy") in PRIVATE_SAVED_CONTENT_NOTE_REVISION_AUTHORS) {
        "Unsupported chat note revision author: ${revision.requiredString("lastModifiedBy")}"
    }
    return ParsedPrivateSavedContentRevision(revisionNumber, title, body)
}

private fun parsePrivateSavedContentMessages(
    asset: SimpleJsonObject,
    currentAccountId: String,
    allowUnknownValues: Boolean
): List<PrivateSavedContentMessage> {
    // The presence of snapshots decides both the source array and the field set. When snapshots
    // are absent, preview is used, and a missing preview gives an empty list.
    val isSnapshot = asset.has("snapshots")
    val snapshots = (if (isSnapshot) {
        (asset.array("snapshots") ?: throw IllegalArgumentException("snapshots must be an array")).let {
            // The object list's size is compared with the raw array length. This rejects arrays
            // where some entries did not come back as objects.
            asset.objectList("snapshots").also { parsed ->
                require(parsed.size == it.length()) { "snapshots must contain objects" }
            }
        }
    } else {
        asset.array("preview")?.let {
            asset.objectList("preview").also { parsed ->
                require(parsed.size == it.length()) { "preview must contain objects" }
            }
        }
    }) ?: emptyList()
    // More than 100 entries fail before any entry is parsed.
    require(snapshots.size <= PRIVATE_SAVED_CONTENT_MAX_SNAPSHOTS) {
        "A private saved content item cannot contain more than $PRIVATE_SAVED_CONTENT_MAX_SNAPSHOTS messages."
    }
    // Each entry gets its own forbidden-key scan and field check. The entry index feeds the
    // generic sender label.
    return snapshots.mapIndexed { index, snapshot ->
        snapshot.assertNoLegacyOrPrivateFields("private saved content snapshot")
        snapshot.assertResponseFieldsAreSafe(
            "private saved content snapshot",
            if (isSnapshot) {
                PRIVATE_SAVED_CONTENT_SNAPSHOT_FIELDS
            } else {
                PRIVATE_SAVED_CONTENT_PREVIEW_FIELDS
            }
        )
        // Strict mode requires a known role exactly. Lenient mode accepts any role of at most 64
        // chars.
        val senderRole = snapshot.requiredString("senderRole")
        if (allowUnknownValues) {
            require(senderRole.length <= PRIVATE_SAVED_CONTENT_MAX_SENDER_ROLE_LENGTH) {
                "senderRole cannot exceed $PRIVATE_SAVED_CONTENT_MAX_SENDER_ROLE_LENGTH characters."
            }
        } else {
            require(senderRole in PRIVATE_SAVED_CONTENT_KNOWN_SENDER_ROLES) {
                "Unsupported private saved content sender role: $senderRole"
            }
        }
        // Content type follows the same rule: a known type in strict mode, or at most 128 chars in
        // lenient mode.
        val contentTypeRaw = snapshot.requiredString("contentType")
        if (allowUnknownValues) {
            require(contentTypeRaw.length <= PRIVATE_SAVED_CONTENT_MAX_CONTENT_TYPE_LENGTH) {
                "contentType cannot exceed $PRIVATE_SAVED_CONTENT_MAX_CONTENT_TYPE_LENGTH characters."
            }
        } else {
            require(contentTypeRaw in PRIVATE_SAVED_CONTENT_CONTENT_TYPES) {
                "Unsupported private saved content content type: $contentTypeRaw"
            }
        }
        // snapshotId is read only from snapshots; preview entries get null.
        val snapshotId = if (isSnapshot) {
            normalizeRequiredId(snapshot.requiredString("snapshotId"), "snapshotId")
        } else null
        // isAnchor must be a boolean in snapshots, but its value is not kept.
        if (isSnapshot) snapshot.requiredBoolean("isAnchor")
        val content = snapshot.obj("content") ?: throw IllegalArgumentException("content is required")
        // Content is validated before the message is built, and the body and media fields are then
        // read from the same object.
        parsePrivateSavedContentContent(
            contentType = contentTypeRaw,
            content = content,
            isPreview = !isSnapshot,
            allowUnknownValues = allowUnknownValues
        )
        // senderAccountId is the current account only for role "you" and "" otherwise. Width and
        // height are kept only in 1..Int.MAX_VALUE, so 0 becomes null. durationMs is kept only
        // when above 0. mimeType and fileName are trimmed, and blank values become null.
        PrivateSavedContentMessage(
            senderLabel = senderRole.privateSavedContentSenderDisplayName(index),
            senderAccountId = if (senderRole == "you") currentAccountId else "",
            sourceKind = contentTypeRaw,
            body = parsePrivateSavedContentBody(contentTypeRaw, content),
            sentAt = snapshot.requiredString("occurredAt").requirePrivateSavedContentDateTime("occurredAt"),
            senderRole = senderRole,
            mediaUrl = content.string("readUrl"),
            snapshotId = snapshotId,
            mediaMimeType = content.string("mimeType")?.trim()?.takeIf { it.isNotEmpty() },
            mediaWidth = content.long("width")?.takeIf { it in 1..Int.MAX_VALUE.toLong() }?.toInt(),
            mediaHeight = content.long("height")?.takeIf { it in 1..Int.MAX_VALUE.toLong() }?.toInt(),
            mediaDurationMs = content.long("durationMs")?.takeIf { it > 0L },
            fileName = content.string("fileName")?.trim()?.takeIf { it.isNotEmpty() }
        )
    }
}

/**
 * Roles are trimmed before matching. The four known roles get fixed labels, and any other role
 * gets a label with the 1-based position, so index 2 ends in " 3".
 */
private fun String.privateSavedContentSenderDisplayName(index: Int): String {
    return when (trim()) {
        "you" -> "我"
        "other" -> "对方"
        "pelvania" -> "聆伴"
        "system" -> "系统"
        else -> "消息 ${index + 1}"
    }
}

/**
 * Takes the first non-null field in this order. A static card with title A and body B shows A, and
 * a file with only fileName shows that name. If none is present, it returns a fallback label for
 * the content type.
 */
private fun parsePrivateSavedContentBody(
    contentType: String,
    content: SimpleJsonObject
): String {
    return content.string("text")
        ?: content.string("title")
        ?: content.string("body")
        ?: content.string("subtitle")
        ?: content.string("label")
        ?: content.string("displayText")
        ?: content.string("caption")
        ?: content.string("fileName")
        ?: contentType.privateSavedContentKindFallback()
}

private fun parsePrivateSavedContentContent(
    contentType: String,
    content: SimpleJsonObject,
    isPreview: Boolean,
    allowUnknownValues: Boolean
) {
    // Each known type has its own field set. An unknown type is allowed only in lenient mode and
    // then uses the broad unknown-content set.
    val allowedFields = when (contentType) {
        "text" -> setOf("text")
        "static_card" -> setOf("cardType", "title", "subtitle", "body", "imageMediaKey")
        "image", "voice", "video", "file" -> setOf(
            "mediaKey", "readUrl", "readUrlExpiresAt", "mimeType", "fileName",
            "durationMs", "width", "height", "caption", "byteSize"
        )
        else -> {
            require(allowUnknownValues) { "Unsupported private saved content content type: $contentType" }
            PRIVATE_SAVED_CONTENT_UNKNOWN_CONTENT_FIELDS
        }
    }
    // Runs the forbidden-key scan and top-level id check on the content before the per-type
    // limits.
    content.assertResponseFieldsAreSafe("private saved content content", allowedFields)
    // Text content requires a text string of at most 280 chars in previews or 65536 otherwise.
    if (contentType == "text") {
        require(
            content.requiredStringValue("text").length <=
                if (isPreview) 280 else 65_536
        ) { "text exceeds the contract maximum length." }
        return
    }
    // All card fields are optional and length-bounded. Only imageMediaKey must also be non-empty
    // when present.
    if (contentType == "static_card") {
        content.optionalPrivateSavedContentString("cardType", 128)
        content.optionalPrivateSavedContentString("title", if (isPreview) 120 else 1_024)
        content.optionalPrivateSavedContentString("subtitle", if (isPreview) 180 else 2_048)
        content.optionalPrivateSavedContentString("body", if (isPreview) 280 else 65_536)
        content.optionalBoundedPrivateSavedContentString("imageMediaKey", 255)
        return
    }
    // Reached only for notes with an unrecognized type; the known media types fall through to the
    // checks below.
    if (allowUnknownValues && contentType !in PRIVATE_SAVED_CONTENT_CONTENT_TYPES) {
        validateUnknownPrivateSavedContent(content, isPreview)
        return
    }
    // The remaining path covers image, voice, video and file. Previews get tighter caps for
    // mediaKey, fileName and caption.
    content.optionalBoundedPrivateSavedContentString("mediaKey", if (isPreview) 255 else 512)
    content.optionalPrivateSavedContentUrl("readUrl", 4_096)
    if (content.has("readUrlExpiresAt")) {
        content.requiredString("readUrlExpiresAt")
            .requirePrivateSavedContentDateTime("readUrlExpiresAt")
    }
    content.optionalBoundedPrivateSavedContentString("mimeType", 255)
    content.optionalPrivateSavedContentString("fileName", if (isPreview) 120 else 1_024)
    // These must be non-negative when present. The message builder then drops zero values.
    content.optionalNonNegativePrivateSavedContentLong("durationMs")
    content.optionalNonNegativePrivateSavedContentLong("width")
    content.optionalNonNegativePrivateSavedContentLong("height")
    content.optionalPrivateSavedContentString("caption", if (isPreview) 280 else 65_536)
    // byteSize, when present, must lie in 0..314572800, the per-item byte limit.
    if (content.has("byteSize")) {
        require(
            content.requiredLong("byteSize") in 0L..
                PRIVATE_SAVED_CONTENT_MAX_ITEM_BYTES
        ) { "byteSize is outside the contract range." }
    }
}

/**
 * Lenient checks for unknown content: each listed text field is bounded when present, readUrl must
 * be absolute, and readUrlExpiresAt must be a date-time.
 */
private fun validateUnknownPrivateSavedContent(content: SimpleJsonObject, isPreview: Boolean) {
    val maxTextLength = if (isPreview) 280 else 65_536
    listOf("text", "title", "subtitle", "body", "label", "displayText", "caption", "fileName")
        .forEach { field ->
            val value = content.string(field)
            require(value == null || value.length <= maxTextLength) {
                "$field exceeds the contract maximum length."
            }
        }
    // The URI parse is wrapped in runCatching, so a syntax error fails the same require as a
    // relative URI. The absolute check runs before the length check.
    content.string("readUrl")?.let { value ->
        val uri = runCatching { java.net.URI(value) }.getOrNull()
        require(uri?.isAbsolute == true) { "readUrl must be an absolute URI." }
        require(value.length <= 4_096) { "readUrl cannot exceed 4096 characters." }
    }
    content.string("readUrlExpiresAt")?.let { value ->
        value.requirePrivateSavedContentDateTime("readUrlExpiresAt")
    }
}

/**
 * Trims and lowercases before matching, and accepts voice-note and audio as aliases for voice.
 * Other types get a generic "not previewable" label.
 */
private fun String.privateSavedContentKindFallback(): String {
    return when (trim().lowercase()) {
        "image" -> "图片"
        "voice", "voice-note", "audio" -> "语音消息"
        "video" -> "视频"
        "file" -> "文件"
        "static_card" -> "卡片"
        else -> "消息内容暂不可预览"
    }
}

/**
 * Same trim, lowercase and wireValue match as parsePrivateSavedContentStatus; no match throws
 * IllegalStateException.
 */
private fun parsePrivateSavedContentGenerationOutcome(
    value: String
): PrivateSavedContentGenerationOutcome {
    val normalized = value.trim().lowercase()
    return PrivateSavedContentGenerationOutcome.entries.firstOrNull {
        it.wireValue == normalized
    } ?: error("Unsupported chat note generation outcome: $normalized")
}

/**
 * noteId is optional but normalized when present. failureCode, when present, must be 1 to 255
 * chars, and both timestamps are required.
 */
private fun parsePrivateSavedContentOperationObject(
    operation: SimpleJsonObject
): PrivateSavedContentOperation {
    operation.assertResponseFieldsAreSafe(
        "chat note creation operation",
        PRIVATE_SAVED_CONTENT_OPERATION_FIELDS
    )
    return PrivateSavedContentOperation(
        operationId = normalizeRequiredId(operation.requiredString("operationId"), "operationId"),
        status = parsePrivateSavedContentOperationStatus(operation.requiredString("status")),
        noteId = if (operation.has("noteId")) {
            normalizeRequiredId(operation.requiredString("noteId"), "noteId")
        } else null,
        failureCode = operation.optionalBoundedPrivateSavedContentString("failureCode", 255),
        createdAt = operation.requiredString("createdAt").requirePrivateSavedContentDateTime("createdAt"),
        updatedAt = operation.requiredString("updatedAt").requirePrivateSavedContentDateTime("updatedAt")
    )
}

/**
 * Same trim, lowercase and wireValue match pattern, applied to operation statuses.
 */
private fun parsePrivateSavedContentOperationStatus(
    value: String
): PrivateSavedContentOperationStatus {
    val normalized = value.trim().lowercase()
    return PrivateSavedContentOperationStatus.entries.firstOrNull {
        it.wireValue == normalized
    } ?: error("Unsupported chat note creation operation status: $normalized")
}

/**
 * Same trim, lowercase and wireValue match pattern, applied to notice kinds.
 */
private fun parsePrivateSavedContentNoticeKind(
    value: String
): PrivateSavedContentNoticeKind {
    val normalized = value.trim().lowercase()
    return PrivateSavedContentNoticeKind.entries.firstOrNull {
        it.wireValue == normalized
    } ?: error("Unsupported chat note notice kind: $normalized")
}

/**
 * Requires 0 <= used <= limit and limit > 0. used 0 with limit 500 passes; used 501 with limit 500
 * fails.
 */
private fun parseCountQuota(quota: SimpleJsonObject): PrivateSavedContentCountQuota {
    quota.assertResponseFieldsAreSafe(
        "private saved content count quota",
        PRIVATE_SAVED_CONTENT_COUNT_QUOTA_FIELDS
    )
    val used = quota.requiredInt("used")
    val limit = quota.requiredInt("limit")
    require(used >= 0) { "quota.used must be non-negative." }
    require(limit > 0) { "quota.limit must be positive." }
    require(used <= limit) { "quota.used cannot exceed quota.limit." }
    return PrivateSavedContentCountQuota(used = used, limit = limit)
}

private fun parseStorageQuota(storage: SimpleJsonObject): PrivateSavedContentStorageQuota {
    storage.assertResponseFieldsAreSafe(
        "private saved content storage quota",
        PRIVATE_SAVED_CONTENT_STORAGE_QUOTA_FIELDS
    )
    val retainedBytes = storage.requiredLong("retainedBytes")
    val reservedBytes = storage.requiredLong("reservedBytes")
    val limitBytes = storage.requiredLong("limitBytes")
    val itemLimitBytes = storage.requiredLong("itemLimitBytes")
    require(retainedBytes >= 0L) { "storage.retainedBytes must be non-negative." }
    require(reservedBytes >= 0L) { "storage.reservedBytes must be non-negative." }
    require(limitBytes == PRIVATE_SAVED_CONTENT_STORAGE_LIMIT_BYTES) {
        "storage.limitBytes does not match the private saved content contract."
    }
    require(
        itemLimitBytes ==
            PRIVATE_SAVED_CONTENT_MAX_ITEM_BYTES
    ) {
        "storage.itemLimitBytes does not match the private saved content contract."
    }
    // Means retained + reserved <= limit, written as a subtraction. Since reserved is non-negative
    // and limit is fixed, the expression cannot overflow. With reserved 1000, retained may be at
    // most 2147482648.
    require(retainedBytes <= limitBytes - reservedBytes) {
        "storage retained and reserved bytes exceed the contract limit."
    }
    return PrivateSavedContentStorageQuota(
        retainedBytes = retainedBytes,
        reservedBytes = reservedBytes,
        limitBytes = limitBytes,
        itemLimitBytes = itemLimitBytes
    )
}

/**
 * Runs only the forbidden-key scan. It is used on whole items and on each message entry, before
 * their own field checks.
 */
private fun SimpleJsonObject.assertNoLegacyOrPrivateFields(label: String) {
    val forbiddenField = findFirstNestedKey { key ->
        key in PRIVATE_SAVED_CONTENT_FORBIDDEN_RESPONSE_FIELDS
    }
    require(forbiddenField == null) { "$label contains legacy or private field: $forbiddenField" }
}

/**
 * The nested forbidden-key scan takes priority. The top-level id check runs only when that scan
 * finds nothing, and the first key found is named in the error.
 */
private fun SimpleJsonObject.assertResponseFieldsAreSafe(
    label: String,
    allowedFields: Set<String>
) {
    // Besides nested forbidden keys, only a top-level "id" is rejected when it is not an allowed field.
    val forbiddenField = findFirstNestedKey { key ->
        key in PRIVATE_SAVED_CONTENT_FORBIDDEN_RESPONSE_FIELDS
    } ?: keys().firstOrNull { key -> key == "id" && key !in allowedFields }
    require(forbiddenField == null) {
        "$label contains a forbidden private field: $forbiddenField"
    }
}

/**
 * Absent gives null. A present value must be a non-empty string no longer than maxLength.
 */
private fun SimpleJsonObject.optionalBoundedPrivateSavedContentString(
    fieldName: String,
    maxLength: Int
): String? {
    if (!has(fieldName)) return null
    val value = requiredStringValue(fieldName)
    require(value.isNotEmpty()) { "$fieldName must not be empty." }
    require(value.length <= maxLength) { "$fieldName cannot exceed $maxLength characters." }
    return value
}

/**
 * Absent gives null. A present value must be a string of at most maxLength chars, and it may be
 * empty.
 */
private fun SimpleJsonObject.optionalPrivateSavedContentString(
    fieldName: String,
    maxLength: Int
): String? {
    if (!has(fieldName)) return null
    val value = requiredStringValue(fieldName)
    require(value.length <= maxLength) { "$fieldName cannot exceed $maxLength characters." }
    return value
}

/**
 * Builds on the optional string check, then requires a non-empty, parseable, absolute URI. A
 * relative path such as /a.png has no scheme and fails.
 */
private fun SimpleJsonObject.optionalPrivateSavedContentUrl(
    fieldName: String,
    maxLength: Int
): String? {
    val value = optionalPrivateSavedContentString(fieldName, maxLength) ?: return null
    require(value.isNotEmpty()) { "$fieldName must not be empty." }
    val uri = runCatching { java.net.URI(value) }.getOrNull()
    require(uri?.isAbsolute == true) { "$fieldName must be an absolute URI." }
    return value
}

/**
 * Validates only; nothing is returned. An absent field passes.
 */
private fun SimpleJsonObject.optionalNonNegativePrivateSavedContentLong(
    fieldName: String
) {
    if (!has(fieldName)) return
    require(requiredLong(fieldName) >= 0L) {
        "$fieldName must be non-negative."
    }
}

/**
 * Counts the boundaries after the first one, each of which ends one grapheme. An empty string
 * gives first() = 0, then next() = DONE, so the count is 0.
 */
private fun String.requireVisibleGraphemeLimit(label: String, maxGraphemes: Int) {
    val iterator = java.text.BreakIterator.getCharacterInstance(java.util.Locale.ROOT).apply {
        setText(this@requireVisibleGraphemeLimit)
    }
    var graphemeCount = 0
    var boundary = iterator.first()
    while (boundary != java.text.BreakIterator.DONE) {
        boundary = iterator.next()
        if (boundary != java.text.BreakIterator.DONE) graphemeCount += 1
    }
    require(graphemeCount <= maxGraphemes) {
        "$label cannot exceed $maxGraphemes visible characters."
    }
}

/**
 * Tries Instant first and falls back to OffsetDateTime. It returns the trimmed original string,
 * not a parsed value, and a blank value fails with "is required".
 */
private fun String.requirePrivateSavedContentDateTime(fieldName: String): String {
    val value = trim()
    require(value.isNotEmpty()) { "$fieldName is required." }
    runCatching { java.time.Instant.parse(value) }
        .recoverCatching { java.time.OffsetDateTime.parse(value) }
        .getOrElse { throw IllegalArgumentException("$fieldName must be an ISO date-time.") }
    return value
}

/**
 * Uses the same two-step parse to build sort keys. The inputs have already passed
 * requirePrivateSavedContentDateTime, so the fallback parse succeeds for them.
 */
internal fun String.privateSavedContentInstant(): java.time.Instant {
    val value = trim()
    return runCatching { java.time.Instant.parse(value) }
        .getOrElse { java.time.OffsetDateTime.parse(value).toInstant() }
}
