/*
 * Configures a MediaMetadataRetriever to read from the file descriptor of an already open local
 * file stream.
 */
package com.pelvania.mobile.chat

import android.media.MediaMetadataRetriever
import java.io.FileInputStream

internal class LocalVideoFrameRetrieverSetup(
    private val input: FileInputStream,
) : (MediaMetadataRetriever) -> Unit {
    override fun invoke(retriever: MediaMetadataRetriever) {
        // The stream must still be open when this runs.
        retriever.setDataSource(input.fd)
    }
}
