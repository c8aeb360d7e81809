/*
 * Builds request URLs and JSON headers for the core API. A per-call override takes priority over
 * the provider's base URL. Either one is trimmed and loses one trailing slash before the path is
 * appended. Header building puts caller headers over a fixed accept header, then adds bearer
 * authorization and a content type when they apply. The AuthorizedRequest overloads only forward
 * that request's fields.
 */
package com.pelvania.mobile.network

class MobileCoreApiTransport(
    private val baseUrlProvider: () -> String,
) {
    fun resolveBaseUrl(baseUrlOverride: String? = null): String {
        // A null, blank or "/"-only override collapses to empty, so the provider is used instead;
        // for example, " base/ " becomes "base".
        val override = baseUrlOverride?.trim()?.removeSuffix("/").orEmpty()
        if (override.isNotEmpty()) {
            return override
        }
        val configured = baseUrlProvider().trim().removeSuffix("/")
        // The provider is consulted on every call, and a blank value throws IllegalStateException.
        check(configured.isNotEmpty()) { "Core API base URL is required" }
        return configured
    }

    fun buildUrl(path: String, baseUrlOverride: String? = null): String {
        // The path is concatenated as is, with no separator added.
        return resolveBaseUrl(baseUrlOverride) + path
    }

    fun buildUrl(request: AuthorizedRequest, baseUrlOverride: String? = null): String {
        return buildUrl(request.path, baseUrlOverride)
    }

    fun buildHeaders(
        accessToken: String? = null,
        body: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): Map<String, String> {
        val result = linkedMapOf<String, String>()
        // This is set first, so a caller header named exactly "accept" replaces it. Names are
        // case-sensitive, so "Accept" would add a second entry.
        result["accept"] = "application/json"
        headers.forEach { (rawName, rawValue) ->
            val name = rawName.trim()
            val value = rawValue.trim()
            // Entries that are blank after trimming are dropped rather than sent empty.
            if (name.isNotEmpty() && value.isNotEmpty()) {
                result[name] = value
            }
        }
        // This runs after the caller headers, so a non-blank token overrides any caller
        // "authorization" value; a blank token adds nothing.
        accessToken?.trim()?.takeIf { it.isNotEmpty() }?.let { token ->
            result["authorization"] = "Bearer $token"
        }
        // Only null counts as no body, so an empty-string body still gets a JSON content type.
        if (body != null) {
            result["content-type"] = "application/json"
        }
        return result
    }

    fun buildHeaders(
        request: AuthorizedRequest,
        headers: Map<String, String> = emptyMap(),
    ): Map<String, String> {
        return buildHeaders(
            accessToken = request.accessToken,
            body = request.body,
            headers = headers,
        )
    }
}
