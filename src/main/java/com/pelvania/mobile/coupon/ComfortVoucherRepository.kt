/*
 * Talks to the backend's /comfort-coupons resource through injected session, refresh and HTTP
 * functions. The defaults are functions that return no session or throw, so fromContext builds the
 * working wiring from app storage and runtime config. Create and use validate their input, post
 * with an Idempotency-Key header, parse the returned coupon, card and idempotency block, then try
 * to reload the inventory. A failed reload does not fail the mutation; it marks the result
 * SYNC_PENDING and leaves the snapshot null. All requests go through withSessionRefreshRetry using
 * the stored session.
 */
package com.pelvania.mobile.coupon

import android.content.Context
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.withSessionRefreshRetry
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import java.io.FileNotFoundException
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Comfort-voucher inventory, create and use against the backend's /comfort-coupons resource. Every
 * mutation carries its Idempotency-Key header; the inventory is read again after each one.
 */
class ComfortVoucherRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = {},
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot = {
        throw UnsupportedOperationException("refreshSession")
    },
    private val getJsonCall: suspend (NativeAuthSessionSnapshot, String) -> String = { _, _ ->
        throw UnsupportedOperationException("get")
    },
    private val postJsonCall: suspend (NativeAuthSessionSnapshot, String, String, Map<String, String>) -> String =
        { _, _, _, _ -> throw UnsupportedOperationException("post") },
) : ComfortVoucherDataSource {
    // Builds the query from the non-blank trimmed cursor and the page size. For example, cursor "
    // abc " with size 20 gives "/comfort-coupons?usedHistoryCursor=abc&usedHistoryPageSize=20",
    // and with neither value the bare path is used.
    override suspend fun load(usedHistoryCursor: String?, usedHistoryPageSize: Int?): ComfortVoucherSnapshot {
        val query = listOfNotNull(
            usedHistoryCursor?.trim()?.takeIf { it.isNotEmpty() }?.let { "usedHistoryCursor=${encode(it)}" },
            usedHistoryPageSize?.let { "usedHistoryPageSize=$it" },
        ).joinToString("&")
        val path = if (query.isEmpty()) COUPONS_PATH else "$COUPONS_PATH?$query"
        return parseSnapshot(JSONObject(withCurrentSession { getJsonCall(it, path) }))
    }

    // If the reload after the mutation failed, loads again here. That second load can throw.
    override suspend fun createCoupon(title: String, reason: String, idempotencyKey: String): ComfortVoucherSnapshot =
        createCouponResult(title, reason, idempotencyKey).snapshot ?: load()

    override suspend fun createCouponResult(
        title: String,
        reason: String,
        idempotencyKey: String,
    ): ComfortVoucherMutationResult {
        val validation = ComfortVoucherValidation.validateCreate(title, reason)
        // require throws IllegalArgumentException carrying the title error, or the reason error if
        // there is no title error.
        require(validation.isValid) { validation.titleError ?: validation.reasonError.orEmpty() }
        // Sends the validated title and reason rather than the raw arguments.
        val body = JSONObject().put("title", validation.title).put("reason", validation.reason).toString()
        // getJSONObject throws JSONException when the response lacks coupon or awardCard.
        val json = JSONObject(post(COUPONS_PATH, body, idempotencyKey))
        val response = ComfortVoucherCreateResponse(
            coupon = parseCoupon(json.getJSONObject("coupon")),
            awardCard = parseCard(json.getJSONObject("awardCard")),
            idempotency = parseIdempotency(json, idempotencyKey),
        )
        // The reload and navigation target come from the shared helper, and the parsed create
        // response is then added.
        return mutationResult(ComfortVoucherMutationKind.CREATE, idempotencyKey, response.awardCard).copy(
            createResponse = response,
        )
    }

    override suspend fun useCoupon(couponId: String, threadId: String?, idempotencyKey: String): ComfortVoucherSnapshot =
        useCouponResult(couponId, threadId, idempotencyKey).snapshot ?: load()

    override suspend fun useCouponResult(
        couponId: String,
        threadId: String?,
        idempotencyKey: String,
    ): ComfortVoucherMutationResult {
        val normalizedCouponId = couponId.trim().also { require(it.isNotEmpty()) { "couponId is required" } }
        // A blank or null threadId is left out of the body, so the request is then just "{}".
        val body = JSONObject().put("threadId", threadId?.trim()?.takeIf { it.isNotEmpty() }).toString()
        // The coupon id is URL-encoded into the path segment.
        val json = JSONObject(post("$COUPONS_PATH/${encode(normalizedCouponId)}/use", body, idempotencyKey))
        val response = ComfortVoucherUseResponse(
            coupon = parseCoupon(json.getJSONObject("coupon")),
            useCard = parseCard(json.getJSONObject("useCard")),
            idempotency = parseIdempotency(json, idempotencyKey),
        )
        return mutationResult(ComfortVoucherMutationKind.USE, idempotencyKey, response.useCard).copy(
            useResponse = response,
        )
    }

    // A failed inventory read after a committed mutation is reported as a pending sync.
    private suspend fun mutationResult(
        kind: ComfortVoucherMutationKind,
        idempotencyKey: String,
        card: ComfortVoucherCard,
    ): ComfortVoucherMutationResult {
        // Any failure of the reload, whatever its cause, becomes a null snapshot.
        val snapshot = runCatching { load() }.getOrNull()
        return ComfortVoucherMutationResult(
            kind = kind,
            idempotencyKey = idempotencyKey,
            snapshot = snapshot,
            syncStatus = if (snapshot == null) {
                ComfortVoucherMutationSyncStatus.SYNC_PENDING
            } else {
                ComfortVoucherMutationSyncStatus.SYNCED
            },
            navigationTarget = ComfortVoucherNavigationTarget(threadId = card.threadId, cardId = card.cardId)
                .takeIf { it.isValid },
        )
    }

    private suspend fun post(path: String, body: String, idempotencyKey: String): String {
        // The key is checked before any network call is made.
        val headers = mapOf("Idempotency-Key" to ComfortVoucherValidation.requireIdempotencyKey(idempotencyKey))
        return withCurrentSession { postJsonCall(it, path, body, headers) }
    }

    // Supplies the stored session to the operation and hands the session reader, saver and refresh
    // call to the shared retry helper, along with the message to use when no session is stored.
    private suspend fun <T> withCurrentSession(operation: suspend (NativeAuthSessionSnapshot) -> T): T =
        withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "请先登录后再使用哄哄券。",
            operation = operation,
        )

    companion object {
        private const val COUPONS_PATH = "/comfort-coupons"

        fun fromContext(context: Context): ComfortVoucherRepository {
            val appContext = context.applicationContext
            val runtimeConfigProvider = com.pelvania.mobile.pelvaniaRuntimeConfigProvider()
            val endpointIdStore = EndpointIdStore.fromContext(appContext)
            val sessionStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(appContext))
            // The CA certificate asset is optional. When it is absent, no extra certificate is
            // passed to the client.
            val caCertificatePem = try {
                appContext.assets.open("pelvania_caddy_root_ca.pem").use { it.readBytes() }
            } catch (e: FileNotFoundException) {
                null
            }
            // These providers read runtime config and the endpoint id again on every call, so a
            // changed API URL applies to the next request.
            val httpClient = NativeAuthApiClient(
                baseUrlProvider = { runtimeConfigProvider.read().apiUrl },
                authorityHostProvider = { runtimeConfigProvider.read().apiAuthorityHost },
                endpointIdProvider = { endpointIdStore.ensure() },
                debugCaPem = caCertificatePem,
            )
            return ComfortVoucherRepository(
                currentSessionReader = sessionStore::read,
                sessionSaver = sessionStore::save,
                refreshSessionCall = { session -> httpClient.refreshSession(session) },
                getJsonCall = { session, path -> httpClient.getAuthorizedJson(session, path) },
                postJsonCall = { session, path, body, headers ->
                    httpClient.postAuthorizedJson(session, path, body, headers)
                },
            )
        }

        // Uses form encoding, so spaces become "+" rather than "%20".
        private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

        // Trims the value and treats a missing key, JSON null or blank string as null.
        private fun JSONObject.text(name: String): String? =
            if (has(name) && !isNull(name)) optString(name).trim().takeIf { it.isNotEmpty() } else null

        // Throws IllegalStateException naming the field, which ends parsing of the whole response.
        private fun JSONObject.required(name: String): String =
            text(name) ?: throw IllegalStateException("comfort coupon response is missing $name")

        // A missing array gives an empty list, and elements that are not objects are skipped.
        private fun JSONArray?.objects(): List<JSONObject> =
            this?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } }.orEmpty()

        // An item without its own spaceId takes the snapshot's spaceId. inventoryLimit defaults to
        // 100 when absent.
        internal fun parseSnapshot(json: JSONObject): ComfortVoucherSnapshot = ComfortVoucherSnapshot(
            spaceId = json.text("spaceId").orEmpty(),
            availableCoupons = json.optJSONArray("availableCoupons").objects().map { item ->
                ComfortVoucherItem(
                    couponId = item.required("couponId"),
                    spaceId = item.text("spaceId") ?: json.text("spaceId").orEmpty(),
                    threadId = item.text("threadId"),
                    title = item.text("title").orEmpty(),
                    reason = item.text("reason").orEmpty(),
                    grantedAt = item.text("grantedAt").orEmpty(),
                    grantorAccountId = item.text("grantorAccountId").orEmpty(),
                    grantorDisplayName = item.text("grantorDisplayName"),
                    grantorAvatarUrl = item.text("grantorAvatarUrl"),
                )
            },
            history = json.optJSONArray("history").objects().map { entry ->
                ComfortVoucherHistoryEntry(
                    entryId = entry.required("entryId"),
                    couponId = entry.text("couponId").orEmpty(),
                    eventType = entry.text("eventType").orEmpty(),
                    actorAccountId = entry.text("actorAccountId").orEmpty(),
                    actorDisplayName = entry.text("actorDisplayName"),
                    actorAvatarUrl = entry.text("actorAvatarUrl"),
                    title = entry.text("title").orEmpty(),
                    reason = entry.text("reason").orEmpty(),
                    occurredAt = entry.text("occurredAt"),
                    direction = entry.text("direction").orEmpty(),
                    grantorAccountId = entry.text("grantorAccountId").orEmpty(),
                    inventoryOwnerAccountId = entry.text("inventoryOwnerAccountId").orEmpty(),
                    grantedAt = entry.text("grantedAt"),
                    usedAt = entry.text("usedAt"),
                )
            },
            usedHistoryNextCursor = json.text("usedHistoryNextCursor"),
            inventoryLimit = json.optInt("inventoryLimit", 100),
            loadedAt = json.text("loadedAt"),
        )

        private fun parseCoupon(json: JSONObject): ComfortVoucherCoupon = ComfortVoucherCoupon(
            couponId = json.required("couponId"),
            spaceId = json.text("spaceId").orEmpty(),
            threadId = json.text("threadId"),
            grantorAccountId = json.text("grantorAccountId").orEmpty(),
            inventoryOwnerAccountId = json.text("inventoryOwnerAccountId").orEmpty(),
            title = json.text("title").orEmpty(),
            reason = json.text("reason").orEmpty(),
            status = json.text("status").orEmpty(),
            awardCardId = json.text("awardCardId").orEmpty(),
            useCardId = json.text("useCardId"),
            grantedAt = json.text("grantedAt").orEmpty(),
            usedAt = json.text("usedAt"),
            usedByAccountId = json.text("usedByAccountId"),
            createdAt = json.text("createdAt").orEmpty(),
            updatedAt = json.text("updatedAt").orEmpty(),
        )

        // Every required card field defaults to an empty string instead of failing the parse.
        private fun parseCard(json: JSONObject): ComfortVoucherCard = ComfortVoucherCard(
            cardId = json.text("cardId").orEmpty(),
            couponId = json.text("couponId").orEmpty(),
            threadId = json.text("threadId").orEmpty(),
            cardKind = json.text("cardKind").orEmpty(),
            visibility = json.text("visibility").orEmpty(),
            ownerAccountId = json.text("ownerAccountId"),
            title = json.text("title").orEmpty(),
            reason = json.text("reason").orEmpty(),
        )

        // A missing idempotency block falls back to the key that was sent, with replayed false and
        // an empty replay state.
        private fun parseIdempotency(json: JSONObject, idempotencyKey: String): ComfortVoucherIdempotency {
            val idempotency = json.optJSONObject("idempotency") ?: JSONObject()
            return ComfortVoucherIdempotency(
                key = idempotency.text("key") ?: idempotencyKey,
                replayed = idempotency.optBoolean("replayed"),
                replayState = idempotency.text("replayState").orEmpty(),
            )
        }
    }
}
