/*
 * Where and how an export is saved: collection, directories, MIME type and extension.
 */
package com.pelvania.mobile.handbook.journal

data class JournalGallerySaveDestination(
    val collection: JournalGalleryCollection,
    val publicDirectory: String,
    val relativePath: String,
    val mimeType: String,
    val extension: String,
)
