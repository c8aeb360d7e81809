/*
 * Turns a list index into the content type of the date there.
 */
package com.pelvania.mobile.petdiary

internal class PetDiaryWeekItemContentType(
    private val contentType: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        contentType(items[index])
}
