/*
 * Converts a recorded voice draft into an outgoing chat media draft, and deletes a recorded
 * draft's local file.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.records.LifeScreenVoiceDraft
import java.io.File

/**
 * Kind is always "voice-note"; the source label defaults to "hold-to-talk".
 */
internal fun LifeScreenVoiceDraft.toChatVoiceNoteDraft(
    source: String = "hold-to-talk",
): ChatOutgoingMediaDraft =
    ChatOutgoingMediaDraft(
        kind = "voice-note",
        mimeType = mimeType,
        bytes = bytes,
        durationMs = durationMs,
        source = source,
    )

internal fun deleteRecordedVoiceDraftFile(localFilePath: String?) {
    val path = localFilePath?.trim().orEmpty()
    // A null or blank path does nothing.
    if (path.isEmpty()) return
    // Both exceptions and a false result from delete are ignored.
    runCatching { File(path).delete() }
}
