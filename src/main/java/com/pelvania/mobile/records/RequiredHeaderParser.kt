/*
 * Pairs a header name with its trimmed value taken from a JSON object.
 */
package com.pelvania.mobile.records

import org.json.JSONObject

internal class RequiredHeaderParser(
    private val json: JSONObject,
) : (String) -> Pair<String, String>? {
    override fun invoke(headerName: String): Pair<String, String>? {
        // Missing keys read as empty, so they and whitespace-only values both give null.
        val headerValue = json.optString(headerName).trim()
        return if (headerValue.isEmpty()) {
            null
        } else {
            headerName to headerValue
        }
    }
}
