package com.pelvania.mobile.plan

import android.content.Context

import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.InstallationIdStore
import com.pelvania.mobile.auth.PelvaniaPlatformHttpClient
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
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
import java.util.Locale
import java.util.UUID

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.withContext

/**
 * Wraps the contract endpoints behind injectable session and transport functions. With the
 * defaults, every call fails: no session is read, and refresh and requests throw
 * UnsupportedOperationException. Duo calls also need relationshipMirrorReader; when it is null
 * they stop before any request is sent.
 */
class PelvaniaContractRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = {},
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot = {
        throw UnsupportedOperationException()
    },
    private val requestIdFactory: () -> String = { UUID.randomUUID().toString() },
    private val requestCall: suspend (
        NativeAuthSessionSnapshot,
        PelvaniaContractAuthorizedRequest,
    ) -> String = { _, _ -> throw UnsupportedOperationException() },
    private val relationshipMirrorReader: (() -> AppMirrorSnapshot)? = null,
) : PelvaniaContractDataSource {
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
            val soloTemplates = parseContractTemplates(
                request(session, "GET", "/pelvania-contract/templates?participantScope=solo"),
                participantScope = "solo",
            )
            // Duo templates are fetched only for a bound relationship; otherwise the template list
            // holds only solo templates.
            val duoTemplates = if (relationshipBound) {
                parseContractTemplates(
                    request(session, "GET", "/pelvania-contract/duo/templates"),
                    participantScope = "duo",
                )
            } else {
                emptyList()
            }
            val cardPack = parseContractCardPack(
                request(session, "GET", "/pelvania-contract/card-pack"),
            )
            toSnapshot(
                projection = projection,
                templates = soloTemplates + duoTemplates,
                cardPack = cardPack,
                currentAccountId = currentAccountId,
                currentDisplayName = currentDisplayName,
                counterpartyDisplayName = counterpartyDisplayName,
            )
        }

    override suspend fun requestDrawDecision(taskId: String): PelvaniaContractDrawDecision {
        val requiredTaskId = requireContractId(taskId, "taskId")
        return withCurrentSession { session ->
            val task = parseContractTask(
                body = request(
                    session = session,
                    method = "GET",
                    path = "/pelvania-contract/tasks/${encodePathSegment(requiredTaskId)}",
                ),
                accountId = session.accountId,
                null,
                "solo",
            )
            // A task without a reward claim fails here, before the reward endpoint is called.
            val rewardClaimId = task.rewardClaimId
                ?: error("该契约尚未生成奖励领取权。")
            val reward = parseContractReward(
                SimpleJsonObject.parse(
                    request(
                        session = session,
                        method = "GET",
                        path = "/pelvania-contract/rewards/${encodePathSegment(rewardClaimId)}",
                    ),
                ),
            )
            PelvaniaContractDrawDecision(
                rewardClaimId = reward.rewardClaimId,
                cardDesignId = reward.cardDesignId.takeIf {
                    // The card design is withheld unless the reward status is exactly "awarded";
                    // every other status yields a null cardDesignId.
                    reward.status == "awarded"
                },
                actorAction = reward.actorAction,
                status = reward.status,
                participantMode = PelvaniaContractParticipantMode.SINGLE,
            )
        }
    }

    override suspend fun requestDuoDrawDecision(taskId: String): PelvaniaContractDrawDecision {
        val requiredTaskId = requireContractId(taskId, "taskId")
        return withDuoRelationshipScope { session ->
            val task = parseContractTask(
                body = request(
                    session = session,
                    method = "GET",
                    path = "/pelvania-contract/duo/tasks/${encodePathSegment(requiredTaskId)}",
                ),
                accountId = session.accountId,
                null,
                "duo",
            )
            val rewardClaimId = task.rewardClaimId ?: error("该契约尚未生成奖励领取权。")
            val reward = parseContractReward(
                SimpleJsonObject.parse(
                    request(
                        session = session,
                        method = "GET",
                        path = "/pelvania-contract/duo/rewards/${encodePathSegment(rewardClaimId)}",
                    )
                )
            )
            PelvaniaContractDrawDecision(
                rewardClaimId = reward.rewardClaimId,
                cardDesignId = reward.cardDesignId.takeIf { reward.status == "awarded" },
                actorAction = reward.actorAction,
                status = reward.status,
                participantMode = PelvaniaContractParticipantMode.DUAL,
            )
        }
    }

    override suspend fun drawReward(
        rewardClaimId: String,
        cardBackSlot: Int,
    ): PelvaniaContractDrawResult {
        val requiredRewardClaimId = requireContractId(rewardClaimId, "rewardClaimId")
        // The slot range is checked before any session read or request, so a value such as 0 or 7
        // never reaches the server.
        require(cardBackSlot in 1..6) { "cardBackSlot must be between 1 and 6." }
        // The idempotency key is made once, outside the session block. Any re-run of that block by
        // the session helper therefore sends the same key.
        val idempotencyKey = requireContractId(requestIdFactory(), "idempotencyKey")
        return withCurrentSession { session ->
            val path =
                "/pelvania-contract/rewards/" +
                    "${encodePathSegment(requiredRewardClaimId)}/draws"
            val body = simpleJsonObject("cardBackSlot" to cardBackSlot.toString())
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
                body = request(
                    session = session,
                    method = "POST",
                    path = path,
                    body = body,
                    headers = idempotencyHeaders(idempotencyKey),
                ),
                participantModeOverride = PelvaniaContractParticipantMode.DUAL,
            )
        }
    }

    override suspend fun createTask(
        template: PelvaniaContractTaskTemplate,
        relationshipBound: Boolean,
    ): PelvaniaContractCommandResult {
        val templateId = requireContractId(template.id, "templateId")
        val idempotencyKey = requireContractId(requestIdFactory(), "idempotencyKey")
        // The idempotency key is generated before the mode is checked. A DUAL request without a
        // relationship still consumes one key and then throws.
        return when (template.participantMode) {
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
                    // A solo claim that comes back with an invitation is rejected rather than
                    // silently dropped.
                    require(response.invitation == null) {
                        "solo claim response cannot contain an invitation."
                    }
                    PelvaniaContractCommandResult(
                        task = response.task?.let {
                            // A response without a task gives a result whose task is null.
                            contractTaskProjectionToModel(it, session.accountId, null, null)
                        },
                    )
                }

            PelvaniaContractParticipantMode.DUAL -> {
                // This check runs before the duo scope is entered, so an unbound relationship
                // never reads the mirror or the session.
                require(relationshipBound) { "双人契约需要先绑定关系。" }
                withDuoRelationshipScope { session ->
                    val body = simpleJsonObject("templateId" to simpleJsonString(templateId))
                    val response = parseDuoInvitationResponse(
                        body = request(
                            session = session,
                            method = "POST",
                            path = "/pelvania-contract/duo/invitations",
                            body = body,
                            headers = idempotencyHeaders(idempotencyKey),
                        ),
                        accountId = session.accountId,
                    )
                    PelvaniaContractCommandResult(
                        task = response.task,
                        invitation = response.invitation,
                    )
                }
            }
        }
    }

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

    override suspend fun decideDuoInvitation(
        invitationId: String,
        decision: String,
    ): PelvaniaContractDuoInvitationResponse {
        val requiredInvitationId = requireContractId(invitationId, "invitationId")
        // The decision is trimmed and lower-cased before the check, so " Accept " is sent as
        // "accept". Any value other than accept or reject throws before a request is made.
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
                body = responseBody,
                accountId = session.accountId,
            )
        }
    }

    override suspend fun getDuoTask(taskId: String): PelvaniaContractTask {
        val requiredTaskId = requireContractId(taskId, "taskId")
        return withDuoRelationshipScope { session ->
            val body = request(
                session = session,
                method = "GET",
                path = "/pelvania-contract/duo/tasks/${encodePathSegment(requiredTaskId)}",
            )
            parseContractTask(body, session.accountId, null, "duo")
        }
    }

    override suspend fun getDuoReward(rewardClaimId: String): PelvaniaContractRewardProjection {
        val requiredRewardClaimId = requireContractId(rewardClaimId, "rewardClaimId")
        return withDuoRelationshipScope { session ->
            parseContractReward(
                SimpleJsonObject.parse(
                    request(
                        session = session,
                        method = "GET",
                        path = "/pelvania-contract/duo/rewards/${encodePathSegment(requiredRewardClaimId)}",
                    )
                )
            )
        }
    }

    override suspend fun requestDuoTermination(taskId: String): PelvaniaContractDuoTerminationResponse {
        val requiredTaskId = requireContractId(taskId, "taskId")
        val idempotencyKey = requireContractId(requestIdFactory(), "idempotencyKey")
        return withDuoRelationshipScope { session ->
            val body = simpleJsonObject()
            parseDuoTerminationResponse(
                body = request(
                    session = session,
                    method = "POST",
                    path = "/pelvania-contract/duo/tasks/${encodePathSegment(requiredTaskId)}/termination-requests",
                    body = body,
                    headers = idempotencyHeaders(idempotencyKey),
                ),
                accountId = session.accountId,
            )
        }
    }

    override suspend fun getDuoTermination(terminationRequestId: String): PelvaniaContractDuoTerminationResponse {
        val requiredRequestId = requireContractId(terminationRequestId, "terminationRequestId")
        return withDuoRelationshipScope { session ->
            parseDuoTerminationResponse(
                body = request(
                    session = session,
                    method = "GET",
                    path = "/pelvania-contract/duo/termination-requests/${encodePathSegment(requiredRequestId)}",
                ),
                accountId = session.accountId,
            )
        }
    }

    override suspend fun decideDuoTermination(
        terminationRequestId: String,
        decision: String,
    ): PelvaniaContractDuoTerminationResponse {
        val requiredRequestId = requireContractId(terminationRequestId, "terminationRequestId")
        // Same rule as invitation decisions, but the allowed values here are confirm and cancel.
        val decisionWire = decision.trim().lowercase(Locale.ROOT).also {
            require(it == "confirm" || it == "cancel")
        }
        val idempotencyKey = requireContractId(requestIdFactory(), "idempotencyKey")
        return withDuoRelationshipScope { session ->
            val body = simpleJsonObject("decision" to simpleJsonString(decisionWire))
            parseDuoTerminationResponse(
                body = request(
                    session = session,
                    method = "POST",
                    path = "/pelvania-contract/duo/termination-requests/${encodePathSegment(requiredRequestId)}/decisions",
                    body = body,
                    headers = idempotencyHeaders(idempotencyKey),
                ),
                accountId = session.accountId,
            )
        }
    }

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
            // The abandon response must carry both task and warning. warning may be null, but the
            // key itself must be present.
            response.requireContractKeys("pelvania_contract.task_abandon", setOf("task", "warning"))
            PelvaniaContractTaskAbandonment(
                task = parseContractTask(
                    body = response.requireContractObject("task").toJsonString(),
                    accountId = session.accountId,
                    null,
                    "solo",
                ),
                warning = response.requiredNullableString("warning"),
            )
        }
    }

    suspend fun getReward(rewardClaimId: String): PelvaniaContractRewardProjection {
        val requiredRewardClaimId = requireContractId(rewardClaimId, "rewardClaimId")
        return withCurrentSession { session ->
            parseContractReward(
                SimpleJsonObject.parse(
                    request(
                        session = session,
                        method = "GET",
                        path = "/pelvania-contract/rewards/${encodePathSegment(requiredRewardClaimId)}",
                    ),
                ),
            )
        }
    }

    @Throws(UnsupportedEncodingException::class)
    suspend fun listCardPack(
        rarities: Set<PelvaniaContractRarity> = emptySet(),
        themeIds: Set<String> = emptySet(),
    ): PelvaniaContractCardPack {
        // Both value lists are sorted before joining, so the query does not depend on set
        // iteration order. For example, themeIds {"b", "a"} are joined as "a,b" before encoding.
        // If both sets are empty, the path has no "?".
        val query =
            buildList {
                if (rarities.isNotEmpty()) {
                    add(
                        "rarities=" +
                            encodeQueryParam(
                                rarities.map(::rarityWire).sorted().joinToString(","),
                            ),
                    )
                }
                if (themeIds.isNotEmpty()) {
                    add(
                        "themeIds=" +
                            encodeQueryParam(
                                themeIds
                                    .map {
                                        // Each theme id is validated before any session is read;
                                        // one bad id fails the whole call.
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
        val path = "/pelvania-contract/card-pack" + if (query.isEmpty()) "" else "?$query"
        return withCurrentSession { session ->
            parseContractCardPack(
                request(session = session, method = "GET", path = path),
            )
        }
    }

    override suspend fun getCard(cardDesignId: String): PelvaniaContractCardDetail {
        val requiredCardDesignId = requireContractId(cardDesignId, "cardDesignId")
        return withCurrentSession { session ->
            parseContractCardDetail(
                body = request(
                    session = session,
                    method = "GET",
                    path = "/pelvania-contract/cards/${encodePathSegment(requiredCardDesignId)}",
                ),
            )
        }
    }

    suspend fun registerEarlyAction(actionKind: String): PelvaniaContractEarlyActionReceipt {
        val normalizedActionKind = actionKind.trim()
        // Only the foreground-open action is accepted, compared after trimming, so "
        // app_foreground_open " passes.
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
            response.requireContractKeys(
                "pelvania_contract.early_action",
                setOf("actionId", "actionKind", "acceptedAt"),
            )
            val responseActionKind = response.requiredString("actionKind")
            // The server must echo back the action kind that was sent; a different kind is treated
            // as a broken response.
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
            // The batch id is sent both in the path and in the body.
            parseContractResultBatch(
                SimpleJsonObject.parse(
                    request(
                        session = session,
                        method = "POST",
                        path = "/pelvania-contract/result-batches/" +
                            "${encodePathSegment(requiredResultBatchId)}/acknowledge",
                        body = body,
                        headers = idempotencyHeaders(idempotencyKey),
                    ),
                ),
            )
        }
    }

    // Authority headers come first in the sum, so a per-call header with the same name replaces
    // the authority value.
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

    private suspend fun <T> withCurrentSession(operation: suspend (NativeAuthSessionSnapshot) -> T): T =
        withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            unauthenticatedMessage = "请先登录后再查看聆伴契约。",
            operation = operation,
        )

    private suspend fun <T> withContractSession(
        relationshipBound: Boolean,
        operation: suspend (NativeAuthSessionSnapshot) -> T,
    ): T = if (relationshipBound) withDuoRelationshipScope(operation) else withCurrentSession(operation)

    // Duo calls capture the relationship scope from the mirror before the session is touched. The
    // scope's authority headers go into the coroutine context, where request() picks them up. The
    // scope is checked again both before and after the operation. If the account or relationship
    // changes while a request is in flight, the call throws instead of returning a result from the
    // wrong scope.
    private suspend fun <T> withDuoRelationshipScope(operation: suspend (NativeAuthSessionSnapshot) -> T): T {
        val reader = relationshipMirrorReader
            ?: error("当前关系权限不可用，双人契约请求已安全停止。")
        val expectedScope = captureContractRelationshipScope(reader())
        // The context element has to wrap withCurrentSession so that requests made inside the
        // session helper still see the authority headers.
        return withContext(PelvaniaContractScopeContext(expectedScope.authorityHeaders)) {
            withCurrentSession { session ->
                // The account and relationship scope must stay unchanged around the operation.
                requireContractRelationshipScope(session, expectedScope, reader)
                val result = operation(session)
                // The second check runs after the server has answered. A POST may already have
                // taken effect, but its result is never handed back under a changed scope.
                requireContractRelationshipScope(session, expectedScope, reader)
                result
            }
        }
    }

    // Both the mirror account and the session account are trimmed before comparison, so
    // surrounding whitespace never counts as an account switch.
    private fun captureContractRelationshipScope(
        mirror: AppMirrorSnapshot,
    ): CapturedPelvaniaContractRelationshipScope {
        val headers = mirror.requireRelationshipAuthorityHeaders()
        val accountId = mirror.accountId.trim()
        require(accountId.isNotEmpty()) { "当前账号不可用，双人契约请求已安全停止。" }
        return CapturedPelvaniaContractRelationshipScope(
            accountId = accountId,
            spaceId = headers.getValue("x-pelvania-relationship-space-id"),
            lifecycleEpochId = headers.getValue("x-pelvania-relationship-lifecycle-epoch"),
            capabilitySnapshotId = headers["x-pelvania-relationship-capability-snapshot-id"],
            authorityHeaders = headers,
        )
    }

    // Three conditions must all hold, or the call throws IllegalArgumentException. The session
    // passed in belongs to the captured account. The session currently stored belongs to that
    // account too, which catches a switch saved after this session was read. The mirror's scope
    // identity still equals the captured one.
    internal fun requireContractRelationshipScope(
        session: NativeAuthSessionSnapshot,
        expectedScope: CapturedPelvaniaContractRelationshipScope,
        mirrorReader: () -> AppMirrorSnapshot,
    ) {
        require(session.accountId.trim() == expectedScope.accountId) {
            "当前账号已切换，双人契约请求已安全停止。"
        }
        val reuseCurrentSession = currentSessionReader()
        // A null stored session fails here as well, because null never equals the captured
        // non-empty account id.
        require(reuseCurrentSession?.accountId?.trim() == expectedScope.accountId) {
            "当前账号已切换，双人契约请求已安全停止。"
        }
        val currentScope = captureContractRelationshipScope(mirrorReader())
        require(currentScope.identity == expectedScope.identity) {
            "当前关系空间或生命周期已切换，双人契约请求已安全停止。"
        }
    }

    companion object {
        private const val CONTRACT_EARLY_ACTION_APP_FOREGROUND_OPEN =
            "app_foreground_open"

        fun fromContext(context: Context): PelvaniaContractRepository {
            // Only the application context is kept, so an Activity passed in is not retained by
            // the stores built from it.
            val appContext = context.applicationContext
            val runtimeConfigProvider = RuntimeConfigProvider()
            val endpointIdStore = EndpointIdStore.fromContext(appContext)
            val installationIdStore = InstallationIdStore.fromContext(appContext)
            val secureSessionStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(appContext))
            val mirrorStore = AppMirrorStore.fromContext(appContext)
            // The bundled CA is optional. A missing asset gives null, and both HTTP clients
            // receive the same value.
            val bundledCa = loadBundledDebugCaPem(appContext)
            val authHttpClient = PelvaniaPlatformHttpClient(
                resolveRuntimeConfig = runtimeConfigProvider::requireConfig,
                caPem = bundledCa,
            )
            val tokenStore = SecurePlatformTokenStore.fromContext(appContext)
            val authClient = PlatformPelvaniaAuthClient(
                runtimeConfigSupplier = runtimeConfigProvider::requireConfig,
                endpointIdSupplier = endpointIdStore::getOrCreate,
                installationIdSupplier = installationIdStore::getOrCreate,
                httpClient = authHttpClient,
                sessionReader = secureSessionStore::read,
                sessionSaver = secureSessionStore::save,
                requestIdFactory = { UUID.randomUUID().toString() },
                tokenStore = tokenStore,
            )
            val httpClient = NativeAuthApiClient(
                resolveRuntimeConfig = runtimeConfigProvider::requireConfig,
                previousCredentialIdStore = runtimeConfigProvider::requireConfig,
                endpointIdSupplier = endpointIdStore::getOrCreate,
                caPem = bundledCa,
            )
            // Only GET and POST are routed. Any other method throws IllegalArgumentException, and
            // a POST without a body throws IllegalStateException.
            return PelvaniaContractRepository(
                currentSessionReader = secureSessionStore::read,
                sessionSaver = secureSessionStore::save,
                refreshSessionCall = authClient::refreshSession,
                requestCall = { session, request ->
                    when (request.method) {
                        "GET" ->
                            httpClient.get(
                                path = request.path,
                                sessionToken = session.sessionToken,
                                headers = request.headers,
                            )

                        "POST" ->
                            httpClient.post(
                                path = request.path,
                                sessionToken = session.sessionToken,
                                jsonBody = request.body ?: error("POST Pelvania Contract request is missing a JSON body."),
                                headers = request.headers,
                            )

                        else -> throw IllegalArgumentException("Unsupported Pelvania Contract HTTP method: ${request.method}")
                    }
                },
                relationshipMirrorReader = mirrorStore::read,
            )
        }

        private fun loadBundledDebugCaPem(context: Context): ByteArray? =
            try {
                context.assets.open("pelvania_caddy_root_ca.pem").use { it.readBytes() }
            } catch (_: FileNotFoundException) {
                null
            }
    }
}
