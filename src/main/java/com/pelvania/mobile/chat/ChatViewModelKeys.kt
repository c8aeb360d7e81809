/*
 * Builds string keys that keep chat view-model instances apart by scope, account and session. The
 * account key is "scope:account", falling back to "chat" and "guest". The session key appends the
 * session's stable key when it is complete, an "unbound:" generation supplied by the caller when
 * it is not, or "guest" when there is no session. unboundNativeSessionGenerationKey can supply
 * that generation by hashing the session's fields.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.completeNativeSessionScopeOrNull
import java.security.MessageDigest

internal fun accountScopedViewModelKey(
    scope: String,
    accountId: String?,
): String {
    val resolvedScope = scope.trim().ifEmpty { "chat" }
    // Example: scope "  " and accountId null give "chat:guest".
    val resolvedAccountId = accountId?.trim().orEmpty().ifEmpty { "guest" }
    return "$resolvedScope:$resolvedAccountId"
}

internal fun sessionScopedViewModelKey(
    scope: String,
    session: NativeAuthSessionSnapshot?,
    unboundSessionGeneration: String,
): String {
    // A null session yields something like "chat:guest:guest"; an incomplete one changes key
    // whenever the caller's generation changes.
    val stableScope = session?.completeNativeSessionScopeOrNull()?.stableKey
        ?: if (session != null) "unbound:$unboundSessionGeneration" else "guest"
    return "${accountScopedViewModelKey(scope, session?.accountId)}:$stableScope"
}

internal fun unboundNativeSessionGenerationKey(session: NativeAuthSessionSnapshot?): String {
    if (session == null) return "guest"
    // Every complete session shares "bound", since its view-model key uses the stable scope
    // instead.
    if (session.completeNativeSessionScopeOrNull() != null) return "bound"
    // Each part is length-prefixed so that different splits of the same text hash differently.
    val source = listOf(
        session.authProvider.trim(),
        session.baseUrl.trim().trimEnd('/'),
        session.accountId.trim(),
        session.endpointId.trim(),
        session.installationId.orEmpty().trim(),
        session.sessionId.orEmpty().trim(),
        session.authStage.wireValue,
        session.sessionClass.orEmpty().trim(),
        session.accessToken,
        session.refreshToken,
    ).joinToString("") { value -> "${value.length}:$value" }
    // Result is 64 lowercase hex characters.
    return MessageDigest.getInstance("SHA-256")
        .digest(source.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}
