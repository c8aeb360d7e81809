package com.pelvania.mobile.handbook.journal

/**
 * Returns true for elements to leave out; the edited text element is matched by id, not by
 * instance.
 */
private class EditingTextExclusion(
    private val editingTextElement: PageElement.TextElement?,
) : (PageElement) -> Boolean {
    // Format elements, blank text elements and the text element being edited stay off the committed canvas.
    override fun invoke(element: PageElement): Boolean =
        element is PageElement.FormatElement ||
            (element is PageElement.TextElement &&
                (element.text.isBlank() || element.id == editingTextElement?.id))
}
