package com.pelvania.mobile.handbook

/** One manuscript transition. Disabled outcomes carry no target pager coordinate. */
sealed class JournalBookStep {
    data class Navigate(val anchor: JournalBookAnchor) : JournalBookStep()

    data class CreateHandnoteDraft(val afterPageKey: String) : JournalBookStep()

    /**
     * A data object is one shared instance, so equality needs no fields.
     */
    data object Disabled : JournalBookStep()
}
