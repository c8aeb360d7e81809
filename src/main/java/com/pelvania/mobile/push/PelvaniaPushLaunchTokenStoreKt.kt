/*
 * Shared helpers for launch-token stores: expiry, session matching, token generation, and one lock
 * for read-modify-write work.
 */
package com.pelvania.mobile.push

import java.security.SecureRandom
import java.util.Base64

private val pelvaniaPushLaunchSecureRandom = SecureRandom()

/** 跳转令牌的硬 TTL（15 分钟）。 */
private const val PUSH_LAUNCH_TOKEN_TTL_MS = 15L * 60L * 1000L

/** 持久化跳转令牌的存储格式版本。 */
private const val PUSH_LAUNCH_TOKEN_STORAGE_VERSION = "v2"

/** launch-token store 读-改-写操作共用的互斥锁。 */
internal val pelvaniaPushLaunchTokenStoreLock = Any()

internal fun PelvaniaPushLaunchTokenRecord.isExpired(nowEpochMs: Long = System.currentTimeMillis()): Boolean {
    // 无 issuedAt 的记录一律视为过期。
    if (issuedAtEpochMs <= 0L) return true
    // The boundary counts as expired. For example, issued at 1000 and checked at 901000 gives a
    // difference of 900000, which equals the TTL.
    return nowEpochMs - issuedAtEpochMs >= PUSH_LAUNCH_TOKEN_TTL_MS
}

internal fun PelvaniaPushLaunchTokenRecord.matchesSession(expectedSessionId: String?): Boolean {
    // A blank or whitespace-only expected session becomes null and matches any record. Only the
    // expected value is trimmed, not the record's `sessionId`.
    val expectedSession = expectedSessionId?.trim()?.takeIf { it.isNotEmpty() }
    return expectedSession == null || sessionId == expectedSession
}

internal fun generatePelvaniaPushLaunchToken(): String {
    val bytes = ByteArray(32)
    synchronized(pelvaniaPushLaunchSecureRandom) {
        pelvaniaPushLaunchSecureRandom.nextBytes(bytes)
    }
    // The 32 random bytes encode to 43 URL-safe characters.
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
