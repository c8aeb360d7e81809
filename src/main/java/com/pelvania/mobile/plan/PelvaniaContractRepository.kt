/*
 * Turns the contract features into authorized HTTP calls and checked models: home screen, task
 * templates, solo and duo tasks, duo invitations, termination requests, rewards, card draws and
 * the card pack. Each public method first validates its arguments. It then runs its work inside a
 * session scope and sends each request through the injected requestCall. The raw JSON goes to
 * parsers further down, which throw on unknown keys, out-of-range numbers or mismatched status and
 * action pairs. Duo calls first read the relationship mirror and put its authority headers into
 * the coroutine context, where request() merges them into every outgoing request. The companion
 * object wires the repository to the production stores and HTTP clients.
 */
package com.pelvania.mobile.plan

import android.content.Context
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.InstallationIdStore
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.PelvaniaPlatformHttpClient
import com.pelvania.mobile.auth.PlatformPelvaniaAuthClient
import com.pelvania.mobile.auth.SecurePlatformTokenStore
import com.pelvania.mobile.auth.withSessionRefreshRetry
import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import com.pelvania.mobile.mirror.AppMirrorSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import java.io.FileNotFoundException
import java.io.UnsupportedEncodingException
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.withContext

/**
 * Every collaborator is a function parameter. currentSessionReader supplies the stored session,
 * and sessionSaver and refreshSessionCall go to withSessionRefreshRetry. requestIdFactory yields
 * idempotency keys, requestCall performs one authorized request and returns its raw body, and
 * relationshipMirrorReader supplies the mirror for duo calls. The default currentSessionReader
 * always returns null. If relationshipMirrorReader is null, every duo call throws
 * IllegalStateException before any request is sent.
 */
class PelvaniaContractRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = NoOpSessionSnapshotHandler,
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot = UnsupportedRefreshSession(),
    private val requestIdFactory: () -> String = RandomUuidSupplier,
    private val requestCall: suspend (
        NativeAuthSessionSnapshot,
        PelvaniaContractAuthorizedRequest,
    ) -> String = UnsupportedRequest(),
    private val relationshipMirrorReader: (() -> AppMirrorSnapshot)? = null,
) : PelvaniaContractDataSource {
    // Builds the home snapshot from up to four GET requests, issued in a fixed order inside one
    // session scope: home, solo templates, duo templates and card pack. When relationshipBound is
    // true the whole sequence runs in the duo relationship scope, so the relationship authority
    // headers go with every request, the solo ones included. Any parse failure ends the load with
    // an exception and no partial snapshot.
    override suspend fun load(
        relationshipBound: Boolean,
        currentAccountId: String,
        currentDisplayName: String,
        counterpartyDisplayName: String,
    ): PelvaniaContractSnapshot =
        withContractSession(relationshipBound) { session ->
            val projection = parseContractHome(
                request(session, "GET", "/pelvania-contract/home"),
            )
            // The query pins the solo catalog, and the parser then rejects any template whose
            // participantScope is not "solo".
            val soloTemplates = parseContractTemplates(
                request(session, "GET", "/pelvania-contract/templates?participantScope=solo"),
                expectedParticipantScope = "solo",
            )
            // Unbound accounts never request the duo catalog, so their catalog holds solo
            // templates only.
            val duoTemplates = if (relationshipBound) {
                parseContractTemplates(
                    request(session, "GET", "/pelvania-contract/duo/templates"),
                    expectedParticipantScope = "duo",
                )
            } else {
                emptyList()
            }
            val cardPack = parseContractCardPack(
                request(session, "GET", "/pelvania-contract/card-pack"),
            )
            // Solo templates come first here, but toSnapshot re-sorts by availability, difficulty
            // and sortOrder. Because sortedWith is stable, solo entries stay ahead of duo ones
            // only where all three keys tie.
            projection.toSnapshot(
                templates = soloTemplates + duoTemplates,
                cardPack = cardPack,
                currentAccountId = currentAccountId,
                currentDisplayName = currentDisplayName,
                counterpartyDisplayName = counterpartyDisplayName,
            )
        }

    // Resolves a solo task's reward in two dependent GETs: the task supplies rewardClaimId, which
    // then addresses the reward. It runs in the plain session scope, so no relationship headers
    // are attached. The task must parse as a solo task.
    override suspend fun requestDrawDecision(taskId: String): PelvaniaContractDrawDecision {
        val requiredTaskId = requireContractId(taskId, "taskId")
        return withCurrentSession { session ->
            val task = parseContractTask(
                rawJson = request(
                    session = session,
                    method = "GET",
                    path = "/pelvania-contract/tasks/${encodePathSegment(requiredTaskId)}",
                ),
                currentAccountId = session.accountId,
                currentDisplayName = null,
                expectedParticipantScope = "solo",
            )
            // A task with no rewardClaimId, such as one that is still active, stops here with
            // IllegalStateException before the reward request is made.
            val rewardClaimId = task.rewardClaimId
                ?: error("该契约尚未生成奖励领取权。")
            val reward = SimpleJsonObject.parse(
                    request(
                        session = session,
                        method = "GET",
                        path = "/pelvania-contract/rewards/${encodePathSegment(rewardClaimId)}",
                    ),
                ).parseContractReward()
            // drawId carries the reward claim id, and rewardStatus and actorAction are copied
            // unchanged from the reward projection.
            PelvaniaContractDrawDecision(
                drawId = reward.rewardClaimId,
                targetCardFaceId = reward.cardDesignId.takeIf {
                    reward.status == "awarded"
                },
                actorAction = reward.actorAction,
                rewardStatus = reward.status,
                participantMode = PelvaniaContractParticipantMode.SINGLE,
            )
        }
    }

    // Duo counterpart of requestDrawDecision. It does the same task-then-reward lookup on the duo
    // paths inside the relationship scope and tags the result DUAL. The task must parse with
    // participantScope "duo".
    override suspend fun requestDuoDrawDecision(taskId: String): PelvaniaContractDrawDecision {
        val requiredTaskId = requireContractId(taskId, "taskId")
        return withDuoRelationshipScope { session ->
            val task = parseContractTask(
                rawJson = request(
                    session = session,
                    method = "GET",
                    path = "/pelvania-contract/duo/tasks/${encodePathSegment(requiredTaskId)}",
                ),
                currentAccountId = session.accountId,
                currentDisplayName = null,
                expectedParticipantScope = "duo",
            )
            // A duo task with no reward claim yet fails with the same IllegalStateException,
            // before the reward is fetched.
            val rewardClaimId = task.rewardClaimId ?: error("该契约尚未生成奖励领取权。")
            val reward = SimpleJsonObject.parse(
                    request(
                        session = session,
                        method = "GET",
                        path = "/pelvania-contract/duo/rewards/${encodePathSegment(rewardClaimId)}",
                    )
                ).parseContractReward()
            PelvaniaContractDrawDecision(
                drawId = reward.rewardClaimId,
                targetCardFaceId = reward.cardDesignId.takeIf { reward.status == "awarded" },
                actorAction = reward.actorAction,
                rewardStatus = reward.status,
                participantMode = PelvaniaContractParticipantMode.DUAL,
            )
        }
    }

    // Draws a card for a solo reward claim. Both arguments are checked before any session work: a
    // slot of 0 or 7 throws IllegalArgumentException. The idempotency key is taken once, outside
    // the session lambda. If withSessionRefreshRetry runs that lambda more than once, the repeated
    // POST carries the same key.
    override suspend fun drawReward(
        rewardClaimId: String,
        cardBackSlot: Int,
    ): PelvaniaContractDrawResult {
        val requiredRewardClaimId = requireContractId(rewardClaimId, "rewardClaimId")
        // Slots are numbered 1 to 6 inclusive, so 1 and 6 pass and 0 or 7 throw
        // IllegalArgumentException.
        require(cardBackSlot in 1..6) { "cardBackSlot must be between 1 and 6." }
        val idempotencyKey = requireContractId(requestIdFactory(), "idempotencyKey")
        return withCurrentSession { session ->
            val path =
                "/pelvania-contract/rewards/" +
                    "${encodePathSegment(requiredRewardClaimId)}/draws"
            // The slot goes in through toString() without simpleJsonString, unlike the string
            // fields elsewhere. Slot 3 becomes the text "3".
            val body = simpleJsonObject("cardBackSlot" to cardBackSlot.toString())
            // No participantMode is passed, so the result carries parseContractDrawResult's SINGLE
            // default.
            parseContractDrawResult(
                request(
                    session = session,
                    method = "POST",
                    path = path,
                    body = body,
                    headers = idempotencyHeaders(idempotencyKey),
                ),
            )
        }
    }

    // Duo version of drawReward. It makes the same slot and key checks up front and posts to the
    // duo reward path inside the relationship scope. The parsed result is marked DUAL.
    override suspend fun drawDuoReward(
        rewardClaimId: String,
        cardBackSlot: Int,
    ): PelvaniaContractDrawResult {
        val requiredRewardClaimId = requireContractId(rewardClaimId, "rewardClaimId")
        require(cardBackSlot in 1..6) { "cardBackSlot must be between 1 and 6." }
        val idempotencyKey = requireContractId(requestIdFactory(), "idempotencyKey")
        return withDuoRelationshipScope { session ->
            val path =
                "/pelvania-contract/duo/rewards/" +
                    "${encodePathSegment(requiredRewardClaimId)}/draws"
            val body = simpleJsonObject("cardBackSlot" to cardBackSlot.toString())
            parseContractDrawResult(
                rawJson = request(
                    session = session,
                    method = "POST",
                    path = path,
                    body = body,
                    headers = idempotencyHeaders(idempotencyKey),
                ),
                participantMode = PelvaniaContractParticipantMode.DUAL,
            )
        }
    }

    // Creates a task from a template, and the template's participantMode picks the route: a solo
    // claim or a duo invitation. The template id and the idempotency key are validated before
    // branching, so a malformed id fails before any session or mirror is read.
    override suspend fun createTask(
        template: PelvaniaContractTaskTemplate,
        relationshipBound: Boolean,
    ): PelvaniaContractCommandResult {
        val templateId = requireContractId(template.id, "templateId")
        val idempotencyKey = requireContractId(requestIdFactory(), "idempotencyKey")
        return when (template.participantMode) {
            // Solo claims post templateId together with participantScope "solo". The returned task
            // may be null. It is converted with the session's account id and no display names, so
            // the current member is labelled "我".
            PelvaniaContractParticipantMode.SINGLE ->
                withCurrentSession { session ->
                    val body = simpleJsonObject(
                        "templateId" to simpleJsonString(templateId),
                        "participantScope" to simpleJsonString("solo"),
                    )
                    val response = parseContractClaimResponse(
                        request(
                            session = session,
                            method = "POST",
                            path = "/pelvania-contract/tasks",
                            body = body,
                            headers = idempotencyHeaders(idempotencyKey),
                        ),
                    )
                    require(response.invitation == null) {
                        "solo claim response cannot contain an invitation."
                    }
                    PelvaniaContractCommandResult(
                        task = response.task?.let {
                            contractTaskProjectionToModel(it, session.accountId, null, null)
                        },
                    )
                }

            // The duo route refuses to run when relationshipBound is false. It throws
            // IllegalArgumentException before the relationship mirror is read.
            PelvaniaContractParticipantMode.DUAL -> {
                require(relationshipBound) { "双人契约需要先绑定关系。" }
                // The invitation endpoint receives only templateId. Its response already holds a
                // converted task, or null, plus the invitation, and both are passed on unchanged.
                withDuoRelationshipScope { session ->
                    val body = simpleJsonObject("templateId" to simpleJsonString(templateId))
                    val response = parseDuoInvitationResponse(
                        rawJson = request(
                            session = session,
                            method = "POST",
                            path = "/pelvania-contract/duo/invitations",
                            body = body,
                            headers = idempotencyHeaders(idempotencyKey),
                        ),
                        currentAccountId = session.accountId,
                    )
                    PelvaniaContractCommandResult(
                        task = response.task,
                        invitation = response.invitation,
                    )
                }
            }
        }
    }

    // Not part of the data-source interface. It fetches one task in the plain session scope and
    // throws unless its participantScope is "solo".
    suspend fun getTask(taskId: String): PelvaniaContractTask {
        val requiredTaskId = requireContractId(taskId, "taskId")
        return withCurrentSession { session ->
            val body = request(
                session = session,
                method = "GET",
                path = "/pelvania-contract/tasks/${encodePathSegment(requiredTaskId)}",
            )
            parseContractTask(body, session.accountId, null, "solo")
        }
    }

    // Fetches a duo invitation and, if the server includes it, the linked task. The task is
    // converted against the session's account id.
    override suspend fun getDuoInvitation(
        invitationId: String,
    ): PelvaniaContractDuoInvitationResponse {
        val requiredInvitationId = requireContractId(invitationId, "invitationId")
        return withDuoRelationshipScope { session ->
            val body = request(
                session = session,
                method = "GET",
                path = "/pelvania-contract/duo/invitations/${encodePathSegment(requiredInvitationId)}",
            )
            parseDuoInvitationResponse(body, session.accountId)
        }
    }

    // The decision is trimmed and lower-cased with Locale.ROOT, so " Accept " becomes "accept".
    // Any value other than accept or reject throws IllegalArgumentException before a key is
    // requested or a session is read.
    override suspend fun decideDuoInvitation(
        invitationId: String,
        decision: String,
    ): PelvaniaContractDuoInvitationResponse {
        val requiredInvitationId = requireContractId(invitationId, "invitationId")
        val decisionWire = decision.trim().lowercase(Locale.ROOT).also {
            require(it == "accept" || it == "reject")
        }
        val idempotencyKey = requireContractId(requestIdFactory(), "idempotencyKey")
        return withDuoRelationshipScope { session ->
            val body = simpleJsonObject("decision" to simpleJsonString(decisionWire))
            val responseBody = request(
                session = session,
                method = "POST",
                path = "/pelvania-contract/duo/invitations/${encodePathSegment(requiredInvitationId)}/decisions",
                body = body,
                headers = idempotencyHeaders(idempotencyKey),
            )
            parseDuoInvitationResponse(
                rawJson = responseBody,
                currentAccountId = session.accountId,
            )
        }
    }

    // Fetches a task through the duo path inside the relationship scope and throws unless its
    // participantScope is "duo".
    override suspend fun getDuoTask(taskId: String): PelvaniaContractTask {
        val requiredTaskId = requireContractId(taskId, "taskId")
        return withDuoRelationshipScope { session ->
            val body = request(
                session = session,
                method = "GET",
                path = "/pelvania-contract/duo/tasks/${encodePathSegment(requiredTaskId)}",
            )
            // No display names are supplied, so in the model the current member is "我" and the
            // other member is "TA".
            parseContractTask(body, session.accountId, null, "duo")
        }
    }

    // Returns the raw reward projection for a duo claim, unlike requestDuoDrawDecision, which
    // first goes through the task and builds a decision.
    override suspend fun getDuoReward(rewardClaimId: String): PelvaniaContractRewardProjection {
        val requiredRewardClaimId = requireContractId(rewardClaimId, "rewardClaimId")
        return withDuoRelationshipScope { session ->
            SimpleJsonObject.parse(
                    request(
                        session = session,
                        method = "GET",
                        path = "/pelvania-contract/duo/rewards/${encodePathSegment(requiredRewardClaimId)}",
                    )
                ).parseContractReward()
        }
    }

    // Opens a termination request for a duo task by posting an empty JSON object with an
    // idempotency key. The response carries the request and, optionally, the task.
    override suspend fun requestDuoTermination(taskId: String): PelvaniaContractDuoTerminationResponse {
        val requiredTaskId = requireContractId(taskId, "taskId")
        val idempotencyKey = requireContractId(requestIdFactory(), "idempotencyKey")
        return withDuoRelationshipScope { session ->
            val body = simpleJsonObject()
            parseDuoTerminationResponse(
                rawJson = request(
                    session = session,
                    method = "POST",
                    path = "/pelvania-contract/duo/tasks/${encodePathSegment(requiredTaskId)}/termination-requests",
                    body = body,
                    headers = idempotencyHeaders(idempotencyKey),
                ),
                currentAccountId = session.accountId,
            )
        }
    }

    // Reads a termination request by its own id, not by task id, inside the relationship scope.
    override suspend fun getDuoTermination(terminationRequestId: String): PelvaniaContractDuoTerminationResponse {
        val requiredRequestId = requireContractId(terminationRequestId, "terminationRequestId")
        return withDuoRelationshipScope { session ->
            parseDuoTerminationResponse(
                rawJson = request(
                    session = session,
                    method = "GET",
                    path = "/pelvania-contract/duo/termination-requests/${encodePathSegment(requiredRequestId)}",
                ),
                currentAccountId = session.accountId,
            )
        }
    }

    // Works like decideDuoInvitation, but the normalised decision must be confirm or cancel. "
    // CONFIRM " passes as "confirm", and anything else throws before a key is requested.
    override suspend fun decideDuoTermination(
        terminationRequestId: String,
        decision: String,
    ): PelvaniaContractDuoTerminationResponse {
        val requiredRequestId = requireContractId(terminationRequestId, "terminationRequestId")
        val decisionWire = decision.trim().lowercase(Locale.ROOT).also {
            require(it == "confirm" || it == "cancel")
        }
        val idempotencyKey = requireContractId(requestIdFactory(), "idempotencyKey")
        return withDuoRelationshipScope { session ->
            val body = simpleJsonObject("decision" to simpleJsonString(decisionWire))
            parseDuoTerminationResponse(
                rawJson = request(
                    session = session,
                    method = "POST",
                    path = "/pelvania-contract/duo/termination-requests/${encodePathSegment(requiredRequestId)}/decisions",
                    body = body,
                    headers = idempotencyHeaders(idempotencyKey),
                ),
                currentAccountId = session.accountId,
            )
        }
    }

    // Abandons a solo task through the plain session scope. The response may contain only the keys
    // "task" and "warning".
    override suspend fun abandonTask(taskId: String): PelvaniaContractTaskAbandonment {
        val requiredTaskId = requireContractId(taskId, "taskId")
        val idempotencyKey = requireContractId(requestIdFactory(), "idempotencyKey")
        return withCurrentSession { session ->
            val body = simpleJsonObject()
            val response = SimpleJsonObject.parse(
                request(
                    session = session,
                    method = "POST",
                    path = "/pelvania-contract/tasks/${encodePathSegment(requiredTaskId)}/abandon",
                    body = body,
                    headers = idempotencyHeaders(idempotencyKey),
                ),
            )
            response.requireContractKeys("pelvania_contract.task_abandon", setOf("task", "warning"))
            // The nested task is turned back into text with toJsonString because parseContractTask
            // takes a raw string. That call then requires the task to be solo.
            PelvaniaContractTaskAbandonment(
                task = parseContractTask(
                    rawJson = response.requireContractObject("task").toJsonString(),
                    currentAccountId = session.accountId,
                    currentDisplayName = null,
                    expectedParticipantScope = "solo",
                ),
                warning = response.requiredNullableString("warning"),
            )
        }
    }

    // Solo counterpart of getDuoReward. It returns the reward projection without building a draw
    // decision.
    suspend fun getReward(rewardClaimId: String): PelvaniaContractRewardProjection {
        val requiredRewardClaimId = requireContractId(rewardClaimId, "rewardClaimId")
        return withCurrentSession { session ->
            SimpleJsonObject.parse(
                    request(
                        session = session,
                        method = "GET",
                        path = "/pelvania-contract/rewards/${encodePathSegment(requiredRewardClaimId)}",
                    ),
                ).parseContractReward()
        }
    }

    // Each filter set becomes one comma-joined query value, and each set is sorted first, so the
    // same filters always give the same query string. For example, rarities {RARE, ORDINARY}
    // become "common,rare", which is encoded to "rarities=common%2Crare". Empty sets add nothing.
    @Throws(UnsupportedEncodingException::class)
    suspend fun listCardPack(
        rarities: Set<PelvaniaContractRarity> = emptySet(),
        themeIds: Set<String> = emptySet(),
    ): PelvaniaContractCardPack {
        val query =
            buildList {
                if (rarities.isNotEmpty()) {
                    add(
                        "rarities=" +
                            encodeQueryParam(
                                rarities.map { it.rarityWire() }.sorted().joinToString(","),
                            ),
                    )
                }
                if (themeIds.isNotEmpty()) {
                    add(
                        "themeIds=" +
                            encodeQueryParam(
                                themeIds
                                    .map {
                                        // Theme ids go through requireContractId, so they are
                                        // trimmed and an invalid id throws before any request is
                                        // sent.
                                        requireContractId(
                                            it,
                                            "themeId",
                                        )
                                    }
                                    .sorted()
                                    .joinToString(","),
                            ),
                    )
                }
            }.joinToString("&")
        // With both sets empty the query is empty and no "?" is appended.
        val path = "/pelvania-contract/card-pack" + if (query.isEmpty()) "" else "?$query"
        return withCurrentSession { session ->
            parseContractCardPack(
                request(session = session, method = "GET", path = path),
            )
        }
    }

    // Fetches one card's detail. The parser then checks the card's fields against its newest
    // acquisition.
    override suspend fun getCard(cardDesignId: String): PelvaniaContractCardDetail {
        val requiredCardDesignId = requireContractId(cardDesignId, "cardDesignId")
        return withCurrentSession { session ->
            parseContractCardDetail(
                rawJson = request(
                    session = session,
                    method = "GET",
                    path = "/pelvania-contract/cards/${encodePathSegment(requiredCardDesignId)}",
                ),
            )
        }
    }

    // Accepts exactly one action kind after trimming: the app-foreground-open constant. Any other
    // value throws IllegalArgumentException before a key is generated.
    suspend fun registerEarlyAction(actionKind: String): PelvaniaContractEarlyActionReceipt {
        val normalizedActionKind = actionKind.trim()
        require(normalizedActionKind == CONTRACT_EARLY_ACTION_APP_FOREGROUND_OPEN) {
            "Unsupported Pelvania Contract early action: $actionKind"
        }
        val idempotencyKey = requireContractId(requestIdFactory(), "idempotencyKey")
        return withCurrentSession { session ->
            val body = simpleJsonObject("actionKind" to simpleJsonString(normalizedActionKind))
            val response = SimpleJsonObject.parse(
                request(
                    session = session,
                    method = "POST",
                    path = "/pelvania-contract/early-actions",
                    body = body,
                    headers = idempotencyHeaders(idempotencyKey),
                ),
            )
            // Only these three keys may appear. Each is then also required by its getter.
            response.requireContractKeys(
                "pelvania_contract.early_action",
                setOf("actionId", "actionKind", "acceptedAt"),
            )
            val responseActionKind = response.requiredString("actionKind")
            // The server must echo the kind that was sent, and a different value throws, so the
            // receipt never records a kind the client did not request.
            require(responseActionKind == normalizedActionKind) {
                "Pelvania Contract early action response changed the requested action kind"
            }
            PelvaniaContractEarlyActionReceipt(
                actionId = response.requiredContractId("actionId"),
                actionKind = responseActionKind,
                acceptedAt = response.requiredContractInstant("acceptedAt"),
            )
        }
    }

    // Acknowledges a result batch. The validated batch id goes in both the path and the body, and
    // the response is parsed as a batch, with acknowledgedAt expected to be set or null.
    override suspend fun acknowledgeResults(
        resultBatchId: String,
    ): PelvaniaContractResultBatch {
        val requiredResultBatchId =
            requireContractId(resultBatchId, "resultBatchId")
        val idempotencyKey = requireContractId(requestIdFactory(), "idempotencyKey")
        return withCurrentSession { session ->
            val body =
                simpleJsonObject(
                    "resultBatchId" to simpleJsonString(requiredResultBatchId),
                )
            SimpleJsonObject.parse(
                    request(
                        session = session,
                        method = "POST",
                        path = "/pelvania-contract/result-batches/" +
                            "${encodePathSegment(requiredResultBatchId)}/acknowledge",
                        body = body,
                        headers = idempotencyHeaders(idempotencyKey),
                    ),
                ).parseContractResultBatch()
        }
    }

    // Every call funnels through here. Context authority headers are merged before per-call
    // headers, so with Kotlin's map plus operator a per-call header with the same name overrides
    // an authority header.
    private suspend fun request(
        session: NativeAuthSessionSnapshot,
        method: String,
        path: String,
        body: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): String {
        // Relationship authority headers are only present inside a duo relationship scope.
        val authorityHeaders =
            coroutineContext[PelvaniaContractScopeContext.Key]?.authorityHeaders ?: emptyMap()
        return requestCall(
            session,
            PelvaniaContractAuthorizedRequest(
                method = method,
                path = path,
                body = body,
                headers = authorityHeaders + headers,
            ),
        )
    }

    // Hands the injected reader, saver and refresh call, together with a sign-in prompt message,
    // to withSessionRefreshRetry. Every non-duo call and the inner step of every duo call go
    // through it.
    private suspend fun <T> withCurrentSession(operation: suspend (NativeAuthSessionSnapshot) -> T): T =
        withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "请先登录后再查看聆伴契约。",
            operation = operation,
        )

    // Chooses the scope from relationshipBound. Only load uses it, because load serves both bound
    // and unbound accounts.
    private suspend fun <T> withContractSession(
        relationshipBound: Boolean,
        operation: suspend (NativeAuthSessionSnapshot) -> T,
    ): T = if (relationshipBound) withDuoRelationshipScope(operation) else withCurrentSession(operation)

    // The order of steps matters. The mirror is read and its scope captured before any session is
    // obtained, and the captured headers are placed in the coroutine context for request(). The
    // operation is wrapped in DuoRelationshipScopeGuard with this repository, the captured scope
    // and the reader, then run through withCurrentSession.
    private suspend fun <T> withDuoRelationshipScope(operation: suspend (NativeAuthSessionSnapshot) -> T): T {
        val reader = relationshipMirrorReader
            ?: error("当前关系权限不可用，双人契约请求已安全停止。")
        // The capture throws if the mirror has no authority headers or a blank account id, so no
        // request leaves in that case.
        val expectedScope = captureContractRelationshipScope(reader())
        return withContext(PelvaniaContractScopeContext(expectedScope.authorityHeaders)) {
            withCurrentSession(DuoRelationshipScopeGuard(this@PelvaniaContractRepository, expectedScope, reader, operation))
        }
    }

    // getValue throws NoSuchElementException when the space id or lifecycle epoch header is
    // missing. The capability snapshot id is optional and becomes null. The full header map is
    // kept so the same headers are sent with each request.
    private fun captureContractRelationshipScope(
        mirror: AppMirrorSnapshot,
    ): CapturedPelvaniaContractRelationshipScope {
        val headers = mirror.requireRelationshipAuthorityHeaders()
        val accountId = mirror.accountId.trim()
        require(accountId.isNotEmpty()) { "当前账号不可用，双人契约请求已安全停止。" }
        return CapturedPelvaniaContractRelationshipScope(
            accountId = accountId,
            spaceId = headers.getValue("x-pelvania-relationship-space-id"),
            lifecycleEpoch = headers.getValue("x-pelvania-relationship-lifecycle-epoch"),
            capabilitySnapshotId = headers["x-pelvania-relationship-capability-snapshot-id"],
            authorityHeaders = headers,
        )
    }

    // Makes three checks, each throwing IllegalArgumentException. The session's trimmed account id
    // must equal the captured account. The store's current session, read again now, must belong to
    // that account too, and a null session fails. Finally, a fresh capture of the mirror must have
    // the same identity as the expected scope. The function is internal, not private, so it can be
    // called from outside the class.
    internal fun requireContractRelationshipScope(
        session: NativeAuthSessionSnapshot,
        expectedScope: CapturedPelvaniaContractRelationshipScope,
        mirrorReader: () -> AppMirrorSnapshot,
    ) {
        require(session.accountId.trim() == expectedScope.accountId) {
            "当前账号已切换，双人契约请求已安全停止。"
        }
        val reuseCurrentSession = currentSessionReader()
        require(reuseCurrentSession?.accountId?.trim() == expectedScope.accountId) {
            "当前账号已切换，双人契约请求已安全停止。"
        }
        val currentScope = captureContractRelationshipScope(mirrorReader())
        require(currentScope.identity == expectedScope.identity) {
            "当前关系空间或生命周期已切换，双人契约请求已安全停止。"
        }
    }

    companion object {
        /**
         * The only value accepted by registerEarlyAction after trimming.
         */
        private const val CONTRACT_EARLY_ACTION_APP_FOREGROUND_OPEN =
            "app_foreground_open"

        /**
         * Takes the application context once and builds every store from it. Two HTTP stacks
         * result: PelvaniaPlatformHttpClient and PlatformPelvaniaAuthClient feed the session
         * refresher, while NativeAuthApiClient carries contract requests. Both stacks share the
         * bundled CA bytes and one endpoint id store. The same secureSessionStore backs the
         * repository's reader and saver and the auth client's. requestIdFactory is left at its
         * default.
         */
        fun fromContext(context: Context): PelvaniaContractRepository {
            val appContext = context.applicationContext
            val runtimeConfigProvider = com.pelvania.mobile.pelvaniaRuntimeConfigProvider()
            val endpointIdStore = EndpointIdStore.fromContext(appContext)
            val installationIdStore = InstallationIdStore.fromContext(appContext)
            val secureSessionStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(appContext))
            val mirrorStore = AppMirrorStore.fromContext(appContext)
            val bundledCa = loadBundledDebugCaPem(appContext)
            val authHttpClient = PelvaniaPlatformHttpClient(
                authorityHostProvider = PlatformAccountAuthorityHostReader(runtimeConfigProvider),
                debugCaPem = bundledCa,
            )
            val tokenStore = SecurePlatformTokenStore.fromContext(appContext)
            val authClient = PlatformPelvaniaAuthClient(
                runtimeConfigProvider = runtimeConfigProvider::read,
                endpointIdProvider = PlatformEndpointIdReader(endpointIdStore),
                installationIdProvider = InstallationIdReader(installationIdStore),
                httpClient = authHttpClient,
                currentSessionReader = PlatformSessionStoreReader(secureSessionStore),
                sessionSaver = PlatformSessionStoreWriter(secureSessionStore),
                appVersionProvider = PlatformAuthClientVersion,
                idempotencyKeyProvider = RandomUuidSupplier,
                pendingOtpAttemptStore = tokenStore,
            )
            // The base URL and authority host are read through lambdas that call
            // runtimeConfigProvider.read(), not captured once when the client is built.
            val httpClient = NativeAuthApiClient(
                baseUrlProvider = { runtimeConfigProvider.read().apiUrl },
                authorityHostProvider = { runtimeConfigProvider.read().apiAuthorityHost },
                endpointIdProvider = EndpointIdReader(endpointIdStore),
                debugCaPem = bundledCa,
            )
            return PelvaniaContractRepository(
                currentSessionReader = secureSessionStore::read,
                sessionSaver = SessionStoreWriter(secureSessionStore),
                refreshSessionCall = PlatformSessionRefresher(authClient),
                requestCall = ContractRequestHandler(httpClient),
                relationshipMirrorReader = MirrorStoreReader(mirrorStore),
            )
        }

        /**
         * Returns null only when the asset does not exist. Other I/O failures while opening or
         * reading it propagate to fromContext.
         */
        private fun loadBundledDebugCaPem(context: Context): ByteArray? =
            try {
                context.assets.open("pelvania_caddy_root_ca.pem").use { it.readBytes() }
            } catch (_: FileNotFoundException) {
                null
            }
    }
}

/**
 * Parses the home payload. Unknown keys fail in requireContractKeys, and missing ones fail in the
 * individual getters. maxActiveSlots must be exactly 5 and at most 5 tasks may be listed, so a
 * payload with 6 tasks or a limit of 4 throws IllegalArgumentException.
 */
internal fun parseContractHome(rawJson: String): ContractHomeProjection {
    val root = SimpleJsonObject.parse(rawJson)
    root.requireContractKeys(
        label = "pelvania_contract.home",
        allowed = setOf("tasks", "maxActiveSlots", "resultBatch", "cardPackSummary", "serverTime")
    )
    // Home tasks are parsed without an expected scope, so solo and duo tasks can be mixed. An
    // unknown scope passes here but fails later in participantModeForScope.
    val tasks = root.requiredObjects("tasks").map { it.parseContractTaskProjection() }
    val maxActiveSlots = root.getInt("maxActiveSlots").also {
        require(it == 5)
    }
    // resultBatch must be present but may be JSON null. It is parsed with the same rules as the
    // acknowledge response.
    val resultBatch = root.requiredNullableObject("resultBatch")?.parseContractResultBatch()
    val summary = root.requireContractObject("cardPackSummary").parseContractCardPackSummary()
    require(tasks.size <= 5) {
        "pelvania_contract.home.tasks exceeds the active-slot projection limit"
    }
    return ContractHomeProjection(
        tasks = tasks,
        maxActiveSlots = maxActiveSlots,
        resultBatch = resultBatch,
        cardPackSummary = summary,
        serverTime = root.requiredContractInstant("serverTime")
    )
}

/**
 * The wrapper object may hold only "templates", and each element is checked against the expected
 * scope.
 */
internal fun parseContractTemplates(
    rawJson: String,
    expectedParticipantScope: String
): List<ContractTemplateProjection> {
    val root = SimpleJsonObject.parse(rawJson)
    // The label is built from the scope; "duo" gives "pelvania_contract.duo_templates".
    root.requireContractKeys("pelvania_contract.${expectedParticipantScope}_templates", setOf("templates"))
    return root.requiredObjects("templates").map { it.parseContractTemplate(expectedParticipantScope) }
}

/**
 * Parses one task and converts it to the UI model. expectedParticipantScope may be null to accept
 * any scope, and counterpartyDisplayName defaults to null, which gives "TA" for the other duo
 * member.
 */
private fun parseContractTask(
    rawJson: String,
    currentAccountId: String?,
    currentDisplayName: String?,
    expectedParticipantScope: String?,
    counterpartyDisplayName: String? = null
): PelvaniaContractTask {
    val projection = SimpleJsonObject.parse(rawJson).parseContractTaskProjection(expectedParticipantScope)
    return contractTaskProjectionToModel(
        task = projection,
        currentAccountId = currentAccountId,
        currentDisplayName = currentDisplayName,
        counterpartyDisplayName = counterpartyDisplayName
    )
}

/**
 * Parses one catalog template. pendingInvitationId is an allowed key only in duo scope, so a solo
 * template that carries it fails as an unsupported field.
 */
private fun SimpleJsonObject.parseContractTemplate(expectedParticipantScope: String): ContractTemplateProjection {
    val allowed = setOf(
        "templateId",
        "challengeTemplateId",
        "familyId",
        "participantScope",
        "taskKind",
        "difficulty",
        "title",
        "iconUrl",
        "availability",
        "operationLabel",
        "sortOrder"
    ) + if (expectedParticipantScope == "duo") {
        setOf("pendingInvitationId")
    } else {
        emptySet()
    }
    requireContractKeys("pelvania_contract.template", allowed)
    val availability = requiredString("availability").also {
        require(it in setOf("claimable", "unavailable", "claimed"))
    }
    val operationLabel = requiredString("operationLabel").also { operation ->
        val allowedOperations = if (expectedParticipantScope == "duo") {
            setOf("invite", "temporarily_unavailable", "claimed")
        } else {
            setOf("claim", "temporarily_unavailable", "claimed")
        }
        require(operation in allowedOperations)
    }
    // Availability and label must agree: claimable pairs with claim in solo scope or invite in duo
    // scope, unavailable pairs with temporarily_unavailable, and claimed pairs with claimed. For
    // example, availability "claimed" with label "temporarily_unavailable" passes both set checks
    // but throws here.
    require(
        availability == "claimable" && operationLabel == (if (expectedParticipantScope == "duo") "invite" else "claim") ||
            availability == "unavailable" && operationLabel == "temporarily_unavailable" ||
            availability == "claimed" && operationLabel == "claimed"
    )
    // The template's own scope must match the catalog it came from, so a duo template in the solo
    // list throws.
    val participantScope = requiredString("participantScope").also { require(it == expectedParticipantScope) }
    return ContractTemplateProjection(
        templateId = requiredContractId("templateId"),
        challengeTemplateId = requiredContractId("challengeTemplateId"),
        familyId = requiredContractId("familyId"),
        participantScope = participantScope,
        taskKind = parseTaskKind(requiredString("taskKind")),
        difficulty = getInt("difficulty").also { require(it in 1..4) },
        title = requiredContractTitle("title"),
        iconUrl = requiredContractUrl("iconUrl"),
        availability = availability,
        operationLabel = operationLabel,
        sortOrder = getInt("sortOrder").also { require(it >= 0) },
        pendingInvitationId = if (expectedParticipantScope == "duo") {
            // In duo scope the key must be present but may be null. Solo templates always get null
            // without the key being read.
            requiredNullableContractId("pendingInvitationId")
        } else {
            null
        }
    )
}

/**
 * Parses the card pack. availableRarities becomes a set, so duplicates collapse. availableThemes
 * is keyed by themeId through associate, and if a themeId repeats, its last title wins.
 */
internal fun parseContractCardPack(rawJson: String): PelvaniaContractCardPack {
    val root = SimpleJsonObject.parse(rawJson)
    root.requireContractKeys(
        label = "pelvania_contract.card_pack",
        allowed = setOf("items", "availableRarities", "availableThemes")
    )
    return PelvaniaContractCardPack(
        assets = root.requiredObjects("items").map { it.parseContractCardPackItem() },
        availableRarities = root.requiredStringList("availableRarities").map { it.parseCardRarity() }.toSet(),
        availableThemes = root.requiredObjects("availableThemes").associate { theme ->
            theme.requireContractKeys("pelvania_contract.card_theme", setOf("themeId", "title"))
            theme.requiredContractId("themeId") to theme.requiredContractTitle("title")
        }
    )
}

/**
 * Each item must agree with its latestAcquisition on design id, rarity, theme, title and image.
 * The card is built from the acquisition, and only quantity, which must be at least 1, comes from
 * the item itself.
 */
private fun SimpleJsonObject.parseContractCardPackItem(): PelvaniaContractAssetCard {
    requireContractKeys(
        label = "pelvania_contract.card_pack_item",
        allowed = setOf(
            "cardDesignId",
            "rarity",
            "themeId",
            "cardTitle",
            "imageUrl",
            "quantity",
            "latestAcquisition"
        )
    )
    val acquisition = requireContractObject("latestAcquisition").parseContractAcquisition()
    val cardDesignId = requiredContractId("cardDesignId")
    // The rarity is parsed to the enum and written back to the wire form, so " rare " compares as
    // "rare" and an unknown rarity throws here.
    val rarity = requiredString("rarity").parseCardRarity().rarityWire()
    val themeId = requiredNullableContractId("themeId")
    val cardTitle = requiredContractTitle("cardTitle")
    val imageUrl = requiredContractUrl("imageUrl")
    require(cardDesignId == acquisition.cardDesignId)
    require(rarity == acquisition.rarity)
    require(themeId == acquisition.themeId)
    require(cardTitle == acquisition.cardTitle)
    require(imageUrl == acquisition.imageUrl)
    val quantity = getInt("quantity").also { require(it >= 1) }
    return acquisition.toAssetCard(quantity)
}

/**
 * Parses a card's detail. The theme may be null. When present, it is an object with themeId and
 * title.
 */
internal fun parseContractCardDetail(rawJson: String): PelvaniaContractCardDetail {
    val root = SimpleJsonObject.parse(rawJson)
    root.requireContractKeys(
        label = "pelvania_contract.card_detail",
        allowed = setOf(
            "cardDesignId",
            "rarity",
            "theme",
            "cardTitle",
            "imageUrl",
            "backgroundStory",
            "acquisitions"
        )
    )
    val cardDesignId = root.requiredContractId("cardDesignId")
    val rarity = root.requiredString("rarity").parseCardRarity()
    val theme = root.requiredNullableObject("theme")?.also {
        it.requireContractKeys("pelvania_contract.card_theme", setOf("themeId", "title"))
    }
    val themeId = theme?.requiredContractId("themeId")
    val themeLabel = theme?.requiredContractTitle("title")
    val cardTitle = root.requiredContractTitle("cardTitle")
    val imageUrl = root.requiredContractUrl("imageUrl")
    // Acquisitions are sorted newest first by acquiredAt. That list must be non-empty and all for
    // this card, and the newest entry must agree with the root's rarity, theme, title and image.
    val acquisitions = root.requiredObjects("acquisitions")
        .map { it.parseContractAcquisition() }
        .sortedByDescending { Instant.parse(it.acquiredAt) }
    require(acquisitions.isNotEmpty() && acquisitions.all { it.cardDesignId == cardDesignId })
    val representative = acquisitions.first()
    require(representative.rarity == rarity.rarityWire())
    require(representative.themeId == themeId)
    require(representative.cardTitle == cardTitle)
    require(representative.imageUrl == imageUrl)
    // The theme shown is the title when a theme object exists, so both themeId and themeLabel are
    // null only when theme is null. The story is the background text, limited to 5000 characters.
    return PelvaniaContractCardDetail(
        cardDesignId = cardDesignId,
        title = cardTitle,
        story = root.requiredContractText("backgroundStory"),
        imageUrl = imageUrl,
        rarity = rarity,
        theme = themeLabel ?: themeId,
        acquisitions = acquisitions.map { it.toRecord() }
    )
}

/**
 * Parses one acquisition record. Every key is required, themeId may be null, and all four
 * timestamps except themeId must be valid instants.
 */
private fun SimpleJsonObject.parseContractAcquisition(): ContractAcquisitionProjection {
    requireContractKeys(
        label = "pelvania_contract.acquisition",
        allowed = setOf(
            "acquisitionId",
            "cardDesignId",
            "rarity",
            "themeId",
            "cardTitle",
            "imageUrl",
            "sourceTaskTitle",
            "sourceTaskKind",
            "sourceTaskCreatedAt",
            "sourceTaskCompletedAt",
            "acquiredAt"
        )
    )
    return ContractAcquisitionProjection(
        acquisitionId = requiredContractId("acquisitionId"),
        cardDesignId = requiredContractId("cardDesignId"),
        rarity = requiredString("rarity").parseCardRarity().rarityWire(),
        themeId = requiredNullableContractId("themeId"),
        cardTitle = requiredContractTitle("cardTitle"),
        imageUrl = requiredContractUrl("imageUrl"),
        sourceTaskTitle = requiredContractTitle("sourceTaskTitle"),
        sourceTaskKind = parseTaskKind(requiredString("sourceTaskKind")),
        sourceTaskCreatedAt = requiredContractInstant("sourceTaskCreatedAt"),
        sourceTaskCompletedAt = requiredContractInstant("sourceTaskCompletedAt"),
        acquiredAt = requiredContractInstant("acquiredAt")
    )
}

/**
 * Defaults: an empty story, the acquisition's own image, its rarity parsed from the wire string,
 * and a themeLabel equal to the raw themeId. toSnapshot may later replace that with a theme title.
 */
private fun ContractAcquisitionProjection.toAssetCard(
    quantity: Int,
    story: String = "",
    imageUrl: String = this.imageUrl,
    rarity: PelvaniaContractRarity = this.rarity.parseCardRarity(),
    themeLabel: String? = themeId
): PelvaniaContractAssetCard {
    // The arguments are positional, so their order must follow the PelvaniaContractAssetCard
    // constructor's parameter order.
    return PelvaniaContractAssetCard(
        acquisitionId,
        cardDesignId,
        PelvaniaContractCardFace(cardDesignId, imageUrl),
        cardTitle,
        story,
        rarity,
        themeLabel,
        sourceTaskTitle,
        taskKindToPlanKind(sourceTaskKind),
        sourceTaskCreatedAt,
        sourceTaskCompletedAt,
        acquiredAt,
        false,
        themeId,
        quantity
    )
}

/**
 * The label fields receive the raw instant strings unchanged. No formatting happens here.
 */
private fun ContractAcquisitionProjection.toRecord(): PelvaniaContractAcquisitionRecord {
    return PelvaniaContractAcquisitionRecord(
        acquisitionId = acquisitionId,
        cardDesignId = cardDesignId,
        sourceTaskTitle = sourceTaskTitle,
        sourceTaskKind = taskKindToPlanKind(sourceTaskKind),
        sourceTaskCreatedAtLabel = sourceTaskCreatedAt,
        completedAtLabel = sourceTaskCompletedAt,
        acquiredAtLabel = acquiredAt
    )
}

/**
 * Parses a draw. The reward must be awarded with action view_card_pack and point at the same
 * design as the acquisition. ownedQuantity must be at least 1 and becomes the card's quantity.
 * participantMode is not in the payload, so the caller supplies it.
 */
internal fun parseContractDrawResult(
    rawJson: String,
    participantMode: PelvaniaContractParticipantMode = PelvaniaContractParticipantMode.SINGLE
): PelvaniaContractDrawResult {
    val root = SimpleJsonObject.parse(rawJson)
    root.requireContractKeys(
        label = "pelvania_contract.draw",
        allowed = setOf("reward", "acquisition", "ownedQuantity", "wasAlreadyOwned")
    )
    val reward = root.requireContractObject("reward").parseContractReward()
    val acquisition = root.requireContractObject("acquisition").parseContractAcquisition()
    require(reward.status == "awarded" && reward.actorAction == "view_card_pack")
    require(reward.cardDesignId == acquisition.cardDesignId)
    val ownedQuantity = root.getInt("ownedQuantity").also { require(it >= 1) }
    val card = acquisition.toAssetCard(ownedQuantity)
    val wasAlreadyOwned = root.requiredBoolean("wasAlreadyOwned")
    return PelvaniaContractDrawResult(
        rewardClaimId = reward.rewardClaimId,
        asset = card,
        ownedQuantity = ownedQuantity,
        wasAlreadyOwned = wasAlreadyOwned,
        participantMode = participantMode
    )
}

/**
 * Parses a reward, with status and actorAction drawn from fixed sets. Design id nullness must
 * match: ready allows draw or wait_for_initiator with no design, preparing and revoked need none
 * with no design, and awarded needs view_card_pack with a design. For example, "awarded" with a
 * null cardDesignId throws.
 */
internal fun SimpleJsonObject.parseContractReward(): PelvaniaContractRewardProjection {
    requireContractKeys(
        label = "pelvania_contract.reward",
        allowed = setOf(
            "rewardClaimId",
            "taskId",
            "status",
            "actorAction",
            "cardPoolVersion",
            "cardDesignId",
            "awardedAt"
        )
    )
    val status = requiredString("status").also {
        require(it in setOf("ready", "preparing", "awarded", "revoked"))
    }
    val actorAction = requiredString("actorAction").also {
        require(it in setOf("draw", "wait_for_initiator", "view_card_pack", "none"))
    }
    val cardDesignId = requiredNullableContractId("cardDesignId")
    require(
        (status == "ready" && actorAction in setOf("draw", "wait_for_initiator") && cardDesignId == null) ||
            (status == "preparing" && actorAction == "none" && cardDesignId == null) ||
            (status == "awarded" && actorAction == "view_card_pack" && cardDesignId != null) ||
            (status == "revoked" && actorAction == "none" && cardDesignId == null)
    )
    return PelvaniaContractRewardProjection(
        rewardClaimId = requiredContractId("rewardClaimId"),
        taskId = requiredContractId("taskId"),
        status = status,
        actorAction = actorAction,
        cardPoolVersion = requiredNullableContractId("cardPoolVersion"),
        cardDesignId = cardDesignId,
        awardedAt = requiredNullableContractInstant("awardedAt")
    )
}

/**
 * A solo claim must return "invitation" as JSON null. The task may be null, and otherwise it must
 * be a solo task. The returned invitation is always null.
 */
internal fun parseContractClaimResponse(rawJson: String): ContractClaimResponse {
    val root = SimpleJsonObject.parse(rawJson)
    root.requireContractKeys("pelvania_contract.claim", setOf("task", "invitation"))
    require(root.isNull("invitation")) { "v3 solo claim cannot return an invitation." }
    return ContractClaimResponse(
        task = root.requiredNullableObject("task")?.parseContractTaskProjection("solo"),
        invitation = null
    )
}

/**
 * The invitation object is required. The task is nullable and must be a duo task, and it is
 * converted against currentAccountId with no display names.
 */
internal fun parseDuoInvitationResponse(
    rawJson: String,
    currentAccountId: String?
): PelvaniaContractDuoInvitationResponse {
    val root = SimpleJsonObject.parse(rawJson)
    root.requireContractKeys("pelvania_contract.duo_invitation_response", setOf("invitation", "task"))
    val invitation = root.requireContractObject("invitation").parseDuoInvitationProjection()
    val task = root.requiredNullableObject("task")?.parseContractTaskProjection("duo")?.let {
        contractTaskProjectionToModel(it, currentAccountId, null, null)
    }
    return PelvaniaContractDuoInvitationResponse(invitation, task)
}

/**
 * Parses a duo invitation. pending pairs with wait_for_invitee or accept_or_reject, accepted with
 * view_task, and rejected or expired with none. messageId, taskId and respondedAt must be present
 * but may be null, and difficulty must be 1 to 4.
 */
private fun SimpleJsonObject.parseDuoInvitationProjection(): PelvaniaContractDuoInvitation {
    requireContractKeys(
        label = "pelvania_contract.duo_invitation",
        allowed = setOf(
            "invitationId",
            "templateId",
            "challengeTemplateId",
            "familyId",
            "taskKind",
            "difficulty",
            "title",
            "artworkUrl",
            "status",
            "actorAction",
            "initiatorAccountId",
            "inviteeAccountId",
            "relationshipId",
            "threadId",
            "messageId",
            "taskId",
            "expiresAt",
            "createdAt",
            "respondedAt"
        )
    )
    val status = requiredString("status").also {
        require(it in setOf("pending", "accepted", "rejected", "expired"))
    }
    val actorAction = requiredString("actorAction").also {
        require(it in setOf("wait_for_invitee", "accept_or_reject", "view_task", "none"))
    }
    require(
        status == "pending" && actorAction in setOf("wait_for_invitee", "accept_or_reject") ||
            status == "accepted" && actorAction == "view_task" ||
            status in setOf("rejected", "expired") && actorAction == "none"
    )
    return PelvaniaContractDuoInvitation(
        invitationId = requiredContractId("invitationId"),
        templateId = requiredContractId("templateId"),
        challengeTemplateId = requiredContractId("challengeTemplateId"),
        familyId = requiredContractId("familyId"),
        planKind = taskKindToPlanKind(parseTaskKind(requiredString("taskKind"))),
        difficulty = getInt("difficulty").also { require(it in 1..4) },
        title = requiredContractTitle("title"),
        artworkUrl = requiredContractUrl("artworkUrl"),
        status = status,
        actorAction = actorAction,
        initiatorAccountId = requiredContractId("initiatorAccountId"),
        inviteeAccountId = requiredContractId("inviteeAccountId"),
        relationshipId = requiredContractId("relationshipId"),
        threadId = requiredContractId("threadId"),
        messageId = requiredNullableContractId("messageId"),
        taskId = requiredNullableContractId("taskId"),
        expiresAt = requiredContractInstant("expiresAt"),
        createdAt = requiredContractInstant("createdAt"),
        respondedAt = requiredNullableContractInstant("respondedAt")
    )
}

/**
 * Parses a termination response. The termination request is required, and the task is optional.
 */
internal fun parseDuoTerminationResponse(
    rawJson: String,
    currentAccountId: String?
): PelvaniaContractDuoTerminationResponse {
    val root = SimpleJsonObject.parse(rawJson)
    root.requireContractKeys(
        label = "pelvania_contract.duo_termination_response",
        allowed = setOf("terminationRequest", "task")
    )
    val request = root.requireContractObject("terminationRequest").parseDuoTerminationProjection()
    // The task's scope is read first and limited to duo or solo. It is then passed as the expected
    // scope, so the projection accepts either kind.
    val task = root.requiredNullableObject("task")?.let { taskJson ->
        val participantScope = taskJson.requiredString("participantScope").also {
            require(it == "duo" || it == "solo")
        }
        contractTaskProjectionToModel(
            task = taskJson.parseContractTaskProjection(participantScope),
            currentAccountId = currentAccountId,
            currentDisplayName = null,
            counterpartyDisplayName = null
        )
    }
    return PelvaniaContractDuoTerminationResponse(request, task)
}

/**
 * Parses a termination request. pending must pair with wait_for_partner or confirm_or_cancel, and
 * every other status must pair with none. invalidationReason is checked against its set only when
 * non-null and is not tied to any status.
 */
private fun SimpleJsonObject.parseDuoTerminationProjection(): PelvaniaContractDuoTerminationRequest {
    requireContractKeys(
        label = "pelvania_contract.duo_termination_request",
        allowed = setOf(
            "terminationRequestId",
            "taskId",
            "relationshipId",
            "requesterAccountId",
            "counterpartyAccountId",
            "threadId",
            "messageId",
            "status",
            "actorAction",
            "invalidationReason",
            "expiresAt",
            "createdAt",
            "respondedAt"
        )
    )
    val status = requiredString("status").also {
        require(it in setOf("pending", "cancelled", "confirmed", "expired", "invalidated"))
    }
    val actorAction = requiredString("actorAction").also {
        require(it in setOf("wait_for_partner", "confirm_or_cancel", "none"))
    }
    require(
        status == "pending" && actorAction in setOf("wait_for_partner", "confirm_or_cancel") ||
            status != "pending" && actorAction == "none"
    )
    val invalidationReason = requiredNullableString("invalidationReason")?.also {
        require(it in setOf("task_completed", "relationship_ended"))
    }
    return PelvaniaContractDuoTerminationRequest(
        terminationRequestId = requiredContractId("terminationRequestId"),
        taskId = requiredContractId("taskId"),
        relationshipId = requiredContractId("relationshipId"),
        requesterAccountId = requiredContractId("requesterAccountId"),
        counterpartyAccountId = requiredContractId("counterpartyAccountId"),
        threadId = requiredContractId("threadId"),
        messageId = requiredNullableContractId("messageId"),
        status = status,
        actorAction = actorAction,
        invalidationReason = invalidationReason,
        expiresAt = requiredContractInstant("expiresAt"),
        createdAt = requiredContractInstant("createdAt"),
        respondedAt = requiredNullableContractInstant("respondedAt")
    )
}

/**
 * Parses a result batch. Each item pairs a kind with an action: goal_satisfied with draw,
 * card_acquired with view_card_pack, and failed or system_terminated with acknowledge. For
 * example, "failed" with "draw" throws. acknowledgedAt must be present and may be null.
 */
internal fun SimpleJsonObject.parseContractResultBatch(): PelvaniaContractResultBatch {
    requireContractKeys("pelvania_contract.result_batch", setOf("resultBatchId", "items", "acknowledgedAt"))
    val items = requiredObjects("items").map { item ->
        item.requireContractKeys("pelvania_contract.result_item", setOf("taskId", "kind", "action", "title"))
        val kind = item.requiredString("kind").also {
            require(it in setOf("goal_satisfied", "failed", "card_acquired", "system_terminated"))
        }
        val action = item.requiredString("action").also {
            require(it in setOf("draw", "view_card_pack", "acknowledge"))
        }
        require(
            kind == "goal_satisfied" && action == "draw" ||
                kind == "card_acquired" && action == "view_card_pack" ||
                kind in setOf("failed", "system_terminated") && action == "acknowledge"
        )
        PelvaniaContractResultItem(
            taskId = item.requiredContractId("taskId"),
            kind = kind,
            action = action,
            title = item.requiredContractTitle("title")
        )
    }
    return PelvaniaContractResultBatch(
        resultBatchId = requiredContractId("resultBatchId"),
        items = items,
        acknowledgedAt = requiredNullableContractInstant("acknowledgedAt")
    )
}

/**
 * Both counts must be present and not negative. No relation between them is checked.
 */
private fun SimpleJsonObject.parseContractCardPackSummary(): PelvaniaContractCardPackSummary {
    requireContractKeys(
        label = "pelvania_contract.card_pack_summary",
        allowed = setOf("uniqueCardCount", "acquisitionCount")
    )
    return PelvaniaContractCardPackSummary(
        uniqueCardCount = getInt("uniqueCardCount").also { require(it >= 0) },
        acquisitionCount = getInt("acquisitionCount").also { require(it >= 0) }
    )
}

/**
 * Assembles the UI snapshot. Tasks are split by occupiesSlot alone, not by status, and
 * activeSlotCount is the number of slot-holding tasks. The catalog is sorted, and card faces are
 * taken from the assets with duplicates removed.
 */
internal fun ContractHomeProjection.toSnapshot(
    templates: List<ContractTemplateProjection>,
    cardPack: PelvaniaContractCardPack,
    currentAccountId: String?,
    currentDisplayName: String?,
    counterpartyDisplayName: String?
): PelvaniaContractSnapshot {
    // An asset whose trimmed seriesCode is a key of availableThemes with a non-blank title gets
    // that title as its theme. For example, seriesCode "t1" mapped to "Spring" yields theme
    // "Spring". Otherwise the asset is kept unchanged.
    val assets = cardPack.assets.map { asset ->
        val series = asset.seriesCode?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { cardPack.availableThemes[it] }
            ?.takeIf { it.isNotBlank() }
        if (series == null) asset else asset.copy(theme = series)
    }
    val allTasks = tasks.map {
        contractTaskProjectionToModel(it, currentAccountId, currentDisplayName, counterpartyDisplayName)
    }
    val activeTasks = allTasks.filter { it.occupiesSlot }
    val settledTasks = allTasks.filterNot { it.occupiesSlot }
    // Sort keys in order: availability rank (claimable 0, unavailable 1, anything else 2), then
    // difficulty, then sortOrder. A claimable template of difficulty 3 therefore comes before an
    // unavailable one of difficulty 1.
    val taskTemplates = templates.sortedWith(
        compareBy<ContractTemplateProjection> {
            when (it.availability) {
                "claimable" -> 0
                "unavailable" -> 1
                else -> 2
            }
        }.thenBy { it.difficulty }.thenBy { it.sortOrder }
    ).map { template ->
        PelvaniaContractTaskTemplate(
            id = template.templateId,
            title = template.title,
            planKind = taskKindToPlanKind(template.taskKind),
            participantMode = participantModeForScope(template.participantScope),
            iconUrl = template.iconUrl,
            challengeTemplateId = template.challengeTemplateId,
            familyId = template.familyId,
            difficulty = template.difficulty,
            availability = template.availability,
            operationLabel = template.operationLabel,
            sortOrder = template.sortOrder,
            pendingInvitationId = template.pendingInvitationId
        )
    }
    return PelvaniaContractSnapshot(
        activeTasks = activeTasks,
        completedTasks = settledTasks,
        taskCatalog = taskTemplates,
        cardFaces = assets.mapNotNull { it.cardFace }.distinctBy { it.id },
        assets = assets,
        activeSlotCount = activeTasks.size,
        activeSlotLimit = maxActiveSlots,
        resultBatch = resultBatch,
        cardPackSummary = cardPackSummary,
        serverTime = serverTime
    )
}

/**
 * Converts a parsed task to the UI model. Members map completed and data_pending directly, and
 * every other member status becomes PENDING. isCreatedByCurrentUser is false whenever
 * currentAccountId is null. sourceTaskId holds the template id.
 */
internal fun contractTaskProjectionToModel(
    task: ContractTaskProjection,
    currentAccountId: String?,
    currentDisplayName: String?,
    counterpartyDisplayName: String?
): PelvaniaContractTask = PelvaniaContractTask(
    id = task.taskId,
    title = task.title,
    planKind = taskKindToPlanKind(task.taskKind),
    participantMode = participantModeForScope(task.participantScope),
    status = taskStatusToUiStatus(task.status),
    participants = task.members.map { member ->
        PelvaniaContractParticipant(
            accountId = member.accountId,
            displayName = if (member.accountId == currentAccountId) {
                // The current account becomes currentDisplayName or "我". In a duo task the other
                // member is counterpartyDisplayName or "TA", and any other member of a non-duo
                // task is "成员".
                currentDisplayName ?: "我"
            } else if (participantModeForScope(task.participantScope) == PelvaniaContractParticipantMode.DUAL) {
                counterpartyDisplayName ?: "TA"
            } else {
                "成员"
            },
            avatarUrl = member.avatarUrl,
            todayState = when (member.status) {
                "completed" -> PelvaniaContractDayState.COMPLETED
                "data_pending" -> PelvaniaContractDayState.DATA_PENDING
                else -> PelvaniaContractDayState.PENDING
            }
        )
    },
    completedUnits = task.completed,
    totalUnits = task.required,
    backgroundImageUrl = task.artworkUrl,
    sourceTaskId = task.templateId,
    createdAtLabel = task.createdAt,
    isCreatedByCurrentUser = task.initiatorAccountId == currentAccountId,
    difficulty = task.difficulty,
    executionStartsAt = task.executionStartsAt,
    deadlineAt = task.deadlineAt,
    occupiesSlot = task.occupiesSlot,
    rewardClaimId = task.rewardClaimId,
    actorAction = rewardActionForTask(task),
    relationshipId = task.relationshipId,
    actorRole = task.actorRole,
    displayKind = task.displayKind
)

/**
 * Derives the actor's reward action from task state. In goal_satisfied, solo tasks and duo
 * initiators get draw, while a duo invitee gets wait_for_initiator. reward_preparing gives none,
 * and every other status gives null.
 */
private fun rewardActionForTask(task: ContractTaskProjection): String? {
    return when (task.status) {
        "goal_satisfied" -> if (task.participantScope == "duo" && task.actorRole != "initiator") {
            "wait_for_initiator"
        } else {
            "draw"
        }
        "reward_preparing" -> "none"
        else -> null
    }
}

/**
 * Only solo and duo are mapped. Any other scope throws IllegalStateException here, even though the
 * task parser lets it through.
 */
private fun participantModeForScope(value: String): PelvaniaContractParticipantMode = when (value) {
    "solo" -> PelvaniaContractParticipantMode.SINGLE
    "duo" -> PelvaniaContractParticipantMode.DUAL
    else -> error("Unsupported Pelvania Contract participant scope: $value")
}

/**
 * One-to-one mapping of the eleven wire statuses. parseTaskStatus already limits values to this
 * set.
 */
private fun taskStatusToUiStatus(value: String): PelvaniaContractTaskStatus = when (value) {
    "active" -> PelvaniaContractTaskStatus.ACTIVE
    "evaluation_data_pending" -> PelvaniaContractTaskStatus.EVALUATION_DATA_PENDING
    "goal_satisfied" -> PelvaniaContractTaskStatus.GOAL_SATISFIED
    "reward_preparing" -> PelvaniaContractTaskStatus.REWARD_PREPARING
    "completed" -> PelvaniaContractTaskStatus.COMPLETED
    "failed" -> PelvaniaContractTaskStatus.FAILED
    "abandoned" -> PelvaniaContractTaskStatus.ABANDONED
    "terminated" -> PelvaniaContractTaskStatus.TERMINATED
    "relationship_ended" -> PelvaniaContractTaskStatus.RELATIONSHIP_ENDED
    "system_terminated" -> PelvaniaContractTaskStatus.SYSTEM_TERMINATED
    "scheduled" -> PelvaniaContractTaskStatus.SCHEDULED
    else -> error("Unsupported Pelvania Contract task status: $value")
}

/**
 * Trims the value and accepts only one_off or periodic. The trimmed value is returned.
 */
private fun parseTaskKind(value: String): String {
    val normalized = value.trim()
    require(normalized == "one_off" || normalized == "periodic")
    return normalized
}

/**
 * Trims the value and accepts only the eleven wire statuses that taskStatusToUiStatus maps.
 */
private fun parseTaskStatus(value: String): String {
    val normalized = value.trim()
    require(
        normalized in setOf(
            "scheduled", "active", "evaluation_data_pending", "goal_satisfied",
            "reward_preparing", "completed", "failed", "abandoned", "terminated",
            "relationship_ended", "system_terminated"
        )
    )
    return normalized
}

/**
 * Trims the value and accepts the four progress display kinds. The value stays a string in the
 * model.
 */
private fun parseDisplayKind(value: String): String {
    val normalized = value.trim()
    require(normalized in setOf("none", "ring", "fraction", "reward_action"))
    return normalized
}

/**
 * Trims the value and accepts the five member statuses. Only completed and data_pending keep their
 * own UI state later.
 */
private fun parseMemberStatus(value: String): String {
    val normalized = value.trim()
    require(
        normalized in setOf(
            "not_started", "not_completed", "completed", "data_pending", "not_applicable"
        )
    )
    return normalized
}

/**
 * The wire name "common" maps to ORDINARY. The value is trimmed first, so " rare" parses, but the
 * error message shows the untrimmed text.
 */
private fun String.parseCardRarity(): PelvaniaContractRarity = when (trim()) {
    "common" -> PelvaniaContractRarity.ORDINARY
    "rare" -> PelvaniaContractRarity.RARE
    "memorable" -> PelvaniaContractRarity.MEMORABLE
    "collectible" -> PelvaniaContractRarity.COLLECTIBLE
    else -> error("Unsupported Pelvania Contract card rarity: $this")
}

/**
 * Inverse of parseCardRarity, used for outgoing filters and for comparing parsed rarities as
 * strings.
 */
internal fun PelvaniaContractRarity.rarityWire(): String = when (this) {
    PelvaniaContractRarity.ORDINARY -> "common"
    PelvaniaContractRarity.RARE -> "rare"
    PelvaniaContractRarity.MEMORABLE -> "memorable"
    PelvaniaContractRarity.COLLECTIBLE -> "collectible"
}

/**
 * periodic maps to CHECK_IN. Other values throw, though parseTaskKind has already limited them.
 */
private fun taskKindToPlanKind(value: String): PelvaniaContractPlanKind = when (value) {
    "one_off" -> PelvaniaContractPlanKind.ONE_OFF
    "periodic" -> PelvaniaContractPlanKind.CHECK_IN
    else -> error("Unsupported Pelvania Contract task kind: $value")
}

/**
 * Parses a task. The member count must be 1 for solo and 2 for any other scope. actorRole must be
 * solo_owner for solo, otherwise initiator or invitee. relationshipId must be non-null exactly for
 * duo. completed must be at least 0 and required at least 1. A null expectedParticipantScope skips
 * the scope match.
 */
private fun SimpleJsonObject.parseContractTaskProjection(
    expectedParticipantScope: String? = null
): ContractTaskProjection {
    requireContractTaskKeys(this)
    val progress = requireContractObject("progress").also { nested ->
        nested.requireContractKeys(
            "pelvania_contract.task.progress",
            setOf("completed", "required", "displayKind")
        )
    }
    val participantScope = requiredString("participantScope")
    require(expectedParticipantScope == null || participantScope == expectedParticipantScope)
    val memberStatuses = requiredObjects("memberStatuses")
    require(
        if (participantScope == "solo") memberStatuses.size == 1 else memberStatuses.size == 2
    )
    val members = memberStatuses.map { member ->
        member.requireContractKeys(
            "pelvania_contract.task.memberStatus",
            setOf("accountId", "avatarUrl", "status")
        )
        ContractMemberProjection(
            accountId = member.requiredContractId("accountId"),
            avatarUrl = member.requiredContractUrl("avatarUrl"),
            status = parseMemberStatus(member.requiredString("status"))
        )
    }
    val actorRole = requiredString("actorRole")
    require(
        if (participantScope == "solo") actorRole == "solo_owner" else {
            actorRole == "initiator" || actorRole == "invitee"
        }
    )
    val relationshipId = requiredNullableContractId("relationshipId")
    require(
        if (participantScope == "duo") relationshipId != null else relationshipId == null
    )
    val initiatorAccountId = requiredContractId("initiatorAccountId")
    // A duo task's initiator must be one of its members.
    require(
        participantScope != "duo" ||
            members.any { it.accountId == initiatorAccountId }
    )
    return ContractTaskProjection(
        taskId = requiredContractId("taskId"),
        templateId = requiredContractId("templateId"),
        challengeTemplateId = requiredContractId("challengeTemplateId"),
        familyId = requiredContractId("familyId"),
        participantScope = participantScope,
        taskKind = parseTaskKind(requiredString("taskKind")),
        difficulty = getInt("difficulty").also { require(it in 1..4) },
        title = requiredContractTitle("title"),
        artworkUrl = requiredContractUrl("artworkUrl"),
        status = parseTaskStatus(requiredString("status")),
        actorRole = actorRole,
        initiatorAccountId = initiatorAccountId,
        relationshipId = relationshipId,
        createdAt = requiredContractInstant("createdAt"),
        activatedAt = requiredNullableContractInstant("activatedAt"),
        executionStartsAt = requiredNullableContractInstant("executionStartsAt"),
        deadlineAt = requiredNullableContractInstant("deadlineAt"),
        occupiesSlot = requiredBoolean("occupiesSlot"),
        completed = progress.getInt("completed").also { require(it >= 0) },
        required = progress.getInt("required").also { require(it >= 1) },
        displayKind = parseDisplayKind(progress.requiredString("displayKind")),
        members = members,
        rewardClaimId = requiredNullableContractId("rewardClaimId")
    )
}

/**
 * Lists every key a task object may contain. Presence is enforced separately by the individual
 * getters.
 */
private fun requireContractTaskKeys(json: SimpleJsonObject) {
    json.requireContractKeys(
        label = "pelvania_contract.task",
        allowed = setOf(
            "taskId",
            "templateId",
            "challengeTemplateId",
            "familyId",
            "participantScope",
            "taskKind",
            "difficulty",
            "title",
            "artworkUrl",
            "status",
            "actorRole",
            "initiatorAccountId",
            "relationshipId",
            "createdAt",
            "activatedAt",
            "executionStartsAt",
            "deadlineAt",
            "occupiesSlot",
            "progress",
            "memberStatuses",
            "rewardClaimId"
        )
    )
}

/**
 * The key must hold an array, and each element must be an object. An empty array gives an empty
 * list.
 */
private fun SimpleJsonObject.requiredObjects(key: String): List<SimpleJsonObject> {
    val array = requireNotNull(array(key)) { "$key must be an array" }
    return (0 until array.length()).map { index ->
        requireNotNull(array.obj(index)) { "$key[$index] must be an object" }
    }
}

/**
 * Throws IllegalArgumentException when the key is missing or does not hold an object.
 */
internal fun SimpleJsonObject.requireContractObject(key: String): SimpleJsonObject {
    return requireNotNull(obj(key)) { "$key must be an object" }
}

/**
 * Rejects only extra keys, naming them in the message. Missing keys are left for the getters to
 * catch.
 */
internal fun SimpleJsonObject.requireContractKeys(label: String, allowed: Set<String>) {
    val extra = keys() - allowed
    require(extra.isEmpty()) { "$label contains unsupported fields: ${extra.joinToString()}" }
}

/**
 * Reads a required string and passes it through requireContractId, so the returned id is trimmed.
 */
internal fun SimpleJsonObject.requiredContractId(key: String): String = requireContractId(requiredString(key), key)

/**
 * Absent and null differ: the key must exist, and a JSON null gives a Kotlin null. A present value
 * must be a valid id.
 */
private fun SimpleJsonObject.requiredNullableContractId(key: String): String? {
    require(has(key)) { "$key is required" }
    return requiredNullableString(key)?.let { requireContractId(it, key) }
}

/**
 * The key must exist. JSON null gives null, and any other non-object value throws.
 */
private fun SimpleJsonObject.requiredNullableObject(key: String): SimpleJsonObject? {
    require(has(key)) { "$key is required" }
    if (isNull(key)) return null
    return requireNotNull(obj(key)) { "$key must be an object or null" }
}

/**
 * At most 80 UTF-16 characters. An empty string is accepted.
 */
private fun SimpleJsonObject.requiredContractTitle(key: String): String {
    val value = requiredString(key)
    require(value.length <= 80)
    return value
}

/**
 * At most 5000 UTF-16 characters, used for long text such as the card story.
 */
private fun SimpleJsonObject.requiredContractText(key: String): String {
    val value = requiredString(key)
    require(value.length <= 5000)
    return value
}

/**
 * Returns the string unchanged once it parses as a URI with a scheme.
 */
private fun SimpleJsonObject.requiredContractUrl(key: String): String {
    val value = requiredString(key)
    requireValidContractUri(value, key)
    return value
}

/**
 * Returns the original string, not a parsed Instant, after checking that it parses.
 */
internal fun SimpleJsonObject.requiredContractInstant(key: String): String {
    val value = requiredString(key)
    requireValidContractInstant(value, key)
    return value
}

/**
 * The key must exist. Null passes, and any other value must be a valid instant.
 */
private fun SimpleJsonObject.requiredNullableContractInstant(key: String): String? {
    require(has(key)) { "$key is required" }
    return requiredNullableString(key)?.also { requireValidContractInstant(it, key) }
}

/**
 * Uses Instant.parse. A date-time written without a zone designator fails.
 */
private fun requireValidContractInstant(value: String, key: String) {
    val valid = runCatching { Instant.parse(value) }.isSuccess
    require(valid) { "$key must be an ISO-8601 instant" }
}

private fun requireValidContractUri(value: String, key: String) {
    val valid = runCatching {
        val uri = URI(value)
        val scheme = uri.scheme
        !scheme.isNullOrBlank()
    }.getOrDefault(false)
    require(valid) { "$key must be a URI" }
}

/**
 * Trims the value and then requires 1 to 128 characters, starting with a letter or digit, with
 * later characters from letters, digits, dot, underscore, colon and hyphen. For example, " task-01
 * " returns "task-01", while "_x", "a/b" and an all-space string throw.
 */
internal fun requireContractId(value: String, label: String): String {
    val normalized = value.trim()
    require(normalized.length in 1..128 && normalized.matches(Regex("^[A-Za-z0-9][A-Za-z0-9._:-]*$"))) {
        "$label must be a canonical identifier"
    }
    return normalized
}

/** Builds the Idempotency-Key header from a validated identifier. */
internal fun idempotencyHeaders(value: String): Map<String, String> =
    mapOf("Idempotency-Key" to requireContractId(value, "idempotencyKey"))

/**
 * URLEncoder uses form encoding, so spaces become "+", which is then rewritten to "%20". A literal
 * "+" in the input was already encoded as "%2B" and stays untouched. For example, "task:1" becomes
 * "task%3A1".
 */
internal fun encodePathSegment(value: String): String = URLEncoder.encode(
    value,
    StandardCharsets.UTF_8.name()
).replace("+", "%20")

/**
 * Form encoding is left as is here. Commas become "%2C", so "common,rare" is sent as
 * "common%2Crare".
 */
internal fun encodeQueryParam(value: String): String =
    URLEncoder.encode(value, StandardCharsets.UTF_8.name())

/**
 * Always throws UnsupportedOperationException naming the operation. The Nothing return type lets
 * it stand wherever any value is expected.
 */
internal fun unsupportedContract(operation: String): Nothing {
    throw UnsupportedOperationException("PelvaniaContractRepository missing dependency for $operation")
}
