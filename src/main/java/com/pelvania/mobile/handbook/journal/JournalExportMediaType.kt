/*
 * Pairs each export format with its MIME type, file extension, public directory name and gallery
 * collection, so choosing one value fixes all four.
 */
package com.pelvania.mobile.handbook.journal

enum class JournalExportMediaType(
    val mimeType: String,
    val extension: String,
    val publicDirectory: String,
    val galleryCollection: JournalGalleryCollection,
) {
    PNG_IMAGE(
        mimeType = "image/png",
        extension = "png",
        publicDirectory = "Pictures",
        galleryCollection = JournalGalleryCollection.IMAGES,
    ),
    MP4_VIDEO(
        mimeType = "video/mp4",
        extension = "mp4",
        publicDirectory = "Movies",
        galleryCollection = JournalGalleryCollection.VIDEOS,
    ),
}
