/*
 * Turns a list index into the key of the date at that position.
 */
package com.pelvania.mobile.petdiary

internal class PetDiaryWeekItemKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
