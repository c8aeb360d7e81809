/*
 * Checks whether every image and video element on a page has its id in the matching readable set,
 * then fails with a message naming any that are missing. Call validateJournalExportMedia first and
 * pass its result to requireCompleteJournalExportMedia.
 */
package com.pelvania.mobile.handbook.journal

fun validateJournalExportMedia(
    elements: List<PageElement>,
    readableImageIds: Set<String>,
    readableVideoIds: Set<String>,
): JournalExportMediaValidation {
    val imageIds = elements.filterIsInstance<PageElement.ImageElement>().map { it.id }
    val videoIds = elements.filterIsInstance<PageElement.VideoElement>().map { it.id }
    // Missing ids keep the element order, and duplicate ids stay duplicated.
    return JournalExportMediaValidation(
        missingImageIds = imageIds.filterNot { it in readableImageIds },
        missingVideoIds = videoIds.filterNot { it in readableVideoIds },
    )
}

fun requireCompleteJournalExportMedia(validation: JournalExportMediaValidation) {
    // check throws IllegalStateException, and this message block runs only when validation is
    // incomplete.
    check(validation.isComplete) {
        val missingImages = validation.missingImageIds.joinToString(", ")
        val missingVideos = validation.missingVideoIds.joinToString(", ")
        // A media type with no missing ids is left out of the message.
        val missingTypes = buildList {
            if (missingImages.isNotEmpty()) add("图片：$missingImages")
            if (missingVideos.isNotEmpty()) add("视频：$missingVideos")
        }.joinToString("；")
        "手记中有媒体暂时无法读取，请重试后再导出。$missingTypes"
    }
}
