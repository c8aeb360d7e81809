/*
 * Loads and changes a signed-in user's private saved content, such as notes, through an
 * authenticated JSON API, with each network step supplied as a suspend function. Every public
 * method validates ids and idempotency keys before touching the session, then runs its call inside
 * withCurrentSession, which hands the operation a session snapshot. Raw JSON responses are parsed
 * and checked against the requested kind, id and the session's account. fromContext wires the
 * steps to NativeAuthApiClient for data calls and PlatformPelvaniaAuthClient for session refresh,
 * both backed by one session store.
 */
package com.pelvania.mobile.savedcontent

import android.content.Context
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.InstallationIdStore
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.PelvaniaPlatformHttpClient
import com.pelvania.mobile.auth.PlatformPelvaniaAuthClient
import com.pelvania.mobile.auth.SecurePlatformTokenStore
import com.pelvania.mobile.auth.withSessionRefreshRetry
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import java.io.FileNotFoundException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.CancellationException

/** 后端返回 404 时视为深链接不存在。 */
internal fun isMissingDeepLinkError(error: Throwable): Boolean {
    // Any other status or exception type returns false, so loadResult lets that failure propagate.
    return error is NativeAuthApiException && error.statusCode == 404
}

/** 幂等键去除首尾空白后不能为空，且不能超过长度上限。 */
internal fun idempotencyHeaders(idempotencyKey: String): Map<String, String> {
    // Trimming happens before both checks, so "  k1  " is sent as "k1", and an all-whitespace key
    // fails with IllegalArgumentException from require.
    val key = idempotencyKey.trim()
    require(key.isNotEmpty()) { "Idempotency-Key is required." }
    // The limit counts characters of the trimmed key: 255 passes, 256 throws.
    require(key.length <= PRIVATE_SAVED_CONTENT_MAX_IDEMPOTENCY_KEY_LENGTH) {
        "Idempotency-Key cannot exceed $PRIVATE_SAVED_CONTENT_MAX_IDEMPOTENCY_KEY_LENGTH characters."
    }
    return mapOf("Idempotency-Key" to key)
}

/**
 * Chat note notice consume 路由按 noticeId 变化，必须先编码后放进路径。
 * 空格编码为 %20，避免在路径中变成表单式 + 号。
 */
internal fun chatNoteNoticeConsumePath(noticeId: String): String {
    // URLEncoder turns "a/b c" into "a%2Fb+c", and the replace makes it "a%2Fb%20c", so the id
    // stays a single path segment.
    val encoded = normalizeRequiredId(noticeId, "noticeId")
        .encodePrivateSavedContentPathSegment()
    return "/chat-note-notices/$encoded/consume"
}

private fun String.encodePrivateSavedContentPathSegment(): String {
    // A literal plus in the input is already encoded as %2B here, so only space-derived plus signs
    // remain for the replace.
    return URLEncoder.encode(this, StandardCharsets.UTF_8.name())
        .replace("+", "%20")
}

private const val PRIVATE_SAVED_CONTENT_MAX_PAGES = 100
private const val PRIVATE_SAVED_CONTENT_MAX_ITEMS = 10_000
private const val PRIVATE_SAVED_CONTENT_MAX_IDEMPOTENCY_KEY_LENGTH = 255

/** 未配置的操作统一抛出 UnsupportedOperationException。 */
internal fun unsupported(operation: String): Nothing {
    // The Nothing return type lets a call stand where any type of value is expected.
    throw UnsupportedOperationException("PrivateSavedContentRepository.$operation is not configured.")
}

/**
 * Each network step is a constructor lambda returning raw JSON, so any step can be substituted;
 * outside the module, instances come from fromContext. Defaults chain: listPageCall falls back to
 * listCall and ignores the cursor, deleteMutationCall to deleteCall, and retryMutationCall to
 * retryCall without the headers.
 */
class PrivateSavedContentRepository internal constructor(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = NoOpSnapshotConsumer,
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot = {
        throw UnsupportedOperationException()
    },
    private val listCall: suspend (NativeAuthSessionSnapshot, PrivateSavedContentKind) -> String = ListUnsupported(),
    private val listPageCall: suspend (NativeAuthSessionSnapshot, PrivateSavedContentKind, String?) -> String = { session, kind, cursor ->
        listCall(session, kind)
    },
    private val getCall: suspend (NativeAuthSessionSnapshot, PrivateSavedContentKind, String) -> String = { _, _, _ ->
        throw UnsupportedOperationException()
    },
    private val deleteCall: suspend (NativeAuthSessionSnapshot, PrivateSavedContentKind, String) -> String = { _, _, _ ->
        throw UnsupportedOperationException()
    },
    private val retryCall: suspend (NativeAuthSessionSnapshot, PrivateSavedContentKind, String) -> String = { _, _, _ ->
        throw UnsupportedOperationException()
    },
    private val createCall: suspend (NativeAuthSessionSnapshot, PrivateSavedContentKind, String, Map<String, String>) -> String = { _, _, _, _ ->
        throw UnsupportedOperationException()
    },
    private val deleteMutationCall: suspend (NativeAuthSessionSnapshot, PrivateSavedContentKind, String) -> String = { session, kind, assetId ->
        deleteCall(session, kind, assetId)
    },
    private val retryMutationCall: suspend (NativeAuthSessionSnapshot, PrivateSavedContentKind, String, Map<String, String>) -> String = { session, kind, assetId, _ ->
        retryCall(session, kind, assetId)
    },
    private val getCreationOperationCall: suspend (NativeAuthSessionSnapshot, String) -> String = CreationOperationUnsupported(),
    private val retryCreationOperationCall: suspend (NativeAuthSessionSnapshot, String, Map<String, String>) -> String = RetryCreationOperationUnsupported(),
    private val updateNoteCall: suspend (NativeAuthSessionSnapshot, String, String) -> String = UpdateNoteUnsupported(),
    private val quotaCall: suspend (NativeAuthSessionSnapshot) -> String = QuotaUnsupported(),
    private val claimNoticeCall: suspend (NativeAuthSessionSnapshot) -> String = ClaimNoticeUnsupported(),
    private val consumeNoticeCall: suspend (NativeAuthSessionSnapshot, String) -> String = ConsumeNoticeUnsupported(),
    private val idempotencyKeyProvider: () -> String = RandomIdGenerator,
) {
    // Flattens loadResult into one list; a missing deep link just yields the list.
    suspend fun load(
        kind: PrivateSavedContentKind,
        initialItemId: String? = null,
    ): List<PrivateSavedContentItem> {
        val result = loadResult(kind, initialItemId)
        val target = result.detailItem ?: return result.items
        // Example: list [a, b] with detail c gives [a, b, c]; with detail b it stays [a, b], so no
        // id appears twice.
        return if (result.items.any { it.id == target.id }) result.items else result.items + target
    }

    // Loads every list page first and requires each item to have the requested kind, throwing
    // IllegalStateException otherwise, before fetching the optional deep-linked item.
    suspend fun loadResult(
        kind: PrivateSavedContentKind,
        initialItemId: String? = null,
    ): PrivateSavedContentLoadResult =
        withCurrentSession("暂时无法加载内容，请重新登录后再试。") { session ->
            val items =
                loadAllListItems(session, kind).also { loaded ->
                    check(loaded.all { item -> item.kind == kind }) { "Private saved content list returned mismatched kind." }
                }
            // A null or all-blank initialItemId skips the detail fetch and returns only the list.
            val target = initialItemId?.trim()?.takeIf(String::isNotEmpty)?.let { normalizeRequiredId(it, "assetId") }
                ?: return@withCurrentSession PrivateSavedContentLoadResult(items = items)
            // A deep-linked item that no longer exists is reported as missing instead of failing the whole load.
            val detail =
                try {
                    parseValidatedSavedContentItem(
                        rawJson = getCall(session, kind, target),
                        currentAccountId = session.accountId,
                        expectedKind = kind,
                        expectedId = target,
                    )
                } catch (exception: CancellationException) {
                    // Cancellation is rethrown before the general Exception branch, which would
                    // otherwise catch it and stop coroutine cancellation from propagating.
                    throw exception
                } catch (exception: Exception) {
                    // Any exception other than a 404 still fails the whole load.
                    if (!isMissingDeepLinkError(exception)) throw exception
                    null
                }
            // When an id was requested, exactly one of detailItem and missingItemId is set.
            if (detail != null) {
                PrivateSavedContentLoadResult(items = items, detailItem = detail)
            } else {
                PrivateSavedContentLoadResult(items = items, missingItemId = target)
            }
        }

    suspend fun loadDetail(
        kind: PrivateSavedContentKind,
        assetId: String,
    ): PrivateSavedContentItem {
        // An id that normalizeRequiredId rejects fails before the session is read or any request
        // is made.
        val normalizedAssetId = normalizeRequiredId(assetId, "assetId")
        // NOTES gets one missing-session message and every other kind gets the other.
        return withCurrentSession(if (kind == PrivateSavedContentKind.NOTES) "暂时无法加载小记详情，请重新登录后再试。" else "暂时无法加载收藏详情，请重新登录后再试。") { session ->
            parseValidatedSavedContentItem(
                rawJson = getCall(session, kind, normalizedAssetId),
                currentAccountId = session.accountId,
                expectedKind = kind,
                expectedId = normalizedAssetId,
            )
        }
    }

    suspend fun create(
        kind: PrivateSavedContentKind,
        sourceConversationId: String,
        selection: PrivateSavedContentSourceSelection,
        idempotencyKey: String = nextIdempotencyKey(),
    ): PrivateSavedContentCreateResult {
        // Body and Idempotency-Key header are built once, before the session step, so bad input
        // fails early and every invocation of the lambda sends the same key.
        val requestJson = buildCreateSavedContentRequestJson(sourceConversationId, selection)
        val headers = idempotencyHeaders(idempotencyKey)
        return withCurrentSession("暂时无法保存内容，请重新登录后再试。") { session ->
            parsePrivateSavedContentCreateResult(
                rawJson = createCall(session, kind, requestJson, headers),
                kind = kind,
                currentAccountId = session.accountId,
            )
        }
    }

    suspend fun create(
        kind: PrivateSavedContentKind,
        request: PrivateSavedContentCreateRequest,
        idempotencyKey: String = nextIdempotencyKey(),
    ): PrivateSavedContentCreateResult = create(kind, request.sourceConversationId, request.selection, idempotencyKey)

    // Returns the operation exactly as parsePrivateSavedContentOperation reads it from the
    // response.
    suspend fun getCreationOperation(operationId: String): PrivateSavedContentOperation {
        val normalizedOperationId = normalizeRequiredId(operationId, "operationId")
        return withCurrentSession("暂时无法加载小记创建状态，请重新登录后再试。") { session ->
            parsePrivateSavedContentOperation(getCreationOperationCall(session, normalizedOperationId))
        }
    }

    suspend fun retryCreationOperation(
        operationId: String,
        idempotencyKey: String = nextIdempotencyKey(),
    ): PrivateSavedContentOperation {
        val normalizedOperationId = normalizeRequiredId(operationId, "operationId")
        // An empty or over-long key throws IllegalArgumentException here, before any request.
        val headers = idempotencyHeaders(idempotencyKey)
        return withCurrentSession("暂时无法重试小记创建，请重新登录后再试。") { session ->
            parsePrivateSavedContentOperation(retryCreationOperationCall(session, normalizedOperationId, headers))
        }
    }

    suspend fun delete(
        kind: PrivateSavedContentKind,
        assetId: String,
    ) {
        val normalizedAssetId = normalizeRequiredId(assetId, "assetId")
        // The response is parsed as a receipt for this kind and id, but the receipt is not
        // returned.
        withCurrentSession("暂时无法删除内容，请重新登录后再试。") { session ->
            parsePrivateSavedContentDeleteReceipt(deleteMutationCall(session, kind, normalizedAssetId), kind, normalizedAssetId)
            // Explicit Unit fixes the lambda's result type, since nothing from the receipt is
            // passed on.
            Unit
        }
    }

    // Draws a new key on every call; to resend the same retry with one key, use the overload that
    // takes it.
    suspend fun retry(
        kind: PrivateSavedContentKind,
        assetId: String,
    ): PrivateSavedContentItem = retry(kind, assetId, nextIdempotencyKey())

    suspend fun retry(
        kind: PrivateSavedContentKind,
        assetId: String,
        idempotencyKey: String,
    ): PrivateSavedContentItem {
        val normalizedAssetId = normalizeRequiredId(assetId, "assetId")
        val headers = idempotencyHeaders(idempotencyKey)
        return withCurrentSession("暂时无法重试，请重新登录后再试。") { session ->
            parseValidatedSavedContentItem(
                rawJson = retryMutationCall(session, kind, normalizedAssetId, headers),
                currentAccountId = session.accountId,
                expectedKind = kind,
                expectedId = normalizedAssetId,
            )
        }
    }

    suspend fun updateNote(
        noteId: String,
        expectedRevision: Int,
        title: String? = null,
        body: String? = null,
    ): PrivateSavedContentItem {
        val normalizedNoteId = normalizeRequiredId(noteId, "noteId")
        // The patch body carries expectedRevision and the optional title and body, built before
        // the session step.
        val requestJson = buildUpdateChatNoteRequestJson(expectedRevision, title, body)
        return withCurrentSession("暂时无法修改小记，请重新登录后再试。") { session ->
            parsePrivateSavedContentItem(
                rawJson = updateNoteCall(session, normalizedNoteId, requestJson),
                currentAccountId = session.accountId,
            ).also { item ->
                check(item.kind == PrivateSavedContentKind.NOTES) { "Private saved content update returned mismatched kind." }
                // Both checks throw IllegalStateException, rejecting a response that is not a
                // NOTES item with the requested id.
                check(item.id == normalizedNoteId) { "Private saved content update returned mismatched note." }
            }
        }
    }

    suspend fun getQuota(): PrivateSavedContentQuota =
        withCurrentSession("暂时无法加载保存额度，请重新登录后再试。") { session ->
            parsePrivateSavedContentQuota(quotaCall(session))
        }

    suspend fun claimNotice(): PrivateSavedContentNotice? =
        withCurrentSession("暂时无法加载小记提示，请重新登录后再试。") { session ->
            parsePrivateSavedContentNotice(claimNoticeCall(session))
        }

    suspend fun consumeNotice(noticeId: String): Boolean {
        val normalizedNoticeId = normalizeRequiredId(noticeId, "noticeId")
        // The normalized id is used for the request and given to the parser as the expected id;
        // its Boolean is returned as is.
        return withCurrentSession("暂时无法更新小记提示，请重新登录后再试。") { session ->
            parsePrivateSavedContentNoticeConsumed(
                rawJson = consumeNoticeCall(session, normalizedNoticeId),
                expectedNoticeId = normalizedNoticeId,
            )
        }
    }

    // This and the next methods forward unchanged to updateNote, getCreationOperation, getQuota
    // and claimNotice.
    suspend fun updateChatNote(
        noteId: String,
        expectedRevision: Int,
        title: String? = null,
        body: String? = null,
    ): PrivateSavedContentItem = updateNote(noteId, expectedRevision, title, body)

    suspend fun pollChatNoteCreationOperation(operationId: String): PrivateSavedContentOperation = getCreationOperation(operationId)

    suspend fun loadQuota(): PrivateSavedContentQuota = getQuota()

    suspend fun claimNextChatNoteNotice(): PrivateSavedContentNotice? = claimNotice()

    // Drops consumeNotice's Boolean; failures still surface as exceptions.
    suspend fun consumeChatNoteNotice(noticeId: String) {
        consumeNotice(noticeId)
    }

    // Every public operation runs through here, passing the repository's reader, saver and refresh
    // call plus a per-operation message to withSessionRefreshRetry.
    private suspend fun <T> withCurrentSession(
        missingSessionMessage: String,
        operation: suspend (NativeAuthSessionSnapshot) -> T,
    ): T = withSessionRefreshRetry(
        currentSessionReader = currentSessionReader,
        sessionSaver = sessionSaver,
        refreshSessionCall = refreshSessionCall,
        missingSessionMessage = missingSessionMessage,
        operation = operation,
    )

    // Shared by loadResult, loadDetail and retry: parses against the session's account, then
    // throws IllegalStateException if id or kind differs.
    private fun parseValidatedSavedContentItem(
        rawJson: String,
        currentAccountId: String,
        expectedKind: PrivateSavedContentKind,
        expectedId: String,
    ): PrivateSavedContentItem =
        parsePrivateSavedContentItem(rawJson, currentAccountId).also { item ->
            check(item.id == expectedId) { "Private saved content response returned a mismatched item id." }
            check(item.kind == expectedKind) { "Private saved content response returned a mismatched item kind." }
        }

    // Follows the page cursors until the last page, bounded by page and item limits.
    private suspend fun loadAllListItems(
        session: NativeAuthSessionSnapshot,
        kind: PrivateSavedContentKind,
    ): List<PrivateSavedContentItem> {
        // Sorting and the duplicate check wait until the last page arrives.
        val items = mutableListOf<PrivateSavedContentItem>()
        // The first request goes out with a null cursor; each later one uses the previous page's
        // nextCursor.
        var cursor: String? = null

        // At most 100 requests: the loop returns on a page with no nextCursor, and falling out
        // after the hundredth page throws below.
        repeat(100) {
            val page =
                parsePrivateSavedContentPage(
                    rawJson = listPageCall(session, kind, cursor),
                    currentAccountId = session.accountId,
                )
            // Checked before adding, so 9,950 items plus a page of 60 throws
            // IllegalArgumentException.
            require(items.size + page.items.size <= 10000) {
                "Private saved content list exceeded 10000 items."
            }
            items += page.items

            // A null nextCursor marks the last page: the list is sorted newest first, then any id
            // repeated within or across pages throws IllegalArgumentException.
            val nextCursor = page.nextCursor ?: return items.sortedWith(SavedAtDescendingComparator()).also { sortedItems ->
                require(sortedItems.map { it.id }.distinct().size == sortedItems.size) {
                    "Private saved content list contains duplicate item ids."
                }
            }
            // Stops a server that echoes the same cursor; only the previous cursor is compared, so
            // longer cycles are bounded by the page limit.
            require(nextCursor != cursor) { "Private saved content list cursor did not advance." }
            cursor = nextCursor
        }

        // Reached only when 100 pages in a row all returned a nextCursor.
        throw IllegalArgumentException("Private saved content list exceeded 100 pages.")
    }

    // Serves as the default for idempotencyKey parameters, so it runs once per call that omits a
    // key.
    private fun nextIdempotencyKey(): String = idempotencyKeyProvider()

    companion object {
        fun fromContext(context: Context): PrivateSavedContentRepository {
            // Only the application context is used below, so nothing built here holds the caller's
            // context.
            val appContext = context.applicationContext
            // The lambdas below call read() each time they run instead of fixing the URL and hosts
            // now.
            val runtimeConfig = com.pelvania.mobile.pelvaniaRuntimeConfigProvider()
            val endpointIdStore = EndpointIdStore.fromContext(appContext)
            // The same session store backs the refresh call and the repository, so a refreshed
            // session saved by one is read by the other.
            val sessionStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(appContext))
            // The bundled root CA is optional. When the asset is absent, null is passed and the
            // HTTP client gets no extra root.
            val localTrustedRootCaPem =
                try {
                    // The same bytes go to both HTTP clients; use closes the stream.
                    appContext.assets.open("pelvania_caddy_root_ca.pem").use { it.readBytes() }
                } catch (_: FileNotFoundException) {
                    // Only a missing asset is tolerated; other I/O failures propagate out of
                    // fromContext.
                    null
                }
            // Supplies only refreshSession to the repository, reading and saving through the same
            // sessionStore.
            val authClient =
                PlatformPelvaniaAuthClient(
                    runtimeConfigProvider = runtimeConfig::read,
                    endpointIdProvider = endpointIdStore::ensure,
                    installationIdProvider = InstallationIdProvider(InstallationIdStore.fromContext(appContext)),
                    httpClient = PelvaniaPlatformHttpClient(
                        authorityHostProvider = { runtimeConfig.read().platformAccountAuthorityHost },
                        debugCaPem = localTrustedRootCaPem,
                    ),
                    currentSessionReader = sessionStore::read,
                    sessionSaver = sessionStore::save,
                    pendingOtpAttemptStore = SecurePlatformTokenStore.fromContext(appContext),
                )
            // Carries every data request, GET, POST, PATCH and DELETE, with paths built from the
            // kind and ids.
            val client =
                NativeAuthApiClient(
                    baseUrlProvider = { runtimeConfig.read().apiUrl },
                    authorityHostProvider = { runtimeConfig.read().apiAuthorityHost },
                    endpointIdProvider = endpointIdStore::ensure,
                    debugCaPem = localTrustedRootCaPem,
                )

            // The creation-operation retry and notice consume post an empty JSON object, and
            // updateNoteCall always targets the NOTES item path.
            return PrivateSavedContentRepository(
                currentSessionReader = AuthSessionReader(sessionStore),
                sessionSaver = AuthSessionWriter(sessionStore),
                refreshSessionCall = authClient::refreshSession,
                listCall = { session, kind -> client.getAuthorizedJson(session, kind.listPath()) },
                listPageCall = { session, kind, cursor -> client.getAuthorizedJson(session, kind.listPagePath(cursor)) },
                getCall = { session, kind, id -> client.getAuthorizedJson(session, kind.itemPath(id)) },
                createCall = CreatePoster(client),
                deleteMutationCall = { session, kind, id -> client.deleteAuthorizedJson(session, kind.itemPath(id)) },
                retryMutationCall = RetryPoster(client),
                getCreationOperationCall = { session, id -> client.getAuthorizedJson(session, chatNoteCreationOperationPath(id)) },
                retryCreationOperationCall = { session, id, headers ->
                    client.postAuthorizedJson(session, chatNoteCreationOperationRetryPath(id), "{}", headers)
                },
                updateNoteCall = { session, id, body -> client.patchAuthorizedJson(session, PrivateSavedContentKind.NOTES.itemPath(id), body) },
                consumeNoticeCall = { session, id -> client.postAuthorizedJson(session, chatNoteNoticeConsumePath(id), "{}") },
            )
        }
    }
}
