/*
 * Serializes one draft media item into a JSON object string with the fields clientId, mediaKey,
 * mediaKind, mimeType and label.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString

internal object WorldDraftMediaJson : (WorldDraftMedia) -> CharSequence {
  override fun invoke(item: WorldDraftMedia): CharSequence {
          val mediaKey = item.mediaKey
          val mimeType = item.mimeType
          // A null mediaKey or mimeType is passed to simpleJsonObject as a null value. The id, the
          // label and the kind's API value always go through simpleJsonString.
          return simpleJsonObject(
            "clientId" to simpleJsonString(item.id),
            "mediaKey" to mediaKey?.let { simpleJsonString(it) },
            "mediaKind" to simpleJsonString(item.kind.toApiValue()),
            "mimeType" to mimeType?.let { simpleJsonString(it) },
            "label" to simpleJsonString(item.label),
          )
        }
}
