/*
 * Reads a draft's local payload JSON: one function rebuilds it with only known fields, and two
 * readers pull single strings, returning null on any failure.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString

/**
 * Exceptions from parsing propagate here, unlike in the readers below; durationMs is kept as text
 * only when non-negative, so 1500 gives "1500" while the -1 fallback gives null.
 */
internal fun normalizeWorldDraftLocalPayloadJson(payloadJson: String): String {
    val source = SimpleJsonObject.parse(payloadJson)
    return simpleJsonObject(
        "kind" to source.string("kind")?.simpleJsonString(),
        "mimeType" to source.string("mimeType")?.simpleJsonString(),
        "dataUrl" to source.string("dataUrl")?.simpleJsonString(),
        "fileName" to source.string("fileName")?.simpleJsonString(),
        "localFilePath" to source.string("localFilePath")?.simpleJsonString(),
        "durationMs" to source.long("durationMs", -1L)
            .takeIf { it >= 0L }
            ?.toString(),
    )
}

internal fun worldDraftPayloadLocalFilePath(payloadJson: String): String? {
    return runCatching { SimpleJsonObject.parse(payloadJson).string("localFilePath") }.getOrNull()
}

internal fun worldDraftPayloadMimeType(payloadJson: String): String? {
    return runCatching { SimpleJsonObject.parse(payloadJson).string("mimeType") }.getOrNull()
}
