/*
 * Holds one pet diary entry for display and derives its labels, combined body and summary from
 * stored fields on every access. The feedback-target list depends on which sections the entry has.
 */
package com.pelvania.mobile.petdiary

data class PetDiaryUi(
    val id: String,
    val petId: String,
    val petKind: String,
    val author: PetDiaryAuthorUi,
    val diaryProductDate: String,
    val title: String,
    val hasUnread: Boolean,
    val weekday: String? = null,
    val sections: List<PetDiarySectionUi> = emptyList(),
) {
    val diaryDate: String get() = diaryProductDate
    val dateLabel: String get() = formatPetDiaryDateLabel(diaryProductDate)
    val detailTitle: String get() = "$dateLabel · ${author.displayName}"
    /**
     * Sections are joined with a blank line between them, so an empty section list gives an empty
     * body.
     */
    val body: String get() = sections.joinToString("\n\n") { it.body }
    /**
     * Takes the first non-blank line: a body of "\n  \nHi" gives "Hi". With no such line, orEmpty
     * returns "".
     */
    val summary: String get() = body.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty()
    /**
     * Any petKind other than "relationship" gets the personal label, including unknown or empty
     * values.
     */
    val diaryTypeLabel: String get() = if (petKind == "relationship") "关系宠物" else "个人宠物"

    val visibleModulesForFeedback: List<Pair<String, String>>
        get() = buildList {
            // The private-addendum target is listed first, and only when such a section exists.
            // The other three targets are always appended in this fixed order.
            if (sections.any { it.kind == "private_addendum" }) {
                add(PetDiaryFeedbackTarget.PRIVATE_ADDENDUM.wireValue to PetDiaryFeedbackTarget.PRIVATE_ADDENDUM.displayName)
            }
            add(PetDiaryFeedbackTarget.VOICE_STYLE.wireValue to PetDiaryFeedbackTarget.VOICE_STYLE.displayName)
            add(PetDiaryFeedbackTarget.ADDRESSING.wireValue to PetDiaryFeedbackTarget.ADDRESSING.displayName)
            add(PetDiaryFeedbackTarget.OTHER.wireValue to PetDiaryFeedbackTarget.OTHER.displayName)
        }
}
