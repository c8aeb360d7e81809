/*
 * Converts a list of candidate actions into one flat JSON object and back, so actions can be
 * recovered after the process ends. toJson runs each action through recoveryProjection,
 * serializeAction adds prefixed key/value pairs, and simpleJsonObject joins them. fromJson parses
 * the text, reads the top-level count and rebuilds each index with deserializeAction, which reads
 * keys through required, optional, optionalLong and count. Writer and reader must use the same key
 * names and the same count keys that bound every indexed sub-list. A broken action is skipped, and
 * text that cannot be parsed gives an empty list.
 */
package com.pelvania.mobile.agent

import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonBoolean
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString

/**
 * Agent action store 序列化：扁平 key `a{idx}_*`（含 `trace{i}*` / `payload{i}*` / `evidence{i}*` 子项）
 * + 各级 count 前缀；enum 按 name 存取。
 */
internal class AgentActionStoreSerializer {

    /**
     * Pair values are already JSON fragments (quoted strings, numbers, booleans) or null. The
     * top-level count goes first, so two actions give count, then the a0_ keys, then the a1_ keys.
     */
    fun toJson(value: List<AgentCandidateAction>): String {
        val entries = mutableListOf<Pair<String, String?>>("count" to value.size.toString())
        // Each action is stored in its recovery projection, so blank payload values never reach
        // the output.
        value.forEachIndexed { idx, action -> entries.serializeAction(idx, action.recoveryProjection()) }
        return simpleJsonObject(*entries.toTypedArray())
    }

    /**
     * A parse failure returns an empty list. Each index has its own runCatching, so a failure
     * inside one action drops only that action.
     */
    fun fromJson(raw: String): List<AgentCandidateAction> = runCatching {
        val json = SimpleJsonObject.parse(raw)
        // The count is clamped to 0..500: a missing key gives 0, a negative count reads nothing,
        // and a count of 900 reads only a0 to a499.
        val count = json.long("count", 0).coerceIn(0, 500).toInt()
        (0 until count).mapNotNull { idx -> runCatching { json.deserializeAction(idx) }.getOrNull() }
    }.getOrDefault(emptyList())

    /**
     * Prefixes the key with the action index, so index 3 and title give a3_title. The readers
     * below build the same prefix.
     */
    private fun MutableList<Pair<String, String?>>.put(idx: Int, key: String, value: String?) {
        add("a${idx}_$key" to value)
    }

    /**
     * Writes every field of one action in a fixed order. Nullable fields are written as null
     * instead of being left out. Each list is preceded by its size key, which tells the reader how
     * many indexed keys to look for.
     */
    private fun MutableList<Pair<String, String?>>.serializeAction(idx: Int, action: AgentCandidateAction) {
        put(idx, "candidateId", action.candidateId.simpleJsonString())
        put(idx, "actionKind", action.actionKind.simpleJsonString())
        put(idx, "title", action.title.simpleJsonString())
        put(idx, "summary", action.summary.simpleJsonString())
        put(idx, "createdAt", action.createdAtEpochMs.toString())
        put(idx, "updatedAt", action.updatedAtEpochMs.toString())
        put(idx, "expiresAt", action.expiresAtEpochMs?.toString())
        put(idx, "state", action.state.name.simpleJsonString())
        put(idx, "policyStatus", action.policyDecision.status.name.simpleJsonString())
        put(idx, "policyTitle", action.policyDecision.title.simpleJsonString())
        put(idx, "policyMessage", action.policyDecision.message.simpleJsonString())
        // This size must match the number of policyReason keys written next, because the reader
        // requires each index below it.
        put(idx, "policyReasonCount", action.policyDecision.reasons.size.toString())
        action.policyDecision.reasons.forEachIndexed { reasonIdx, r ->
            put(idx, "policyReason$reasonIdx", r.simpleJsonString())
        }
        put(idx, "traceId", action.guardrailTrace.traceId?.simpleJsonString())
        put(idx, "traceStepCount", action.guardrailTrace.steps.size.toString())
        // Trace steps nest a second index inside the action index. For example, action 1, step 2,
        // reason 0 becomes a1_trace2Reason0.
        action.guardrailTrace.steps.forEachIndexed { stepIdx, step ->
            put(idx, "trace${stepIdx}GuardrailId", step.guardrailId.simpleJsonString())
            put(idx, "trace${stepIdx}Label", step.label.simpleJsonString())
            put(idx, "trace${stepIdx}Status", step.decision.status.name.simpleJsonString())
            put(idx, "trace${stepIdx}Title", step.decision.title.simpleJsonString())
            put(idx, "trace${stepIdx}Message", step.decision.message.simpleJsonString())
            put(idx, "trace${stepIdx}ReasonCount", step.decision.reasons.size.toString())
            step.decision.reasons.forEachIndexed { reasonIdx, r ->
                put(idx, "trace${stepIdx}Reason$reasonIdx", r.simpleJsonString())
            }
        }
        put(idx, "confirmedAt", action.confirmedAtEpochMs?.toString())
        put(idx, "rejectedAt", action.rejectedAtEpochMs?.toString())
        put(idx, "policyRejectedAt", action.policyRejectedAtEpochMs?.toString())
        put(idx, "lastSubmissionId", action.lastSubmissionId?.simpleJsonString())
        put(idx, "submittedAt", action.submittedAtEpochMs?.toString())
        put(idx, "retryCount", action.retryCount.toString())
        put(idx, "failureReason", action.failureReason?.simpleJsonString())
        put(idx, "expiredAt", action.expiredAtEpochMs?.toString())
        put(idx, "actorAccountId", action.actorAccountId?.simpleJsonString())
        put(idx, "runId", action.runId?.simpleJsonString())
        put(idx, "sessionId", action.sessionId?.simpleJsonString())
        put(idx, "relationshipSpaceId", action.relationshipSpaceId?.simpleJsonString())
        put(idx, "feature", action.feature.simpleJsonString())
        put(idx, "visibility", action.visibility.name.simpleJsonString())
        put(idx, "confirmationLevel", action.confirmationLevel.name.simpleJsonString())
        put(idx, "idempotencyKey", action.idempotencyKey.simpleJsonString())
        put(idx, "serverActionId", action.serverActionId?.simpleJsonString())
        put(idx, "canonicalResourceId", action.canonicalResourceId?.simpleJsonString())
        put(idx, "canonicalMessageId", action.canonicalMessageId?.simpleJsonString())
        // Stored as a JSON boolean and read back with boolean, unlike the other fields, which are
        // strings or numbers.
        put(idx, "replayed", action.replayed.simpleJsonBoolean())
        put(idx, "payloadCount", action.payload.size.toString())
        // The payload is written as numbered key and value pairs in the map's iteration order.
        action.payload.entries.forEachIndexed { payloadIdx, (k, v) ->
            put(idx, "payload${payloadIdx}Key", k.simpleJsonString())
            put(idx, "payload${payloadIdx}Value", v.simpleJsonString())
        }
        put(idx, "evidenceCount", action.sourceEvidence.size.toString())
        // The revision may be null. The reader treats it as optional, while the type and id are
        // required.
        action.sourceEvidence.forEachIndexed { evidenceIdx, ev ->
            put(idx, "evidence${evidenceIdx}Type", ev.sourceType.simpleJsonString())
            put(idx, "evidence${evidenceIdx}Id", ev.sourceId.simpleJsonString())
            put(idx, "evidence${evidenceIdx}Revision", ev.sourceRevision?.simpleJsonString())
        }
    }

    /**
     * Matches the exact constant name and does not use the ordinal. An unknown or empty string
     * makes requireNotNull throw IllegalArgumentException, which drops the whole action in
     * fromJson.
     */
    private inline fun <reified T : Enum<T>> enumValue(value: String): T {
        return requireNotNull(enumValues<T>().firstOrNull { it.name == value }) {
            "unknown enum value: $value"
        }
    }

    /**
     * Used for fields that have no fallback value in deserializeAction.
     */
    private fun SimpleJsonObject.required(idx: Int, key: String): String =
        requiredString("a${idx}_$key")

    private fun SimpleJsonObject.optional(idx: Int, key: String): String? =
        string("a${idx}_$key")

    /**
     * Returns null when the key is absent or JSON null. It also returns null when the stored
     * number equals Long.MIN_VALUE, because that value is the fallback passed to long.
     */
    private fun SimpleJsonObject.optionalLong(idx: Int, key: String): Long? {
        val fullKey = "a${idx}_$key"
        if (!has(fullKey) || isNull(fullKey)) return null
        return long(fullKey, Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE }
    }

    /**
     * Applies the same 0..500 clamp as the top-level count, so a missing size key gives an empty
     * list.
     */
    private fun SimpleJsonObject.count(idx: Int, key: String): Int =
        long("a${idx}_$key", 0).coerceIn(0, 500).toInt()

    // 单个 action 反序列化：每个字段独立 key，count 经 coerceIn 限幅，enum 按 name 映射（不依赖 ordinal）。
    private fun SimpleJsonObject.deserializeAction(idx: Int): AgentCandidateAction {
        // An unknown status name throws here, before any other field of the action is read.
        val policyStatus = enumValue<AgentPolicyDecisionStatus>(
            required(idx, "policyStatus"),
        )

        val policyReasonCount = count(idx, "policyReasonCount")

        // The title is required, but a missing message becomes an empty string. Each reason index
        // from 0 to policyReasonCount - 1 must be present.
        val policyDecision = PolicyDecisionUiModel(
            status = policyStatus,
            title = required(idx, "policyTitle"),
            message = optional(idx, "policyMessage").orEmpty(),
            reasons = List(policyReasonCount) { required(idx, "policyReason$it") },
        )
        val traceStepCount = count(idx, "traceStepCount")

        val traceSteps = List(traceStepCount) { stepIdx ->
            val status = enumValue<AgentPolicyDecisionStatus>(
                required(idx, "trace${stepIdx}Status"),
            )

            val reasonCount = count(idx, "trace${stepIdx}ReasonCount")

            GuardrailTraceStepUiModel(
                guardrailId = required(idx, "trace${stepIdx}GuardrailId"),
                label = required(idx, "trace${stepIdx}Label"),
                decision = PolicyDecisionUiModel(
                    status = status,
                    title = required(idx, "trace${stepIdx}Title"),
                    message = optional(idx, "trace${stepIdx}Message").orEmpty(),
                    reasons = List(reasonCount) { reason ->
                        required(idx, "trace${stepIdx}Reason$reason")
                    },
                ),
            )
        }
        val payloadCount = count(idx, "payloadCount")

        // Both key and value are required. If two indices carry the same key, the later one
        // overwrites the earlier one in the map.
        val payload = buildMap<String, String> {
            repeat(payloadCount) { payloadIdx ->
                val key = required(idx, "payload${payloadIdx}Key")

                val value = required(idx, "payload${payloadIdx}Value")

                this[key] = value
            }
        }
        val evidenceCount = count(idx, "evidenceCount")

        val evidence = List(evidenceCount) { evidenceIdx ->
            AgentSourceEvidence(
                sourceType = required(idx, "evidence${evidenceIdx}Type"),
                sourceId = required(idx, "evidence${evidenceIdx}Id"),
                sourceRevision = optional(idx, "evidence${evidenceIdx}Revision"),
            )
        }
        // createdAt and updatedAt fall back to -1 through long. A negative retryCount is raised to
        // 0, so -3 becomes 0. visibility and confirmationLevel are passed through orEmpty before
        // enumValue, so a missing key throws as an unknown value and the action is dropped.
        return AgentCandidateAction(
            candidateId = required(idx, "candidateId"),
            actionKind = required(idx, "actionKind"),
            title = required(idx, "title"),
            summary = optional(idx, "summary").orEmpty(),
            createdAtEpochMs = long("a${idx}_createdAt", -1),
            updatedAtEpochMs = long("a${idx}_updatedAt", -1),
            expiresAtEpochMs = optionalLong(idx, "expiresAt"),
            state = enumValue<AgentActionState>(required(idx, "state")),
            policyDecision = policyDecision,
            guardrailTrace = GuardrailTraceUiModel(
                traceId = optional(idx, "traceId"),
                steps = traceSteps,
            ),
            confirmedAtEpochMs = optionalLong(idx, "confirmedAt"),
            rejectedAtEpochMs = optionalLong(idx, "rejectedAt"),
            policyRejectedAtEpochMs = optionalLong(idx, "policyRejectedAt"),
            lastSubmissionId = optional(idx, "lastSubmissionId"),
            submittedAtEpochMs = optionalLong(idx, "submittedAt"),
            retryCount = long("a${idx}_retryCount", 0).coerceAtLeast(0).toInt(),
            failureReason = optional(idx, "failureReason"),
            expiredAtEpochMs = optionalLong(idx, "expiredAt"),
            actorAccountId = optional(idx, "actorAccountId"),
            runId = optional(idx, "runId"),
            sessionId = optional(idx, "sessionId"),
            relationshipSpaceId = optional(idx, "relationshipSpaceId"),
            feature = optional(idx, "feature").orEmpty(),
            payload = payload,
            visibility = enumValue<AgentActionVisibility>(optional(idx, "visibility").orEmpty()),
            confirmationLevel = enumValue<AgentActionConfirmationLevel>(
                optional(idx, "confirmationLevel").orEmpty(),
            ),
            idempotencyKey = optional(idx, "idempotencyKey").orEmpty(),
            sourceEvidence = evidence,
            serverActionId = optional(idx, "serverActionId"),
            canonicalResourceId = optional(idx, "canonicalResourceId"),
            canonicalMessageId = optional(idx, "canonicalMessageId"),
            replayed = boolean("a${idx}_replayed"),
        )
    }
}

/**
 * The form an action is stored in so it can be recovered after the process ends. Payload entries
 * whose value is empty are left out, because the reader requires every payload value and would
 * otherwise drop the whole action.
 */
internal fun AgentCandidateAction.recoveryProjection(): AgentCandidateAction =
    copy(payload = payload.filterValues { it.isNotBlank() })
