package com.pelvania.mobile.chat

import android.content.Context
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalCard
import com.pelvania.mobile.auth.NativeCoReadingCanonicalFullContent
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSession
import com.pelvania.mobile.auth.NativeCoReadingSession
import com.pelvania.mobile.auth.withSessionRefreshRetry
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The tokenStore default requires applicationContext, so building without both throws
 * IllegalArgumentException.
 */
class CoReadingRepository(
    private val baseUrlReader: () -> String,
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
    private val applicationContext: Context? = null,
    private val tokenStore: ChatLocalStore = EncryptedChatLocalStore(requireNotNull(applicationContext)),
    private val currentSpaceIdReader: () -> String? = { null },
    transport: (suspend (NativeAuthApiRequest) -> String)? = null,
    private val rawTransport: (suspend (NativeAuthApiRequest) -> NativeAuthApiRawResponse)? = null,
    private val refreshSessionCall: (suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot)? = null,
    private val createUploadIntentCall: suspend (NativeAuthSessionSnapshot, String, String, String, Long, String?) -> ChatMediaUploadIntent?,
    private val createUploadIntentWithIdempotencyCall: (suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        String,
        Long,
        String?,
        String,
    ) -> ChatMediaUploadIntent?)? = null,
    // clock 与 pendingIdempotencyKeys 供 withStableCoReadingIdempotencyKey 复用同一 identity 的 idempotency key。
    private val clock: () -> Long = System::currentTimeMillis,
    private val pendingIdempotencyKeys: ConcurrentHashMap<String, PendingIdempotencyKey> = ConcurrentHashMap(),
) {

    private suspend fun <T> withAuthenticatedSession(operation: suspend (NativeAuthSessionSnapshot) -> T): T =
        withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "请先登录后再使用共读。",
            operation = operation,
        )

    internal fun requireSpaceId(explicitSpaceId: String?): String =
        resolveOptionalSpaceId(explicitSpaceId) ?: error("请先完成关系绑定，再开始共读。")

    internal fun resolveOptionalSpaceId(explicitSpaceId: String?): String? {
        // A blank explicit id is treated as absent and falls back to the current space.
        val requested = explicitSpaceId?.trim()?.takeIf(String::isNotEmpty)
        if (requested != null) return requested
        return currentSpaceIdReader.invoke()?.trim()?.takeIf(String::isNotEmpty)
    }

    internal fun normalizeRequiredId(value: String, fieldName: String): String {
        // The trimmed value is returned, not the original input.
        val normalized = value.trim().takeIf { it.isNotEmpty() }
            ?: throw IllegalArgumentException("$fieldName is required")
        return normalized
    }

    internal fun expectedCanonicalSessionRevision(session: NativeCoReadingCanonicalSession?): Int =
        session?.revision?.takeIf { it > 0 } ?: session?.controlRevision ?: 0

    // 优先使用带 idempotency key 的调用；没有该调用或其结果为空时回退到普通调用。
    private suspend fun createUploadIntent(
        session: NativeAuthSessionSnapshot,
        purpose: String,
        mimeType: String,
        fileName: String,
        sizeBytes: Long,
        spaceId: String?,
        idempotencyKey: String,
    ): ChatMediaUploadIntent? {
        val normalizedIdempotencyKey = idempotencyKey.trim()
        require(normalizedIdempotencyKey.isNotEmpty()) {
            "co-reading media upload idempotency key is required"
        }
        // The fallback call below sends no idempotency key.
        createUploadIntentWithIdempotencyCall
            ?.invoke(
                session,
                purpose,
                mimeType,
                fileName,
                sizeBytes,
                spaceId,
                normalizedIdempotencyKey,
            )
            ?.let { return it }
        return createUploadIntentCall.invoke(
            session,
            purpose,
            mimeType,
            fileName,
            sizeBytes,
            spaceId,
        )
    }

    // The content hash makes retries of identical bytes yield the same key. A null fileName or
    // spaceId produces the same identity as an empty one.
    private fun deterministicMediaUploadIdempotencyKey(
        session: NativeAuthSessionSnapshot,
        sourceId: String,
        purpose: String,
        mimeType: String,
        fileName: String?,
        spaceId: String?,
        bytes: ByteArray,
    ): String = deterministicCoReadingIdempotencyKey(
        operation = "media-upload",
        identity = listOf(
            session.accountId.trim(),
            sourceId.trim(),
            purpose.trim(),
            mimeType.trim(),
            fileName?.trim().orEmpty(),
            spaceId?.trim().orEmpty(),
            MessageDigest.getInstance("SHA-256")
                .digest(bytes)
                .joinToString(separator = "") { byte -> "%02x".format(byte) },
        ).joinToString(separator = "|"),
    )

    /**
     * 按 operation + identity 复用同一个 idempotency key：调用前先清理过期项并注册 key，
     * 调用成功后移除；调用抛出异常时 key 保留，重试会拿到同一个 key。
     */
    internal suspend fun <T> withStableCoReadingIdempotencyKey(
        operation: String,
        identity: String,
        idempotencyKeyFactory: (() -> String)? = null,
        call: suspend (String) -> T,
    ): T {
        // A blank operation becomes "mutation", so the map key never starts with an empty prefix.
        val normalizedOperation = operation.trim().ifEmpty { "mutation" }
        val key = "$normalizedOperation|${identity.trim()}"
        val nowMs = clock()
        // Expired entries are purged before the lookup, so a stale key from an earlier failed
        // attempt is never handed out again.
        pendingIdempotencyKeys.entries.removeIf { it.value.isExpired(nowMs) }
        // computeIfAbsent is atomic per key, so concurrent callers with the same operation and
        // identity share one key.
        val reusable = pendingIdempotencyKeys.computeIfAbsent(key) {
            PendingIdempotencyKey(
                value = idempotencyKeyFactory?.invoke()
                    ?: UUID.randomUUID().toString(),
                operation = normalizedOperation,
                createdAtMs = nowMs,
            )
        }.value
        // If call throws, the remove below is skipped and the key stays registered until it
        // expires.
        val result = call(reusable)
        // 调用成功后移除 PENDING key，下一次调用会生成新的 key。
        pendingIdempotencyKeys.remove(key)
        return result
    }

    /** 对 identity 做 SHA-256，取十六进制摘要前 32 位生成确定性 key。 */
    internal fun deterministicCoReadingIdempotencyKey(operation: String, identity: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(identity.trim().toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
        // Keeping 32 of the 64 hex characters leaves 128 bits of the digest, e.g.
        // "android-co-reading-media-upload-" followed by 32 hex chars.
        return "android-co-reading-${operation.trim()}-${digest.take(32)}"
    }

    internal data class CachedSession(
        val presentationSession: NativeCoReadingSession,
        val canonicalSession: NativeCoReadingCanonicalSession? = null,
        val content: NativeCoReadingCanonicalFullContent? = null,
        val canonicalCard: NativeCoReadingCanonicalCard? = null,
    )
}
