/*
 * Declares storage for queued read receipts and derives the session generation that ties a receipt
 * to one login. The base URL without trailing slashes is hashed to lowercase SHA-256 hex, together
 * with the trimmed account, endpoint and session ids. The access token is added only when the
 * session id is blank.
 */
package com.pelvania.mobile.petdiary

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

import java.security.MessageDigest

internal interface PetDiaryReadReceiptStore {
    fun enqueue(receipt: PetDiaryReadReceipt)
    fun readAll(): List<PetDiaryReadReceipt>
    fun remove(receipt: PetDiaryReadReceipt)
}

fun NativeAuthSessionSnapshot.petDiaryReadSessionGeneration(): String {
    val identity = listOf(
        baseUrl.trimEnd('/'),
        accountId.trim(),
        endpointId.trim(),
        sessionId?.trim().orEmpty(),
    ).joinToString("|")
    // The access token only identifies the login when there is no session id.
    val tokenFallback = accessToken.takeIf { sessionId.isNullOrBlank() }.orEmpty()
    return sha256Hex("$identity|$tokenFallback")
}

/**
 * Each digest byte becomes two hex digits, high half first, giving 64 characters in all.
 */
private fun sha256Hex(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
    val out = StringBuilder(digest.size * 2)
    digest.forEach { byte ->
        val next = byte.toInt()
        out.append("0123456789abcdef"[(next ushr 4) and 0x0f])
        out.append("0123456789abcdef"[next and 0x0f])
    }
    return out.toString()
}
