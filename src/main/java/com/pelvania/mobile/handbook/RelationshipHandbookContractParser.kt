/*
 * Turns raw JSON responses for handbook promise echoes, promise proposals and PDF exports into
 * typed models, and throws as soon as a response breaks the expected shape. Each public function
 * parses the text with SimpleJsonObject.parse and checks that required keys are present and that
 * enumerated strings are in the allowed sets. It then builds the model and finally compares ids
 * against the values the caller expected. Failures come from require (IllegalArgumentException) or
 * from checkNotNull and error (IllegalStateException). The only shared state is the constant sets
 * below, so the object can be called from anywhere.
 */
package com.pelvania.mobile.handbook

import com.pelvania.mobile.json.SimpleJsonObject
import java.time.Instant

object RelationshipHandbookContractParser {
    /**
     * Pages are only checked for these keys being present; extra keys are tolerated, unlike
     * exports, which reject unknown keys.
     */
    private val PAGE_REQUIRED_FIELDS = setOf(
        "id", "handbookId", "spaceId", "pageKind", "visibility", "createdByAccountId", "createdVia", "content",
        "sourceRefs", "stickerTokens", "sortOrder", "version", "status", "createdAt", "updatedAt",
    )
    private val PAGE_KINDS = setOf("cover", "wish_bottle", "preferences", "relationship_manual", "promise_echo", "story")
    private val PAGE_VISIBILITIES = setOf("relationship_shared", "private_to_owner")
    private val PAGE_STATUSES = setOf("active", "deleted")
    private val PROPOSAL_STATUSES = setOf("pending", "accepted", "rejected", "default_accepted")
    private val EXPORT_STATUSES = setOf("pending", "completed", "failed")
    private val EXPORT_SCOPES = RelationshipHandbookExportScope.entries.associateBy { it.wireValue }
    private val EXPORT_REQUIRED_FIELDS = setOf("id", "handbookId", "spaceId", "requestedByAccountId", "status", "format", "exportScope", "requestedAt")
    /**
     * Together with the required fields this forms a whitelist: any other top-level key rejects
     * the whole export.
     */
    private val EXPORT_OPTIONAL_FIELDS = setOf("pageCount", "updatedAt", "mimeType", "sizeBytes", "checksum", "rendererVersion", "failureReason", "completedAt", "failedAt", "idempotency")
    /**
     * The idempotency object must carry exactly these two keys, no more and no fewer.
     */
    private val EXPORT_IDEMPOTENCY_FIELDS = setOf("key", "replayed")

    /**
     * Proposals are parsed before the page, so a malformed proposal fails first. An empty
     * proposals array yields an empty list. The capability object is not inspected and is kept
     * only as its re-serialized JSON string.
     */
    fun parsePromiseEcho(rawJson: String, expectedSpaceId: String): RelationshipHandbookPromiseEcho {
        val root = SimpleJsonObject.parse(rawJson)
        require(setOf("page", "proposals", "capability").all(root::has)) { "relationship-handbook promise echo is missing required fields" }
        val proposalsJson = checkNotNull(root.array("proposals")) { "relationship-handbook promise echo proposals must be an array" }
        val proposals = (0 until proposalsJson.length()).map { index ->
            parseProposal(checkNotNull(proposalsJson.obj(index)) { "promise proposal must be an object" })
        }
        val pageJson = checkNotNull(root.obj("page")) { "relationship-handbook promise echo page is missing" }
        val page = parsePromisePage(pageJson, expectedSpaceId)
        val capability = checkNotNull(root.obj("capability")) { "relationship-handbook capability is missing" }
        return RelationshipHandbookPromiseEcho(page, proposals, capability.toJsonString())
    }

    /**
     * Reuses the shared proposal parser, then rejects a response whose id differs from the one
     * requested.
     */
    fun parsePromiseProposal(rawJson: String, expectedProposalId: String): RelationshipHandbookPromiseProposal {
        val proposal = parseProposal(SimpleJsonObject.parse(rawJson))
        require(proposal.id == expectedProposalId) { "relationship-handbook promise proposal response does not match the requested proposal" }
        return proposal
    }

    /**
     * Each expected value is optional; a null expectation skips the matching ownership check at
     * the end.
     */
    fun parseExport(
        rawJson: String,
        expectedExportId: String? = null,
        expectedSpaceId: String? = null,
        expectedAccountId: String? = null,
        expectedIdempotencyKey: String? = null,
    ): RelationshipHandbookExport {
        val root = SimpleJsonObject.parse(rawJson)
        // Runs before the presence check, so a response with both an unknown key and a missing key
        // reports the unknown key.
        require(root.keys().all { it in EXPORT_REQUIRED_FIELDS || it in EXPORT_OPTIONAL_FIELDS }) {
            "relationship-handbook export contains unsupported fields"
        }
        require(EXPORT_REQUIRED_FIELDS.all(root::has)) { "relationship-handbook export is missing required fields" }
        require(root.requiredString("format") == "pdf") { "relationship-handbook export format must be pdf" }
        // Both ranges are inclusive and fail without a message: a pageCount of 256 passes while
        // 257 fails, and a sizeBytes of 8,388,608 passes while 8,388,609 fails.
        root.optionalInt("pageCount")?.let { require(it in 0..256) }
        root.optionalLong("sizeBytes")?.let { require(it in 0..8_388_608) }
        val idempotency = if (root.has("idempotency")) {
            checkNotNull(root.obj("idempotency")) { "relationship-handbook export idempotency must be an object" }.also {
                require(it.keys() == EXPORT_IDEMPOTENCY_FIELDS) {
                    "relationship-handbook export idempotency fields do not match the contract"
                }
            }
        } else {
            null
        }
        val id = root.requiredNonBlank("id")
        val handbookId = root.requiredNonBlank("handbookId")
        val spaceId = root.requiredNonBlank("spaceId")
        val requestedByAccountId = root.requiredNonBlank("requestedByAccountId")
        val status = root.requiredString("status")
        require(status in EXPORT_STATUSES)
        val scope = EXPORT_SCOPES[root.requiredString("exportScope")]
            ?: error("relationship-handbook export scope is unsupported")
        val export = RelationshipHandbookExport(
            id = id,
            handbookId = handbookId,
            spaceId = spaceId,
            requestedByAccountId = requestedByAccountId,
            status = status,
            exportScope = scope,
            requestedAt = root.requiredInstant("requestedAt"),
            updatedAt = root.optionalInstant("updatedAt"),
            pageCount = root.optionalInt("pageCount"),
            mimeType = root.optionalNonBlank("mimeType"),
            sizeBytes = root.optionalLong("sizeBytes"),
            checksum = root.optionalNonBlank("checksum"),
            rendererVersion = root.optionalNonBlank("rendererVersion"),
            failureReason = root.optionalNonBlank("failureReason"),
            completedAt = root.optionalInstant("completedAt"),
            failedAt = root.optionalInstant("failedAt"),
            idempotencyKey = idempotency?.requiredNonBlank("key"),
            idempotencyReplayed = idempotency?.requiredBoolean("replayed"),
        )
        expectedExportId?.let { require(export.id == it) { "relationship-handbook export response does not match the requested export" } }
        expectedSpaceId?.let { require(export.spaceId == it) { "relationship-handbook export response does not match the requested space" } }
        expectedAccountId?.let { require(export.requestedByAccountId == it) { "relationship-handbook export response is not owned by the authenticated account" } }
        // If a key is expected but the response has no idempotency object, idempotencyKey is null
        // and the comparison fails.
        expectedIdempotencyKey?.let { require(export.idempotencyKey == it) { "relationship-handbook export response idempotency key does not match the request" } }
        return export
    }

    private fun parsePromisePage(page: SimpleJsonObject, expectedSpaceId: String): RelationshipHandbookPromisePage {
        require(PAGE_REQUIRED_FIELDS.all(page::has)) { "relationship-handbook promise page is missing required fields" }
        require(page.requiredString("pageKind") == "promise_echo") { "relationship-handbook promise echo returned a non-promise page" }
        require(page.requiredString("pageKind") in PAGE_KINDS)
        require(page.requiredString("visibility") in PAGE_VISIBILITIES)
        // createdVia is checked against an inline set here rather than a shared constant.
        require(page.requiredString("createdVia") in setOf("manual", "user_explicit", "user_selected_source"))
        require(page.obj("content") != null)
        require(page.array("sourceRefs") != null)
        require(page.array("stickerTokens") != null)
        // sortOrder must be zero or more and version at least 1; for example, version 0 is
        // rejected.
        require(page.requiredInt("sortOrder") >= 0)
        require(page.requiredInt("version") >= 1)
        require(page.requiredString("status") in PAGE_STATUSES)
        val id = page.requiredNonBlank("id")
        val handbookId = page.requiredNonBlank("handbookId")
        val spaceId = page.requiredNonBlank("spaceId")
        // Guards against a response for another space being shown in the requested one.
        require(spaceId == expectedSpaceId) { "relationship-handbook promise echo response does not match the requested space" }
        return RelationshipHandbookPromisePage(
            id = id,
            handbookId = handbookId,
            spaceId = spaceId,
            pageKind = "promise_echo",
            visibility = page.requiredString("visibility"),
            createdByAccountId = page.requiredNonBlank("createdByAccountId"),
            version = page.requiredInt("version"),
            status = page.requiredString("status"),
            createdAt = page.requiredInstant("createdAt"),
            updatedAt = page.requiredInstant("updatedAt"),
        )
    }

    /**
     * Status is checked first, so an unsupported status fails before any id is read.
     * committedPromiseId may be absent, but when present it must not be blank.
     */
    private fun parseProposal(proposal: SimpleJsonObject): RelationshipHandbookPromiseProposal {
        val status = proposal.requiredString("status")
        require(status in PROPOSAL_STATUSES) { "relationship-handbook promise proposal status is unsupported" }
        return RelationshipHandbookPromiseProposal(
            id = proposal.requiredNonBlank("id"),
            status = status,
            ownerAccountId = proposal.requiredNonBlank("ownerAccountId"),
            committedPromiseId = proposal.optionalNonBlank("committedPromiseId"),
        )
    }

    /**
     * Rejects whitespace-only values as well as empty ones; for example, "  " fails with "id must
     * not be blank".
     */
    private fun SimpleJsonObject.requiredNonBlank(key: String): String =
        requiredString(key).also { require(it.isNotBlank()) { "$key must not be blank" } }

    /**
     * An absent key gives null, while a present but blank value throws instead of mapping to null.
     */
    private fun SimpleJsonObject.optionalNonBlank(key: String): String? =
        if (has(key)) requiredString(key).also { require(it.isNotBlank()) { "$key must not be blank" } } else null

    private fun SimpleJsonObject.requiredInstant(key: String): Instant =
        parseInstant(requiredString(key), key)

    private fun SimpleJsonObject.optionalInstant(key: String): Instant? =
        if (has(key)) parseInstant(requiredString(key), key) else null

    /**
     * Like optionalLong below, an absent key yields null, and a present key must hold a number
     * readable by the required accessor.
     */
    private fun SimpleJsonObject.optionalInt(key: String): Int? =
        if (has(key)) requiredInt(key) else null

    private fun SimpleJsonObject.optionalLong(key: String): Long? =
        if (has(key)) requiredLong(key) else null

    /**
     * Instant.parse expects an ISO-8601 instant in UTC with a trailing Z. Any parse failure is
     * replaced by an error naming the field, and the original exception is dropped.
     */
    private fun parseInstant(value: String, field: String): Instant =
        runCatching { Instant.parse(value) }.getOrElse {
            error("relationship-handbook $field must be an RFC 3339 instant")
        }
}
