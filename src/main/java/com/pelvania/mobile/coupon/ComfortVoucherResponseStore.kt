/*
 * Keeps a durable record of comfort voucher pointer invalidations and of the response prompts
 * resolved from them, as one JSON document under a single SharedPreferences key. Every public
 * operation reads the whole document while holding one lock, changes a copy, and rewrites it with
 * a synchronous commit, so callers learn whether the change was stored. Pointers enter through
 * commitInvalidation, are listed by readUnresolvedPointers, and are marked resolved when
 * commitResolvedPrompt stores the matching record. Each record then moves through stages:
 * beginAction issues a lease, and the mark and record methods advance the stage only for that
 * lease. recoverInterruptedActions turns stages left mid-action by a restart into retryable
 * failures.
 */
package com.pelvania.mobile.coupon

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The clock is injectable: commitResolvedPrompt and defer read nowEpochMs, so their timestamps can
 * be pinned in tests.
 */
class ComfortVoucherResponseStore(
    private val preferences: SharedPreferences,
    private val nowEpochMs: () -> Long = { System.currentTimeMillis() },
) {
    // Every read-modify-write holds this lock. updateRecord takes it as well, so the lease-based
    // mark methods cannot interleave with other calls on this instance.
    private val lock = Any()
    private val json = Json { ignoreUnknownKeys = true }

    // Rejects invalid pointers before storage is touched. New pointers go to the end, and takeLast
    // keeps only the newest MAX_POINTERS: with 96 stored, adding one drops the oldest.
    fun commitInvalidation(pointer: ComfortVoucherPointerInvalidation): ComfortVoucherDurableWriteResult =
        synchronized(lock) {
            if (!pointer.isValid) return@synchronized ComfortVoucherDurableWriteResult.QUARANTINED
            val document = readDocument()
            // Any stored entry with the same identity counts as a duplicate, whatever its resolved
            // or quarantined flags.
            if (document.pointers.any { it.identity == pointer.identity }) {
                return@synchronized ComfortVoucherDurableWriteResult.DUPLICATE
            }
            writeDocument(
                document.copy(
                    pointers = (document.pointers + StoredPointer(pointer)).takeLast(MAX_POINTERS),
                ),
            )
        }

    // Unlike commitInvalidation, this skips the isValid check. Any earlier entry with the same
    // identity is removed and a resolved, quarantined copy is appended at the end, so the pointer
    // also drops out of readUnresolvedPointers. The result is DUPLICATE only when an entry is
    // already quarantined.
    fun markPointerQuarantined(pointer: ComfortVoucherPointerInvalidation): ComfortVoucherDurableWriteResult =
        synchronized(lock) {
            val document = readDocument()
            if (document.pointers.any { it.identity == pointer.identity && it.quarantined }) {
                return@synchronized ComfortVoucherDurableWriteResult.DUPLICATE
            }
            val pointers = document.pointers
                .filterNot { it.identity == pointer.identity } +
                StoredPointer(pointer = pointer, resolved = true, quarantined = true)
            writeDocument(document.copy(pointers = pointers.takeLast(MAX_POINTERS)))
        }

    // A prompt is matched by couponId plus scope generation, not by its response token, so the
    // same coupon under a different generation becomes a new record.
    fun commitResolvedPrompt(prompt: ComfortVoucherResolvedPrompt): ComfortVoucherDurableWriteResult =
        synchronized(lock) {
            // An invalid prompt is rejected before anything is read or written.
            if (!prompt.isValid) return@synchronized ComfortVoucherDurableWriteResult.QUARANTINED
            val document = readDocument()
            val existing = document.records.firstOrNull {
                it.couponId == prompt.couponId &&
                    it.scope.generation == prompt.scope.generation
            }
            if (existing != null) {
                // The prompt is already stored; only the pointer still needs to be marked resolved.
                return@synchronized writeDocument(
                    markPointerResolvedInDocument(document, prompt.pointerIdentity),
                ).let { result ->
                    if (result == ComfortVoucherDurableWriteResult.COMMITTED) {
                        ComfortVoucherDurableWriteResult.DUPLICATE
                    } else {
                        result
                    }
                }
            }
            // The scope is stored as flat fields, and updatedAtEpochMs comes from the injected
            // clock.
            val record = ComfortVoucherResponseRecord(
                responseToken = prompt.responseToken,
                pointerIdentity = prompt.pointerIdentity,
                couponId = prompt.couponId,
                accountId = prompt.scope.accountId,
                spaceId = prompt.scope.spaceId,
                lifecycleEpoch = prompt.scope.lifecycleEpoch,
                capabilitySnapshotId = prompt.scope.capabilitySnapshotId,
                threadId = prompt.threadId,
                title = prompt.title,
                reason = prompt.reason,
                counterpartAccountId = prompt.counterpartAccountId,
                counterpartDisplayName = prompt.counterpartDisplayName,
                grantedAt = prompt.grantedAt,
                updatedAtEpochMs = nowEpochMs(),
            )
            // The new record and the resolved pointer go into one write, so the pointer is never
            // marked resolved without its record stored. takeLast keeps the newest MAX_RECORDS
            // (48) and drops the oldest records first.
            writeDocument(
                markPointerResolvedInDocument(
                    document.copy(records = (document.records + record).takeLast(MAX_RECORDS)),
                    prompt.pointerIdentity,
                ),
            )
        }

    // Sorts oldest first by updatedAtEpochMs. Equal timestamps fall back to responseToken order,
    // so the list order stays the same across reads. defer sets a fresh timestamp, which moves a
    // deferred record later in this list.
    fun readPending(scope: ComfortVoucherResponseScope): List<ComfortVoucherResponseRecord> = synchronized(lock) {
        readDocument().records
            .filter { it.isVisibleIn(scope) }
            .sortedWith(
                compareBy<ComfortVoucherResponseRecord> { it.updatedAtEpochMs }
                    .thenBy { it.responseToken },
            )
    }

    // Resolved and quarantined pointers are excluded first. The rest must match the scope's
    // spaceId exactly and must address the scope's account.
    fun readUnresolvedPointers(scope: ComfortVoucherResponseScope): List<ComfortVoucherPointerInvalidation> =
        synchronized(lock) {
            readDocument().pointers
                .filter { !it.resolved && !it.quarantined }
                .map { it.pointer }
                .filter { it.spaceId == scope.spaceId && it.addresses(scope.accountId) }
        }

    // Returns true without writing when no record needed recovery; otherwise it returns true only
    // if the rewrite committed.
    fun recoverInterruptedActions(): Boolean = synchronized(lock) {
        val document = readDocument()
        val recoveredAt = System.currentTimeMillis()
        var changed = false
        val records = document.records.map { record ->
            val next = when (record.stage) {
                ComfortVoucherResponseStage.CALL_STARTING,
                ComfortVoucherResponseStage.CALL_IN_FLIGHT -> record.copy(
                    stage = ComfortVoucherResponseStage.CALL_TERMINAL_RETRYABLE,
                    failureCode = "process_restarted",
                    failureMessage = "上次通话被中断，可以重新发起。",
                    retryable = true,
                    updatedAtEpochMs = recoveredAt,
                )
                ComfortVoucherResponseStage.MESSAGE_SUBMITTING -> record.copy(
                    stage = ComfortVoucherResponseStage.MESSAGE_OUTCOME_UNKNOWN,
                    failureCode = "process_restarted",
                    failureMessage = "上次文字回复的结果未知，可以继续发送。",
                    retryable = true,
                    updatedAtEpochMs = recoveredAt,
                )
                ComfortVoucherResponseStage.ACTION_PREPARED -> record.copy(
                    stage = ComfortVoucherResponseStage.ACTION_FAILED,
                    failureCode = "process_restarted",
                    failureMessage = "上次响应没有完成，可以重新尝试。",
                    retryable = true,
                    updatedAtEpochMs = recoveredAt,
                )
                else -> record
            }
            // Data class equality detects the change; records in other stages come back as the
            // same instance.
            if (next != record) changed = true
            next
        }
        if (!changed) return@synchronized true
        writeDocument(document.copy(records = records)) == ComfortVoucherDurableWriteResult.COMMITTED
    }

    // Only a record in PENDING, DEFERRED, ACTION_FAILED or CALL_TERMINAL_RETRYABLE with a matching
    // scope identity can be deferred. A missing token or any other stage returns false without
    // writing.
    fun defer(responseToken: String, scope: ComfortVoucherResponseScope): Boolean = synchronized(lock) {
        val document = readDocument()
        val index = document.records.indexOfFirst { it.responseToken == responseToken }
        if (index < 0) return@synchronized false
        val current = document.records[index]
        if (!current.scope.matchesIdentity(scope) ||
            current.stage !in setOf(
                ComfortVoucherResponseStage.PENDING,
                ComfortVoucherResponseStage.DEFERRED,
                ComfortVoucherResponseStage.ACTION_FAILED,
                ComfortVoucherResponseStage.CALL_TERMINAL_RETRYABLE,
            )
        ) {
            return@synchronized false
        }
        // Takes the highest updatedAtEpochMs among records that share this token and scope
        // identity, falling back to the found record's own timestamp.
        val currentMostRecent = document.records
            .asSequence()
            .filter { it.responseToken == responseToken && it.scope.matchesIdentity(scope) }
            .maxOfOrNull { it.updatedAtEpochMs }
            ?: current.updatedAtEpochMs
        // The deferred timestamp always moves forward, even if the clock goes backwards.
        val currentFloor = maxOf(current.updatedAtEpochMs, currentMostRecent)
        val observedClockMs = nowEpochMs()
        // Guards currentFloor + 1 against overflow: at Long.MAX_VALUE the timestamp stays at
        // Long.MAX_VALUE instead of wrapping to a negative value.
        val minimumAdvancement = if (currentFloor == Long.MAX_VALUE) {
            Long.MAX_VALUE
        } else {
            currentFloor + 1L
        }
        // Worked example: with a floor of 1000 and a clock reading of 900, the result is 1001;
        // with a clock reading of 5000, it is 5000.
        val nextUpdatedAtMs = maxOf(observedClockMs, minimumAdvancement)
        val updated = document.records.toMutableList()
        updated[index] = current.copy(
            stage = ComfortVoucherResponseStage.DEFERRED,
            updatedAtEpochMs = nextUpdatedAtMs,
        )
        writeDocument(document.copy(records = updated)) == ComfortVoucherDurableWriteResult.COMMITTED
    }

    // Prepares a record for a message or a call and returns a lease naming this attempt. It
    // returns null when the token is unknown, the scope identity differs, the stage does not allow
    // the action, the text rule fails, or the write does not commit. The lease methods below only
    // act on the attempt this lease names.
    fun beginAction(
        responseToken: String,
        scope: ComfortVoucherResponseScope,
        action: ComfortVoucherResponseAction,
        canonicalText: String? = null,
    ): ComfortVoucherActionLease? = synchronized(lock) {
        // Whitespace-only text counts as no text at all.
        val trimmedCanonicalText = canonicalText?.trim()?.takeIf(String::isNotEmpty)
        val document = readDocument()
        val index = document.records.indexOfFirst { it.responseToken == responseToken }
        if (index < 0) return@synchronized null
        val current = document.records[index]
        if (!current.scope.matchesIdentity(scope)) return@synchronized null
        // A message may follow MESSAGE_OUTCOME_UNKNOWN and a call may follow
        // CALL_TERMINAL_RETRYABLE, but neither may follow the other's retry stage.
        val eligible = when (action) {
            ComfortVoucherResponseAction.MESSAGE -> current.stage in setOf(
                ComfortVoucherResponseStage.PENDING,
                ComfortVoucherResponseStage.DEFERRED,
                ComfortVoucherResponseStage.ACTION_FAILED,
                ComfortVoucherResponseStage.MESSAGE_OUTCOME_UNKNOWN,
            )

            ComfortVoucherResponseAction.RESPONSE_CALL,
            ComfortVoucherResponseAction.REPAIR_CALL -> current.stage in setOf(
                ComfortVoucherResponseStage.PENDING,
                ComfortVoucherResponseStage.DEFERRED,
                ComfortVoucherResponseStage.ACTION_FAILED,
                ComfortVoucherResponseStage.CALL_TERMINAL_RETRYABLE,
            )
        }
        if (!eligible) return@synchronized null
        // A message with an unknown outcome may only be resent with the same text.
        if (action == ComfortVoucherResponseAction.MESSAGE &&
            current.stage == ComfortVoucherResponseStage.MESSAGE_OUTCOME_UNKNOWN &&
            current.action == ComfortVoucherResponseAction.MESSAGE &&
            current.canonicalMessageText != trimmedCanonicalText
        ) {
            return@synchronized null
        }
        // A resend of an unknown-outcome message that already had a client message id reuses that
        // id and the earlier attempt id, so it carries the same identifiers as the attempt whose
        // result is unknown. Every other case draws fresh UUIDs. If the earlier attempt id is
        // missing, a new one is drawn while the client message id is still kept.
        val resumingMessageSubmission = action == ComfortVoucherResponseAction.MESSAGE &&
            current.stage == ComfortVoucherResponseStage.MESSAGE_OUTCOME_UNKNOWN &&
            current.action == ComfortVoucherResponseAction.MESSAGE &&
            current.clientMessageId != null &&
            current.canonicalMessageText == trimmedCanonicalText
        val attemptId = if (resumingMessageSubmission) {
            current.actionAttemptId ?: UUID.randomUUID().toString()
        } else {
            UUID.randomUUID().toString()
        }
        val clientMessageId = if (resumingMessageSubmission) {
            current.clientMessageId
        } else {
            UUID.randomUUID().toString()
        }
        // A blank snapshot id becomes null and replaces whatever value the record held before.
        val capabilitySnapshotId = scope.capabilitySnapshotId
            ?.trim()
            ?.takeIf(String::isNotEmpty)
        // Calls start in CALL_STARTING and only move to CALL_IN_FLIGHT through markCallStarted.
        val stage = if (action == ComfortVoucherResponseAction.MESSAGE) {
            ComfortVoucherResponseStage.MESSAGE_SUBMITTING
        } else {
            ComfortVoucherResponseStage.CALL_STARTING
        }
        val prepared = current.copy(
            stage = stage,
            action = action,
            actionAttemptId = attemptId,
            clientMessageId = clientMessageId,
            canonicalMessageText = trimmedCanonicalText ?: current.canonicalMessageText,
            payloadFingerprint = if (trimmedCanonicalText == null) {
                current.payloadFingerprint
            } else {
                messageFingerprint(current, trimmedCanonicalText)
            },
            capabilitySnapshotId = capabilitySnapshotId,
            failureCode = null,
            failureMessage = null,
            retryable = false,
            updatedAtEpochMs = System.currentTimeMillis(),
        )
        val records = document.records.toMutableList().also { it[index] = prepared }
        if (writeDocument(document.copy(records = records)) != ComfortVoucherDurableWriteResult.COMMITTED) {
            return@synchronized null
        }
        // scopeGeneration carries the caller scope's capabilityKey. updateRecord later refuses
        // this lease once the stored scope's capabilityKey no longer equals it.
        ComfortVoucherActionLease(
            responseToken = responseToken,
            action = action,
            actionAttemptId = attemptId,
            scopeGeneration = scope.capabilityKey,
            clientMessageId = clientMessageId,
        )
    }

    // Each lease method first checks action and attempt id. A lease from an earlier attempt
    // therefore returns false and writes nothing, because beginAction has replaced the attempt id.
    fun markMessageOutcomeUnknown(lease: ComfortVoucherActionLease): Boolean = updateRecord(
        lease.responseToken,
        lease.scopeGeneration,
    ) { current ->
        if (current.action != lease.action || current.actionAttemptId != lease.actionAttemptId) {
            return@updateRecord null
        }
        current.copy(
            stage = ComfortVoucherResponseStage.MESSAGE_OUTCOME_UNKNOWN,
            failureCode = "message_transport_unknown",
            failureMessage = "文字回复结果未知，可以继续发送。",
            retryable = true,
        )
    }

    // Moves a message into the navigation-pending stage that complete and markNavigationAttempt
    // require.
    fun markMessageSucceeded(
        lease: ComfortVoucherActionLease,
        messageId: String?,
        target: ComfortVoucherNavigationTarget,
    ): Boolean = updateRecord(lease.responseToken, lease.scopeGeneration) { current ->
        if (current.action != lease.action || current.actionAttemptId != lease.actionAttemptId) {
            return@updateRecord null
        }
        // The target must point at the record's own thread, or nothing is stored.
        if (target.threadId != current.threadId) return@updateRecord null
        // serverMessageId is trimmed; a blank id is written as an empty string and reads back as
        // null through string().
        current.copy(
            stage = ComfortVoucherResponseStage.MESSAGE_SUCCEEDED_NAVIGATION_PENDING,
            failureCode = null,
            failureMessage = null,
            retryable = false,
            serverMessageId = messageId?.trim(),
            navigationTarget = target,
            navigationPending = true,
        )
    }

    // Only the stage changes here; the failure fields are left as beginAction cleared them.
    fun markCallStarted(lease: ComfortVoucherActionLease): Boolean = updateRecord(
        lease.responseToken,
        lease.scopeGeneration,
    ) { current ->
        if (current.action != lease.action || current.actionAttemptId != lease.actionAttemptId) {
            return@updateRecord null
        }
        current.copy(stage = ComfortVoucherResponseStage.CALL_IN_FLIGHT)
    }

    // Records that the call connected without changing the stage.
    fun markCallConnected(lease: ComfortVoucherActionLease): Boolean = updateRecord(
        lease.responseToken,
        lease.scopeGeneration,
    ) { current ->
        if (current.action != lease.action || current.actionAttemptId != lease.actionAttemptId) {
            return@updateRecord null
        }
        current.copy(connectedObserved = true)
    }

    // UNMATCHED returns false before any read or write happens.
    fun markCallTerminal(
        lease: ComfortVoucherActionLease,
        outcome: ComfortVoucherResponseCallTerminalOutcome,
    ): Boolean = outcome != ComfortVoucherResponseCallTerminalOutcome.UNMATCHED && updateRecord(
        lease.responseToken,
        lease.scopeGeneration,
    ) { current ->
        if (current.action != lease.action || current.actionAttemptId != lease.actionAttemptId) {
            return@updateRecord null
        }
        when (outcome) {
            // A connected call completes the record and clears any earlier failure.
            ComfortVoucherResponseCallTerminalOutcome.CONNECTED,
            ComfortVoucherResponseCallTerminalOutcome.ENDED_AFTER_CONNECT -> current.copy(
                stage = ComfortVoucherResponseStage.COMPLETED,
                failureCode = null,
                failureMessage = null,
                retryable = false,
                navigationPending = false,
            )

            // A call that is already COMPLETED is not reopened: takeIf yields null, so a late
            // before-connect outcome returns false.
            ComfortVoucherResponseCallTerminalOutcome.REJECTED_BEFORE_CONNECT,
            ComfortVoucherResponseCallTerminalOutcome.TIMEOUT_BEFORE_CONNECT,
            ComfortVoucherResponseCallTerminalOutcome.FAILED_BEFORE_CONNECT -> current.takeIf {
                it.stage != ComfortVoucherResponseStage.COMPLETED
            }?.copy(
                stage = ComfortVoucherResponseStage.CALL_TERMINAL_RETRYABLE,
                failureCode = "call_retryable",
                failureMessage = "通话没有完成，可以重新发起。",
                retryable = true,
            )

            ComfortVoucherResponseCallTerminalOutcome.UNMATCHED -> null
        }
    }

    fun recordActionFailure(
        lease: ComfortVoucherActionLease,
        code: String,
        message: String,
        retryable: Boolean,
    ): Boolean = updateRecord(lease.responseToken, lease.scopeGeneration) { current ->
        if (current.action != lease.action || current.actionAttemptId != lease.actionAttemptId) {
            return@updateRecord null
        }
        // A message always ends in MESSAGE_TERMINAL, even when retryable is true. A call splits on
        // the flag between CALL_TERMINAL_RETRYABLE and ACTION_TERMINAL, and the flag itself is
        // stored exactly as passed.
        val stage = when {
            lease.action == ComfortVoucherResponseAction.MESSAGE ->
                ComfortVoucherResponseStage.MESSAGE_TERMINAL

            retryable -> ComfortVoucherResponseStage.CALL_TERMINAL_RETRYABLE
            else -> ComfortVoucherResponseStage.ACTION_TERMINAL
        }
        // The code is capped at 80 characters and the message at 120 after trimming. Blank inputs
        // get fixed defaults, so a code of "  " becomes "response_failed".
        current.copy(
            stage = stage,
            failureCode = code.trim().take(80).ifEmpty { "response_failed" },
            failureMessage = message.trim().take(120).ifEmpty { "这张券现在不可用。" },
            retryable = retryable,
        )
    }

    // Only finishes a message whose navigation is pending. Here the scope is checked by identity
    // rather than by lease generation.
    fun complete(responseToken: String, scope: ComfortVoucherResponseScope): Boolean =
        updateRecord(responseToken, scope = scope) { current ->
            if (current.stage != ComfortVoucherResponseStage.MESSAGE_SUCCEEDED_NAVIGATION_PENDING) {
                return@updateRecord null
            }
            current.copy(
                stage = ComfortVoucherResponseStage.COMPLETED,
                navigationPending = false,
            )
        }

    // A failed attempt leaves the record unchanged, but the record is still rewritten and the call
    // returns true when that commit succeeds, so the result reports storage rather than
    // navigation.
    fun markNavigationAttempt(
        responseToken: String,
        scope: ComfortVoucherResponseScope,
        succeeded: Boolean,
    ): Boolean = updateRecord(responseToken, scope = scope) { current ->
        if (current.stage != ComfortVoucherResponseStage.MESSAGE_SUCCEEDED_NAVIGATION_PENDING) {
            return@updateRecord null
        }
        if (succeeded) {
            current.copy(stage = ComfortVoucherResponseStage.COMPLETED, navigationPending = false)
        } else {
            current
        }
    }

    // Removes pointers by the pointer's own accountId (not its target list) and records by
    // accountId, comparing case-insensitively after trimming. A blank id returns false without
    // writing.
    fun clearForAccount(accountId: String): Boolean = synchronized(lock) {
        val normalized = accountId.trim()
        if (normalized.isEmpty()) return@synchronized false
        val document = readDocument()
        val next = document.copy(
            pointers = document.pointers.filterNot { it.pointer.accountId.equals(normalized, ignoreCase = true) },
            records = document.records.filterNot { it.accountId.equals(normalized, ignoreCase = true) },
        )
        writeDocument(next) == ComfortVoucherDurableWriteResult.COMMITTED
    }

    // Finds the first record with the token, applies the optional generation and identity checks,
    // and rewrites only when transform returns a record. A false result covers a missing record, a
    // mismatch, a refused transform and a failed commit alike.
    private fun updateRecord(
        responseToken: String,
        expectedScopeGeneration: String? = null,
        scope: ComfortVoucherResponseScope? = null,
        transform: (ComfortVoucherResponseRecord) -> ComfortVoucherResponseRecord?,
    ): Boolean = synchronized(lock) {
        val document = readDocument()
        val index = document.records.indexOfFirst { it.responseToken == responseToken }
        if (index < 0) return@synchronized false
        val current = document.records[index]
        if (expectedScopeGeneration != null && current.scope.capabilityKey != expectedScopeGeneration) {
            return@synchronized false
        }
        if (scope != null && !current.scope.matchesIdentity(scope)) return@synchronized false
        val next = transform(current) ?: return@synchronized false
        val records = document.records.toMutableList().also { it[index] = next }
        writeDocument(document.copy(records = records)) == ComfortVoucherDurableWriteResult.COMMITTED
    }

    // A missing key and an unparseable document both read as an empty document. Individual
    // malformed pointers or records are dropped while the rest still load.
    private fun readDocument(): StoreDocument {
        val raw = preferences.getString(DOCUMENT_KEY, null) ?: return StoreDocument()
        return runCatching {
            val root = json.parseToJsonElement(raw).jsonObject
            val pointers = root["pointers"]?.jsonArray.orEmpty().mapNotNull(::parsePointer)
            val records = root["records"]?.jsonArray.orEmpty().mapNotNull(::parseRecord)
            StoreDocument(pointers = pointers, records = records)
        }.getOrDefault(StoreDocument())
    }

    // The whole document is serialized on every write. The boolean from commit alone decides
    // between COMMITTED and RETRYABLE_FAILURE.
    private fun writeDocument(document: StoreDocument): ComfortVoucherDurableWriteResult {
        val encoded = buildJsonObject {
            put("schemaVersion", SCHEMA_VERSION)
            put("pointers", buildJsonArray { document.pointers.forEach { add(encodePointer(it)) } })
            put("records", buildJsonArray { document.records.forEach { add(encodeRecord(it)) } })
        }.toString()
        val committed = preferences.edit().putString(DOCUMENT_KEY, encoded).commit()
        return if (committed) {
            ComfortVoucherDurableWriteResult.COMMITTED
        } else {
            ComfortVoucherDurableWriteResult.RETRYABLE_FAILURE
        }
    }

    // Sets resolved on every pointer with this identity; if none matches, the pointers come back
    // unchanged.
    private fun markPointerResolvedInDocument(document: StoreDocument, pointerIdentity: String): StoreDocument =
        document.copy(
            pointers = document.pointers.map { stored ->
                if (stored.identity == pointerIdentity) stored.copy(resolved = true) else stored
            },
        )

    // Every text field must be non-blank, at least one target must be non-blank, and the pointer
    // must address its own accountId.
    private val ComfortVoucherPointerInvalidation.isValid: Boolean
        get() = eventId.trim().isNotEmpty() &&
            accountId.trim().isNotEmpty() &&
            spaceId.trim().isNotEmpty() &&
            resourceId.trim().isNotEmpty() &&
            changedAt.trim().isNotEmpty() &&
            targetAccountIds.any { it.trim().isNotEmpty() } &&
            addresses(accountId)

    // scope.spaceId must equal spaceId exactly, without trimming. counterpartDisplayName and
    // grantedAt are not checked.
    private val ComfortVoucherResolvedPrompt.isValid: Boolean
        get() = responseToken.trim().isNotEmpty() &&
            pointerIdentity.trim().isNotEmpty() &&
            couponId.trim().isNotEmpty() &&
            spaceId.trim().isNotEmpty() &&
            threadId.trim().isNotEmpty() &&
            title.trim().isNotEmpty() &&
            reason.trim().isNotEmpty() &&
            scope.spaceId == spaceId &&
            scope.accountId.trim().isNotEmpty() &&
            scope.lifecycleEpoch.trim().isNotEmpty() &&
            counterpartAccountId.trim().isNotEmpty()

    private fun messageFingerprint(
        record: ComfortVoucherResponseRecord,
        text: String,
    ): String = listOf(
        record.accountId,
        record.spaceId,
        record.lifecycleEpoch,
        record.threadId,
        text.trim(),
    ).joinToString("|")

    // resourceType is written by enum name so parsePointer can restore it with enumValueOrNull.
    private fun encodePointer(value: StoredPointer): JsonObject = buildJsonObject {
        put("eventId", value.pointer.eventId)
        put("accountId", value.pointer.accountId)
        put("spaceId", value.pointer.spaceId)
        put("resourceType", value.pointer.resourceType.name)
        put("resourceId", value.pointer.resourceId)
        put(
            "targetAccountIds",
            buildJsonArray { value.pointer.targetAccountIds.forEach { add(it) } },
        )
        put("changedAt", value.pointer.changedAt)
        putNullable("threadId", value.pointer.threadId)
        put("resolved", value.resolved)
        put("quarantined", value.quarantined)
    }

    // Optional fields are written as explicit JSON null, which string() reads back as null.
    private fun encodeRecord(value: ComfortVoucherResponseRecord): JsonObject = buildJsonObject {
        put("responseToken", value.responseToken)
        put("pointerIdentity", value.pointerIdentity)
        put("couponId", value.couponId)
        put("accountId", value.accountId)
        put("spaceId", value.spaceId)
        put("lifecycleEpoch", value.lifecycleEpoch)
        putNullable("capabilitySnapshotId", value.capabilitySnapshotId)
        put("threadId", value.threadId)
        put("title", value.title)
        put("reason", value.reason)
        put("counterpartAccountId", value.counterpartAccountId)
        putNullable("counterpartDisplayName", value.counterpartDisplayName)
        putNullable("grantedAt", value.grantedAt)
        put("stage", value.stage.name)
        putNullable("action", value.action?.name)
        putNullable("actionAttemptId", value.actionAttemptId)
        putNullable("failureCode", value.failureCode)
        putNullable("failureMessage", value.failureMessage)
        put("retryable", value.retryable)
        putNullable("clientMessageId", value.clientMessageId)
        putNullable("canonicalMessageText", value.canonicalMessageText)
        putNullable("payloadFingerprint", value.payloadFingerprint)
        putNullable("serverMessageId", value.serverMessageId)
        val target = value.navigationTarget
        if (target != null) {
            put("navigationTarget", buildJsonObject {
                put("threadId", target.threadId)
                putNullable("messageId", target.messageId)
                putNullable("cardId", target.cardId)
            })
        } else {
            put("navigationTarget", JsonNull)
        }
        put("navigationPending", value.navigationPending)
        put("connectedObserved", value.connectedObserved)
        put("updatedAtEpochMs", value.updatedAtEpochMs)
    }

    // runCatching is inline, so each return null exits parsePointer itself. A missing required
    // field drops the pointer, and a JSON shape error is caught and also yields null. Missing
    // flags default to false, and missing targets to an empty list.
    private fun parsePointer(element: JsonElement): StoredPointer? = runCatching {
        val root = element.jsonObject
        StoredPointer(
            pointer = ComfortVoucherPointerInvalidation(
                eventId = root.string("eventId") ?: return null,
                accountId = root.string("accountId") ?: return null,
                spaceId = root.string("spaceId") ?: return null,
                resourceType = root.string("resourceType")?.enumValueOrNull<ComfortVoucherPointerResourceType>() ?: return null,
                resourceId = root.string("resourceId") ?: return null,
                targetAccountIds = root["targetAccountIds"]?.jsonArray.orEmpty()
                    .mapNotNull { it.jsonPrimitive.contentOrNull },
                changedAt = root.string("changedAt") ?: return null,
                threadId = root.string("threadId"),
            ),
            resolved = root.boolean("resolved"),
            quarantined = root.boolean("quarantined"),
        )
    }.getOrNull()

    // A navigationTarget without a threadId drops the whole record, not just the target.
    private fun parseRecord(element: JsonElement): ComfortVoucherResponseRecord? = runCatching {
        val root = element.jsonObject
        val target = root["navigationTarget"]
            ?.takeIf { it !is JsonNull }
            ?.jsonObject
            ?.let {
                ComfortVoucherNavigationTarget(
                    threadId = it.string("threadId") ?: return null,
                    messageId = it.string("messageId"),
                    cardId = it.string("cardId"),
                )
            }
        ComfortVoucherResponseRecord(
            responseToken = root.string("responseToken") ?: return null,
            pointerIdentity = root.string("pointerIdentity") ?: return null,
            couponId = root.string("couponId") ?: return null,
            accountId = root.string("accountId") ?: return null,
            spaceId = root.string("spaceId") ?: return null,
            lifecycleEpoch = root.string("lifecycleEpoch") ?: return null,
            capabilitySnapshotId = root.string("capabilitySnapshotId"),
            threadId = root.string("threadId") ?: return null,
            title = root.string("title") ?: return null,
            reason = root.string("reason") ?: return null,
            counterpartAccountId = root.string("counterpartAccountId") ?: return null,
            counterpartDisplayName = root.string("counterpartDisplayName"),
            grantedAt = root.string("grantedAt") ?: root.string("occurredAt"),
            stage = root.string("stage")?.enumValueOrNull<ComfortVoucherResponseStage>() ?: return null,
            action = root.string("action")?.enumValueOrNull<ComfortVoucherResponseAction>(),
            actionAttemptId = root.string("actionAttemptId"),
            failureCode = root.string("failureCode"),
            failureMessage = root.string("failureMessage"),
            retryable = root.boolean("retryable"),
            clientMessageId = root.string("clientMessageId"),
            canonicalMessageText = root.string("canonicalMessageText"),
            payloadFingerprint = root.string("payloadFingerprint"),
            serverMessageId = root.string("serverMessageId"),
            navigationTarget = target,
            navigationPending = root.boolean("navigationPending"),
            connectedObserved = root.boolean("connectedObserved"),
            updatedAtEpochMs = root.long("updatedAtEpochMs"),
        )
    }.getOrNull()

    // Content is trimmed and empty text becomes null, so blank stored values behave like absent
    // ones.
    private fun JsonObject.string(name: String): String? =
        this[name]?.takeUnless { it is JsonNull }?.jsonPrimitive?.contentOrNull?.trim()?.takeIf(String::isNotEmpty)

    // Missing or non-boolean values read as false. A non-primitive value throws, and the caller's
    // runCatching turns that into a dropped entry.
    private fun JsonObject.boolean(name: String): Boolean =
        this[name]?.jsonPrimitive?.booleanOrNull ?: false

    private fun JsonObject.long(name: String): Long =
        this[name]?.jsonPrimitive?.longOrNull ?: 0L

    private fun JsonObjectBuilder.putNullable(name: String, value: String?) {
        put(name, value?.let(::JsonPrimitive) ?: JsonNull)
    }

    // Unknown names return null instead of throwing, so an unrecognized stage drops the record in
    // parseRecord.
    private inline fun <reified T : Enum<T>> String?.enumValueOrNull(): T? =
        this?.let { name -> runCatching { enumValueOf<T>(name) }.getOrNull() }

    private data class StoreDocument(
        val pointers: List<StoredPointer> = emptyList(),
        val records: List<ComfortVoucherResponseRecord> = emptyList(),
    )

    private data class StoredPointer(
        val pointer: ComfortVoucherPointerInvalidation,
        val resolved: Boolean = false,
        val quarantined: Boolean = false,
    ) {
        val identity: String get() = pointer.identity
    }

    companion object {
        private const val PREFERENCES_NAME = "comfort_voucher_response_store"
        private const val DOCUMENT_KEY = "document_v1"
        private const val SCHEMA_VERSION = 1
        /**
         * These caps are applied by takeLast only where pointers or records are appended.
         */
        private const val MAX_POINTERS = 96
        private const val MAX_RECORDS = 48

        /**
         * Opens the application context's private preferences and uses the default wall clock.
         */
        fun fromContext(context: Context): ComfortVoucherResponseStore =
            ComfortVoucherResponseStore(
                preferences = context.applicationContext.getSharedPreferences(
                    PREFERENCES_NAME,
                    Context.MODE_PRIVATE,
                ),
            )
    }
}
