/*
 * Describes one draft media item by its id and label, with a kind that defaults to IMAGE and an
 * optional MIME type, local payload JSON, media key and signed URL.
 */
package com.pelvania.mobile.records

data class WorldDraftMedia(
    val id: String,
    val label: String,
    val kind: WorldMediaKind = WorldMediaKind.IMAGE,
    val mimeType: String? = null,
    val localPayloadJson: String? = null,
    val mediaKey: String? = null,
    val signedUrl: String? = null,
)
