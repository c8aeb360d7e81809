/*
 * Merges the text element being edited into the exported page: null keeps the page, blank text is
 * removed, and any other text is written.
 */
package com.pelvania.mobile.handbook.journal

/**
 * 合入正在编辑的文本：空白文本从页面移除，非空文本写入页面。
 */
internal fun journalExportSnapshot(
    page: JournalPage,
    editingTextElement: PageElement.TextElement?,
): JournalPage = when {
    editingTextElement == null -> page
    editingTextElement.text.isBlank() -> page.withoutElement(editingTextElement.id)
    else -> page.withElement(editingTextElement)
}
