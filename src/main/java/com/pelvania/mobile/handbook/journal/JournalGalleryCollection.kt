/*
 * Gallery collection an export is saved into: images or videos.
 */
package com.pelvania.mobile.handbook.journal

enum class JournalGalleryCollection {
    IMAGES,
    VIDEOS,
}
