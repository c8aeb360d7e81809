/*
 * Wraps NativeAuthApiClient.postAuthorizedJson as a suspend function value that takes a session,
 * path, body and headers, so callers can hold the authorized POST as a plain function.
 */
package com.pelvania.mobile.handbook

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The arity 5 counts the four arguments plus the Continuation that appears in the JVM signature
 * string.
 */
private class AuthorizedJsonPoster(receiver: Any) :
    FunctionReferenceImpl(
        5,
        receiver,
        NativeAuthApiClient::class.java,
        "postAuthorizedJson",
        "postAuthorizedJson(Lcom/pelvania/mobile/auth/NativeAuthSessionSnapshot;Ljava/lang/String;Ljava/lang/String;Ljava/util/Map;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
        0,
    ),
    suspend (NativeAuthSessionSnapshot, String, String, Map<String, String>) -> Any? {
    /**
     * Casts the bound receiver to NativeAuthApiClient, so any other receiver type fails with
     * ClassCastException, and passes requestHeaders on as headers.
     */
    override suspend fun invoke(
        session: NativeAuthSessionSnapshot,
        path: String,
        body: String,
        requestHeaders: Map<String, String>,
    ): String =
        (receiver as NativeAuthApiClient).postAuthorizedJson(
            session = session,
            path = path,
            body = body,
            headers = requestHeaders,
        )
}
