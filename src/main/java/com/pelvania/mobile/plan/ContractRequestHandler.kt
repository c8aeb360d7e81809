/*
 * Routes an authorized contract request to the API client by its HTTP method. It passes the
 * session snapshot, path and headers through and returns the response as a string.
 */
package com.pelvania.mobile.plan

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.json.simpleJsonObject

internal class ContractRequestHandler(
    private val apiClient: NativeAuthApiClient,
) : suspend (NativeAuthSessionSnapshot, PelvaniaContractAuthorizedRequest) -> String {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, request: PelvaniaContractAuthorizedRequest): String {
        // Only the exact strings GET and POST match. A POST without a body sends
        // simpleJsonObject() instead, and any other method throws IllegalStateException via error.
        return when (request.method) {
            "GET" -> apiClient.getAuthorizedJson(snapshot, request.path, request.headers)
            "POST" -> apiClient.postAuthorizedJson(snapshot, request.path, request.body ?: simpleJsonObject(), request.headers)
            else -> error("Unsupported Pelvania Contract HTTP method: ${request.method}")
        }
    }
}
