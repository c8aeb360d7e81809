/*
 * Uploads a journal media item's bytes to the upload intent's URL, sending the intent's required
 * headers and the media's MIME type.
 */
package com.pelvania.mobile.handbook.journal

import android.content.Context

internal fun SharedJournalRepository.uploadMediaFromContext(
  uploadIntent: JournalMediaUploadIntent,
  media: JournalMedia,
  context: Context
) {
  // The authority host and debug CA PEM are read anew on every call.
  uploadJournalMediaBytes(
    uploadUrl = uploadIntent.uploadUrl,
    bytes = media.bytes,
    requiredHeaders = uploadIntent.requiredHeaders,
    mimeType = media.mimeType,
    authorityHost = runtimeConfigProvider.read().apiAuthorityHost,
    debugCaPem =
      loadJournalDebugCaPem(context.applicationContext)
  )
}
