/*
 * Handles the server side of ending a relationship: it reads the list of closure tasks, records a
 * decision on one task's product content (clear now or keep for a while), and clears all
 * historical relationship content. Every public method first checks the constructor's contract
 * flags. Public methods then fetch data through getAuthorizedJsonCall and, for writes,
 * postAuthorizedJsonCall with an Idempotency-Key header. Each response is checked field by field
 * against the key sets in the companion object. Any mismatch throws IllegalArgumentException
 * (require) or IllegalStateException (check, checkNotNull), so callers never get a partial result.
 * The class keeps no mutable state; the two call lambdas default to apiClient but can be swapped
 * through the constructor.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.UUID

/** 负责关系功能记录的有效期与 clear-now 服务端决策。 */
@Suppress("TooManyFunctions")
class RelationshipClosureRepository(
    private val apiClient: NativeAuthApiClient,
    private val relationshipLifecycleContractAvailable: Boolean = false,
    private val relationshipProductContentContractAvailable: Boolean = false,
    private val getAuthorizedJsonCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        Map<String, String>
    ) -> String = { session, path, headers ->
        apiClient.getAuthorizedJson(session, path, headers)
    },
    private val postAuthorizedJsonCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        Map<String, String>
    ) -> String = { session, path, body, headers ->
        apiClient.postAuthorizedJson(session, path, body, headers)
    }
) {
    /** 读取服务端的关系功能记录收口状态；没有匹配的收口任务时返回 null。 */
    internal suspend fun readProductContentState(
        session: NativeAuthSessionSnapshot,
        closureIdentity: RelationshipClosureIdentity
    ): RelationshipProductContentClosureState? {
        // Throws unless both the lifecycle and the product-content flags are true, and does so
        // before any network call.
        requireProductContentContractAvailable()
        require(closureIdentity.relationshipSpaceId.isNotBlank()) {
            "ended relationship space is required"
        }
        // Returns null when no task matches the space id, the end instant and an accepted status.
        // A missing task is not an error for this read.
        val task = findProductContentTask(session, closureIdentity) ?: return null
        // parseClosureTask has already limited task.decision to pending, temporarily_retained or
        // delete_now. If fromWire yields null for the value, this throws IllegalStateException.
        val decision = RelationshipProductContentDecision.fromWire(task.decision)
            ?: throw IllegalStateException("服务端返回了未知的关系功能记录处理状态。")
        return RelationshipProductContentClosureState(
            decision = decision,
            retentionExpiresAt = task.retentionExpiresAt,
            actionRequired = task.actionRequired
        )
    }

    // Looks up the ended-relationship identity (space id plus the raw end timestamp string) for a
    // space id. Only the lifecycle flag is needed, and the result is null when the server lists no
    // task for that space.
    internal suspend fun readEndedRelationshipIdentity(
        session: NativeAuthSessionSnapshot,
        relationshipSpaceId: String
    ): RelationshipClosureIdentity? {
        requireLifecycleContractAvailable()
        // The id is trimmed here, so " abc " matches a task whose relationshipSpaceId is "abc".
        // findProductContentTask compares the identity's id exactly as given.
        val expectedRelationshipSpaceId = relationshipSpaceId.trim()
        require(expectedRelationshipSpaceId.isNotEmpty()) {
            "ended relationship space is required"
        }
        // Filters on the space id alone, with no end-instant or status check. Any listed task for
        // that space counts.
        val matches = loadClosureTasks(session).filter {
            it.relationshipSpaceId == expectedRelationshipSpaceId
        }
        // Two or more tasks for the same space throw rather than picking one.
        require(matches.size <= 1) {
            "服务端返回了多个相同关系收口任务，客户端拒绝使用不确定的任务。"
        }
        return matches.singleOrNull()?.let {
            RelationshipClosureIdentity(
                relationshipSpaceId = it.relationshipSpaceId,
                endedAt = it.relationshipEndedAt
            )
        }
    }

    /** 用户在 ended 后明确选择立即清除关系功能记录。 */
    suspend fun clearProductContentNow(
        session: NativeAuthSessionSnapshot,
        closureIdentity: RelationshipClosureIdentity,
        idempotencyKey: String? = null
    ) {
        requireProductContentContractAvailable()
        require(closureIdentity.relationshipSpaceId.isNotBlank()) {
            "ended relationship space is required"
        }
        // Unlike readProductContentState, a missing task is an error here because a decision must
        // target an existing task.
        val task = findProductContentTask(session, closureIdentity)
            ?: throw IllegalStateException("服务端尚未返回当前关系的收口任务，请稍后重试。")
        // A task already at delete_now returns without posting, so repeated calls are harmless
        // no-ops.
        if (task.decision == PRODUCT_CONTENT_DELETE_NOW) {
            return
        }
        // The same check runs again inside decideProductContent. Doing it here first gives a
        // message specific to clearing.
        require(PRODUCT_CONTENT_CLEAR_NOW in task.availableActions) {
            "服务端当前不允许清除关系功能记录。"
        }
        val response = decideProductContent(
            session,
            task,
            closureIdentity,
            PRODUCT_CONTENT_CLEAR_NOW,
            idempotencyKey
        )
        // A clear_now action is confirmed only when the updated task's decision reads delete_now.
        // Any other decision throws even though the POST succeeded.
        require(response.taskDecision == PRODUCT_CONTENT_DELETE_NOW) {
            "服务端没有确认关系功能记录已清除。"
        }
    }

    /** 先读取并校验清除预览，再按清单摘要以幂等键提交清除全部历史关系内容。 */
    suspend fun clearAllHistoricalRelationshipContent(session: NativeAuthSessionSnapshot) {
        // Only the lifecycle flag is checked. The product-content flag plays no part in the
        // history clear.
        requireLifecycleContractAvailable()
        // The preview is a GET on the same path that the clear itself is POSTed to.
        val previewBody = getAuthorizedJsonCall(session, HISTORY_CLEAR_PATH, emptyMap())
        val preview = SimpleJsonObject.parse(previewBody)
        // The key set must be exactly equal, so one extra or missing field rejects the preview.
        require(preview.keys() == HISTORY_CLEAR_PREVIEW_FIELDS) { "服务端返回的历史关系清除预览字段不符合合同。" }
        require(preview.requiredString("schemaVersion") == HISTORY_CLEAR_PREVIEW_SCHEMA_VERSION) {
            "服务端返回了未知的历史关系清除预览版本。"
        }
        require(preview.requiredString("action") == HISTORY_CLEAR_ACTION) { "服务端返回了未知的历史关系清除动作。" }
        // available=false throws here, before anything is posted.
        require(preview.requiredBoolean("available")) { "服务端当前不允许清除历史关系内容。" }
        require(preview.requiredBoolean("requiresDestructiveConfirmation")) { "历史关系清除必须要求破坏性确认。" }
        require(preview.requiredString("confirmation") == HISTORY_CLEAR_ACTION) { "服务端返回了未知的历史关系清除确认语义。" }
        // The hash must be exactly 64 lowercase hex characters. It both binds the POST to this
        // preview and seeds the idempotency key.
        val inventoryHash = preview.requiredString("inventoryHash")
        require(HISTORY_CLEAR_INVENTORY_HASH_PATTERN.matches(inventoryHash)) { "服务端返回了无效的历史关系清除清单摘要。" }
        // The summary is checked only for its exact fields and non-negative counters. Its values
        // are not returned.
        parseHistoryClearSummary(preview.obj("summary"))
        preview.requiredBoolean("noContentToClear")

        // The key is a function of account, operation and inventory hash. A retry against the same
        // inventory reuses the key, while a changed inventory gets a new one.
        val idempotencyKey = stableIdempotencyKey(session.accountId, HISTORY_CLEAR_OPERATION, inventoryHash)
        val body = simpleJsonObject(
            "confirmation" to simpleJsonString(HISTORY_CLEAR_ACTION),
            "inventoryHash" to simpleJsonString(inventoryHash)
        )
        val responseBody = postAuthorizedJsonCall(
            session,
            HISTORY_CLEAR_PATH,
            body,
            idempotencyHeaders(idempotencyKey)
        )
        val response = SimpleJsonObject.parse(responseBody)
        // Two key sets are accepted: the full set, or the full set without cleanupCompletedAt. Any
        // other difference is rejected.
        require(response.keys() == HISTORY_CLEAR_RESPONSE_FIELDS ||
            response.keys() == HISTORY_CLEAR_RESPONSE_FIELDS - "cleanupCompletedAt"
        ) { "服务端返回的历史关系清除结果字段不符合合同。" }
        require(response.requiredString("schemaVersion") == HISTORY_CLEAR_RESPONSE_SCHEMA_VERSION) {
            "服务端返回了未知的历史关系清除结果版本。"
        }
        require(response.requiredString("operationId").isNotBlank()) { "服务端没有返回历史关系清除操作编号。" }
        // The status must be either revoked or no_op.
        require(response.requiredString("status") in HISTORY_CLEAR_STATUSES) { "服务端返回了未知的历史关系清除结果状态。" }
        parseHistoryClearSummary(response.obj("summary"))
        parseHistoryClearRevocation(response.obj("revocation"))
        parseHistoryClearCleanup(response.obj("cleanup"))
        parseRequiredInstant(response, "revokedAt")
        // cleanupCompletedAt is optional, and it is parsed as an instant only when present.
        if (response.has("cleanupCompletedAt")) {
            parseRequiredInstant(response, "cleanupCompletedAt")
        }
        // The key echoed by the server must equal the one sent in the header.
        validateHistoryClearIdempotency(response.obj("idempotency"), idempotencyKey)
    }

    // Delegates to clearAllHistoricalRelationshipContent after the same lifecycle-flag check,
    // which that method repeats.
    suspend fun clearTransitionHistoricalRelationshipContent(session: NativeAuthSessionSnapshot) {
        requireLifecycleContractAvailable()
        clearAllHistoricalRelationshipContent(session)
    }

    /** 用户明确选择暂时保留时调用；成功返回服务端确认的到期时间。 */
    suspend fun retainAllProductContentTemporarily(
        session: NativeAuthSessionSnapshot,
        closureIdentity: RelationshipClosureIdentity,
        idempotencyKey: String? = null
    ): Instant {
        requireProductContentContractAvailable()
        require(closureIdentity.relationshipSpaceId.isNotBlank()) {
            "ended relationship space is required"
        }
        val task = findProductContentTask(session, closureIdentity)
            ?: throw IllegalStateException("服务端尚未返回当前关系的收口任务，请稍后重试。")
        // Content that is already cleared cannot be kept. This is a state error
        // (IllegalStateException), not an argument error.
        check(task.decision != PRODUCT_CONTENT_DELETE_NOW) {
            "关系功能记录已清除，无法再次暂时保留。"
        }
        // A task that is already retained returns its stored expiry without posting, so repeated
        // calls do not extend retention.
        if (task.decision == PRODUCT_CONTENT_TEMPORARILY_RETAINED) {
            return task.retentionExpiresAt
        }
        require(PRODUCT_CONTENT_RETAIN_TEMPORARILY in task.availableActions) {
            "服务端当前不允许暂时保留关系功能记录。"
        }
        val response = decideProductContent(
            session,
            task,
            closureIdentity,
            PRODUCT_CONTENT_RETAIN_TEMPORARILY,
            idempotencyKey
        )
        // A retain_temporarily action is confirmed only when the updated task reads
        // temporarily_retained.
        require(response.taskDecision == PRODUCT_CONTENT_TEMPORARILY_RETAINED) {
            "服务端没有确认关系功能记录已暂时保留。"
        }
        // decideProductContent has already checked that this expiry equals the updated task's
        // retentionExpiresAt.
        return response.retentionExpiresAt
    }

    // Selects at most one task by space id, by end instant (compared through
    // relationshipEndInstantsMatch) and by status. Zero matches give null and more than one
    // throws.
    private suspend fun findProductContentTask(
        session: NativeAuthSessionSnapshot,
        closureIdentity: RelationshipClosureIdentity
    ): ClosureTaskProjection? {
        val matches = loadClosureTasks(session).filter {
            it.relationshipSpaceId == closureIdentity.relationshipSpaceId &&
                relationshipEndInstantsMatch(it.relationshipEndedAt, closureIdentity.endedAt) &&
                it.status in CLOSURE_TASK_STATUSES
        }
        require(matches.size <= 1) {
            "服务端返回了多个相同关系收口任务，客户端拒绝使用不确定的任务。"
        }
        return matches.singleOrNull()
    }

    private fun requireLifecycleContractAvailable() {
        require(relationshipLifecycleContractAvailable) {
            "关系解绑与过渡期功能尚未发布，请稍后重试。"
        }
    }

    private fun requireProductContentContractAvailable() {
        // Product-content actions need both flags. With the lifecycle flag false, the product flag
        // alone has no effect.
        require(relationshipLifecycleContractAvailable && relationshipProductContentContractAvailable) {
            "关系收口产品内容 contract 尚未发布，请稍后重试。"
        }
    }

    private suspend fun loadClosureTasks(
        session: NativeAuthSessionSnapshot
    ): List<ClosureTaskProjection> {
        // includeDismissed=true makes the server list dismissed tasks as well, which the status
        // filters accept.
        val responseBody = getAuthorizedJsonCall(
            session,
            "/relationship-closure-tasks?includeDismissed=true",
            emptyMap()
        )
        val root = SimpleJsonObject.parse(responseBody)
        require(root.requiredString("schemaVersion") == TASK_LIST_SCHEMA_VERSION) {
            "服务端返回了未知的关系收口任务列表版本。"
        }
        // The root must hold exactly schemaVersion and tasks.
        require(root.keys() == TASK_LIST_FIELDS) { "服务端返回的关系收口任务列表字段不符合合同。" }
        val tasks = root.array("tasks") ?: throw IllegalStateException("服务端没有返回关系收口任务列表。")
        // Every array element must be an object that passes parseClosureTask. A single bad element
        // fails the whole list.
        return (0 until tasks.length()).map { index ->
            parseClosureTask(tasks.obj(index) ?: throw IllegalStateException("服务端返回了无效的关系收口任务。"))
        }
    }

    private suspend fun decideProductContent(
        session: NativeAuthSessionSnapshot,
        task: ClosureTaskProjection,
        closureIdentity: RelationshipClosureIdentity,
        action: String,
        idempotencyKey: String? = null
    ): ProductContentDecisionResponse {
        // Guards direct calls as well. The action must appear in the task's availableActions as
        // last loaded.
        require(action in task.availableActions) { "服务端当前不允许执行关系功能记录处理动作。" }
        // A caller key is trimmed, and null or blank falls back to a stable key. For example,
        // clear_now gives the operation "product-clear_now", so clear and retain on the same task
        // get different keys.
        val key = idempotencyKey?.trim()?.takeIf { it.isNotEmpty() }
            ?: stableIdempotencyKey(session.accountId, "product-$action", task.id)
        // The task id is percent-encoded so that characters such as '/' or spaces stay inside one
        // path segment.
        val path = "/relationship-closure-tasks/${encodePathSegment(task.id)}/decisions"
        val body = simpleJsonObject("action" to simpleJsonString(action))
        val responseBody = postAuthorizedJsonCall(
            session,
            path,
            body,
            idempotencyHeaders(key)
        )
        val root = SimpleJsonObject.parse(responseBody)
        // The response key set must match exactly. revokedRefCount and idempotency must be present
        // even though only some values are used.
        require(root.keys() == PRODUCT_CONTENT_DECISION_FIELDS) { "服务端返回的关系功能记录处理结果字段不符合合同。" }
        require(root.requiredString("schemaVersion") == PRODUCT_CONTENT_DECISION_SCHEMA_VERSION) {
            "服务端返回了未知的关系功能记录处理版本。"
        }
        require(root.requiredString("action") == action) { "服务端没有确认关系功能记录处理动作。" }
        val retentionExpiresAt = parseRequiredInstant(root, "retentionExpiresAt")
        // The count is only checked to be non-negative and is not returned.
        require(root.requiredInt("revokedRefCount") >= 0) { "服务端返回了无效的关系功能记录清除数量。" }
        validateIdempotencyResult(root.obj("idempotency"), key)
        // The embedded task goes through the full parseClosureTask validation, including its
        // action rules.
        val updatedTask = parseClosureTask(
            root.obj("task") ?: throw IllegalStateException("服务端没有返回关系收口任务。")
        )
        // The updated task must be the same task, for the same space and the same end instant, as
        // the one requested. This stops a response for another relationship from being taken as
        // confirmation.
        require(updatedTask.id == task.id) { "服务端返回的关系收口任务与请求不匹配。" }
        require(updatedTask.relationshipSpaceId == closureIdentity.relationshipSpaceId) { "服务端返回了其他关系的收口任务。" }
        require(relationshipEndInstantsMatch(updatedTask.relationshipEndedAt, closureIdentity.endedAt)) {
            "服务端返回了其他关系生命周期的收口任务。"
        }
        // The top-level expiry and the task's expiry must agree as Instant values.
        require(updatedTask.retentionExpiresAt == retentionExpiresAt) { "服务端返回的关系功能记录有效期不一致。" }
        return ProductContentDecisionResponse(updatedTask.decision, retentionExpiresAt)
    }

    private fun parseClosureTask(task: SimpleJsonObject): ClosureTaskProjection {
        // Task keys are checked as a subset, not for equality. Fields such as recoveryManifest may
        // be absent, while requiredString still forces id, status and the others.
        require(task.keys().all { it in CLOSURE_TASK_FIELDS }) { "服务端返回的关系收口任务字段不符合合同。" }
        val id = task.requiredString("id")
        val relationshipSpaceId = task.requiredString("relationshipSpaceId")
        val relationshipEndedAt = task.requiredString("relationshipEndedAt")
        // The end time is checked to parse, but it is kept as the original string for later
        // matching and identity.
        require(parseInstant(relationshipEndedAt) != null) { "服务端返回了无效的关系结束时间。" }
        val status = task.requiredString("status")
        require(status in CLOSURE_TASK_RESPONSE_STATUSES) { "服务端返回了未知的关系收口任务状态。" }
        // rediscoverable must be the boolean true. A false or missing value both fail.
        require(task.strictBoolean("rediscoverable") == true) { "关系收口任务必须支持重新发现。" }
        parseRequiredInstant(task, "createdAt")
        parseRequiredInstant(task, "updatedAt")
        // productContent is required. petResolution is allowed by CLOSURE_DOMAINS_FIELDS but is
        // not read.
        val domains = task.obj("domains")
            ?: throw IllegalStateException("服务端没有返回关系功能记录收口状态。")
        val productContent = domains.obj("productContent")
            ?: throw IllegalStateException("服务端没有返回关系功能记录收口状态。")
        require(domains.keys().all { it in CLOSURE_DOMAINS_FIELDS }) { "服务端返回的关系收口域字段不符合合同。" }
        require(productContent.keys().all { it in PRODUCT_CONTENT_FIELDS }) { "服务端返回的关系功能记录收口字段不符合合同。" }
        val decision = productContent.requiredString("decision")
        require(decision in PRODUCT_CONTENT_DECISIONS) { "服务端返回了未知的关系功能记录处理状态。" }
        require(productContent.requiredString("retentionMode") in RETENTION_MODES) { "服务端返回了未知的关系功能记录保留模式。" }
        val retentionExpiresAt = parseRequiredInstant(productContent, "retentionExpiresAt")
        parseRequiredInstant(productContent, "frozenAt")
        // actionRequired must be a real boolean, otherwise this throws IllegalStateException.
        val actionRequired = checkNotNull(productContent.strictBoolean("actionRequired")) {
            "服务端没有返回关系功能记录的处理要求。"
        }
        // Every task must name clear_now as its default action.
        require(productContent.requiredString("defaultAction") == PRODUCT_CONTENT_CLEAR_NOW) {
            "服务端返回了未知的关系功能记录默认动作。"
        }
        val actions = productContent.requiredStringList("availableActions")
        // Duplicates are rejected here, before the list is turned into a set.
        require(actions.toSet().size == actions.size) { "服务端返回了重复的关系功能记录处理动作。" }
        require(actions.all { it in PRODUCT_CONTENT_ACTIONS }) { "服务端返回了未知的关系功能记录处理动作。" }
        // A pending task that needs action must offer both actions, and a task needing no action
        // must offer none. For example, temporarily_retained with actionRequired=true may list
        // clear_now alone.
        if (decision == PRODUCT_CONTENT_PENDING && actionRequired) {
            require(PRODUCT_CONTENT_CLEAR_NOW in actions) { "服务端的待处理关系收口任务必须支持立即清除。" }
            require(PRODUCT_CONTENT_RETAIN_TEMPORARILY in actions) { "服务端的待处理关系收口任务必须支持暂时保留。" }
        } else if (!actionRequired) {
            require(actions.isEmpty()) { "服务端标记关系收口无需操作时，不应返回可用处理动作。" }
        }
        return ClosureTaskProjection(
            id = id,
            relationshipSpaceId = relationshipSpaceId,
            relationshipEndedAt = relationshipEndedAt,
            status = status,
            decision = decision,
            retentionExpiresAt = retentionExpiresAt,
            availableActions = actions.toSet(),
            actionRequired = actionRequired
        )
    }

    // Turns a missing or unparsable timestamp into an IllegalStateException that names the
    // offending key.
    private fun parseRequiredInstant(json: SimpleJsonObject, key: String): Instant {
        return parseInstant(json.requiredString(key))
            ?: throw IllegalStateException("服务端返回了无效的关系收口时间字段：$key。")
    }

    // The summary must be present with exactly the four counter fields, each one non-negative.
    private fun parseHistoryClearSummary(summary: SimpleJsonObject?) {
        checkNotNull(summary) { "服务端没有返回历史关系清除汇总。" }
        require(summary.keys() == HISTORY_CLEAR_SUMMARY_FIELDS) { "服务端返回的历史关系清除汇总字段不符合合同。" }
        HISTORY_CLEAR_SUMMARY_COUNTERS.forEach {
            require(summary.requiredInt(it) >= 0) { "服务端返回了无效的历史关系清除汇总数量。" }
        }
    }

    // The revocation object must be present with exactly the seven counter fields, each one
    // non-negative.
    private fun parseHistoryClearRevocation(revocation: SimpleJsonObject?) {
        checkNotNull(revocation) { "服务端没有返回历史关系清除撤权结果。" }
        require(revocation.keys() == HISTORY_CLEAR_REVOCATION_FIELDS) { "服务端返回的历史关系清除撤权字段不符合合同。" }
        HISTORY_CLEAR_REVOCATION_COUNTERS.forEach {
            require(revocation.requiredInt(it) >= 0) { "服务端返回了无效的历史关系清除撤权数量。" }
        }
    }

    // The cleanup object must have both counts non-negative and both statuses taken from their
    // allowed sets.
    private fun parseHistoryClearCleanup(cleanup: SimpleJsonObject?) {
        checkNotNull(cleanup) { "服务端没有返回历史关系清除任务状态。" }
        require(cleanup.keys() == HISTORY_CLEAR_CLEANUP_FIELDS) { "服务端返回的历史关系清除任务字段不符合合同。" }
        listOf("productCleanupTaskCount", "memoryCleanupJobCount").forEach {
            require(cleanup.requiredInt(it) >= 0) { "服务端返回了无效的历史关系清除任务数量。" }
        }
        require(cleanup.requiredString("operationStatus") in HISTORY_CLEAR_OPERATION_STATUSES) {
            "服务端返回了未知的历史关系清除操作状态。"
        }
        require(cleanup.requiredString("physicalDeletionStatus") in HISTORY_CLEAR_DELETION_STATUSES) {
            "服务端返回了未知的历史关系物理删除状态。"
        }
    }

    // Checks the history-clear idempotency echo. replayed must be read as a boolean but its value
    // is ignored, and the scope must be relationship_history.clear_all.
    private fun validateHistoryClearIdempotency(
        idempotency: SimpleJsonObject?,
        expectedKey: String
    ) {
        checkNotNull(idempotency) { "服务端没有返回历史关系清除幂等结果。" }
        require(idempotency.keys() == HISTORY_CLEAR_IDEMPOTENCY_FIELDS) { "服务端返回的历史关系清除幂等字段不符合合同。" }
        require(idempotency.requiredString("key") == expectedKey) { "服务端返回的历史关系清除幂等键与请求不匹配。" }
        idempotency.requiredBoolean("replayed")
        require(idempotency.requiredString("scope") == HISTORY_CLEAR_IDEMPOTENCY_SCOPE) {
            "服务端返回了未知的历史关系清除幂等作用域。"
        }
    }

    // Same checks as the history variant, except that replayed is read through strictBoolean and a
    // null fails. The scope must be relationship_closure.product_content.
    private fun validateIdempotencyResult(idempotency: SimpleJsonObject?, expectedKey: String) {
        checkNotNull(idempotency) { "服务端没有返回关系收口幂等结果。" }
        require(idempotency.keys() == IDEMPOTENCY_FIELDS) { "服务端返回的关系收口幂等结果字段不符合合同。" }
        require(idempotency.requiredString("key") == expectedKey) { "服务端返回的关系收口幂等键与请求不匹配。" }
        checkNotNull(idempotency.strictBoolean("replayed")) { "服务端返回了无效的关系收口幂等重放标记。" }
        require(idempotency.requiredString("scope") == PRODUCT_CONTENT_IDEMPOTENCY_SCOPE) { "服务端返回了未知的关系收口幂等作用域。" }
    }

    private fun idempotencyHeaders(key: String): Map<String, String> {
        return mapOf("Idempotency-Key" to key)
    }

    /** 由账号、操作与资源派生的确定性 UUID，使重试沿用同一幂等键。 */
    private fun stableIdempotencyKey(accountId: String, operation: String, resource: String): String {
        // The input is joined with colons, e.g. "acct:history-clear:<hash>". nameUUIDFromBytes
        // then produces a name-based (MD5, version 3) UUID, which is the same for the same input.
        val bytes = "$accountId:$operation:$resource".toByteArray(StandardCharsets.UTF_8)
        return UUID.nameUUIDFromBytes(bytes).toString()
    }

    private fun encodePathSegment(value: String): String {
        // URLEncoder applies form encoding, which turns spaces into '+'. A literal '+' becomes %2B
        // first, so the replacement only affects encoded spaces.
        return URLEncoder.encode(value, StandardCharsets.UTF_8.toString()).replace("+", "%20")
    }

    // Holds the validated fields of one task needed for matching and decisions. availableActions
    // is a set, and duplicates were already rejected.
    private data class ClosureTaskProjection(
        val id: String,
        val relationshipSpaceId: String,
        val relationshipEndedAt: String,
        val status: String,
        val decision: String,
        val retentionExpiresAt: Instant,
        val availableActions: Set<String>,
        val actionRequired: Boolean
    )

    // Carries the updated task's decision and the expiry that was checked against it.
    private data class ProductContentDecisionResponse(
        val taskDecision: String,
        val retentionExpiresAt: Instant
    )

    companion object {
        private const val HISTORY_CLEAR_ACTION = "clear_all_historical_relationship_content"
        private const val HISTORY_CLEAR_IDEMPOTENCY_SCOPE = "relationship_history.clear_all"
        private const val HISTORY_CLEAR_OPERATION = "history-clear"
        private const val HISTORY_CLEAR_PATH = "/settings/relationship-history/clear"
        private const val HISTORY_CLEAR_PREVIEW_SCHEMA_VERSION = "relationship-history-clear-preview.v1"
        private const val HISTORY_CLEAR_RESPONSE_SCHEMA_VERSION = "relationship-history-clear.v1"
        private const val PRODUCT_CONTENT_CLEAR_NOW = "clear_now"
        private const val PRODUCT_CONTENT_DECISION_SCHEMA_VERSION = "relationship-closure-product-decision.v1"
        private const val PRODUCT_CONTENT_DELETE_NOW = "delete_now"
        private const val PRODUCT_CONTENT_IDEMPOTENCY_SCOPE = "relationship_closure.product_content"
        private const val PRODUCT_CONTENT_PENDING = "pending"
        private const val PRODUCT_CONTENT_RETAIN_TEMPORARILY = "retain_temporarily"
        private const val PRODUCT_CONTENT_TEMPORARILY_RETAINED = "temporarily_retained"
        private const val TASK_LIST_SCHEMA_VERSION = "relationship-closure-task-list.v1"
        /**
         * Lowercase only, so an uppercase hex digest is rejected.
         */
        private val HISTORY_CLEAR_INVENTORY_HASH_PATTERN = Regex("[a-f0-9]{64}")
        private val HISTORY_CLEAR_STATUSES = setOf("revoked", "no_op")
        private val HISTORY_CLEAR_OPERATION_STATUSES = setOf("pending", "running", "retryable_failed", "completed")
        private val HISTORY_CLEAR_DELETION_STATUSES = setOf("pending", "completed", "not_required")
        private val HISTORY_CLEAR_SUMMARY_COUNTERS = listOf(
            "endedRelationshipCount",
            "productTaskCount",
            "activeProductRefCount",
            "historicalMemorySegmentCount"
        )
        private val HISTORY_CLEAR_SUMMARY_FIELDS = HISTORY_CLEAR_SUMMARY_COUNTERS.toSet()
        private val HISTORY_CLEAR_REVOCATION_COUNTERS = listOf(
            "revokedProductRefCount",
            "revokedMemorySegmentCount",
            "closedSessionCount",
            "interruptedRunCount",
            "fencedInvocationCount",
            "fencedPetCount",
            "closedWakeSessionCount"
        )
        private val HISTORY_CLEAR_REVOCATION_FIELDS = HISTORY_CLEAR_REVOCATION_COUNTERS.toSet()
        private val HISTORY_CLEAR_CLEANUP_FIELDS = setOf(
            "productCleanupTaskCount",
            "memoryCleanupJobCount",
            "operationStatus",
            "physicalDeletionStatus"
        )
        private val HISTORY_CLEAR_IDEMPOTENCY_FIELDS = setOf("key", "replayed", "scope")
        private val HISTORY_CLEAR_PREVIEW_FIELDS = setOf(
            "schemaVersion",
            "action",
            "available",
            "requiresDestructiveConfirmation",
            "confirmation",
            "inventoryHash",
            "summary",
            "noContentToClear"
        )
        /**
         * cleanupCompletedAt is listed here, but the response check also accepts a body without
         * it.
         */
        private val HISTORY_CLEAR_RESPONSE_FIELDS = setOf(
            "schemaVersion",
            "operationId",
            "status",
            "summary",
            "revocation",
            "cleanup",
            "revokedAt",
            "cleanupCompletedAt",
            "idempotency"
        )
        private val TASK_LIST_FIELDS = setOf("schemaVersion", "tasks")
        /**
         * Key sets in this companion are either matched exactly or used as allow-lists, depending
         * on the parser. This one is an allow-list.
         */
        private val CLOSURE_TASK_FIELDS = setOf(
            "id",
            "relationshipSpaceId",
            "relationshipEndedAt",
            "status",
            "domains",
            "rediscoverable",
            "createdAt",
            "updatedAt",
            "recoveryManifest"
        )
        private val CLOSURE_DOMAINS_FIELDS = setOf("productContent", "petResolution")
        private val PRODUCT_CONTENT_FIELDS = setOf(
            "decision",
            "retentionMode",
            "retentionExpiresAt",
            "frozenAt",
            "decidedAt",
            "clearedAt",
            "actionRequired",
            "defaultAction",
            "availableActions"
        )
        private val PRODUCT_CONTENT_DECISION_FIELDS = setOf(
            "schemaVersion",
            "task",
            "action",
            "retentionExpiresAt",
            "revokedRefCount",
            "idempotency"
        )
        private val IDEMPOTENCY_FIELDS = setOf("key", "replayed", "scope")
        private val CLOSURE_TASK_STATUSES = setOf("open", "dismissed", "completed")
        /**
         * An alias of CLOSURE_TASK_STATUSES, so parsing and filtering accept the same statuses.
         */
        private val CLOSURE_TASK_RESPONSE_STATUSES = CLOSURE_TASK_STATUSES
        private val PRODUCT_CONTENT_DECISIONS = setOf(
            PRODUCT_CONTENT_PENDING,
            PRODUCT_CONTENT_TEMPORARILY_RETAINED,
            PRODUCT_CONTENT_DELETE_NOW
        )
        private val PRODUCT_CONTENT_ACTIONS = setOf(PRODUCT_CONTENT_CLEAR_NOW, PRODUCT_CONTENT_RETAIN_TEMPORARILY)
        /**
         * A task whose retentionMode is outside these two values is rejected during parsing.
         */
        private val RETENTION_MODES = setOf("non_member_7d", "membership_until_expiry")
    }
}
