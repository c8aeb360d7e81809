/*
 * Gives every week-day item the same constant content type, whatever its date.
 */
package com.pelvania.mobile.petdiary

object PetDiaryWeekDayContentType : (String) -> Any {
    override fun invoke(it: String): Any =
        "pet-diary-week-day"
}
