/*
 * Holds a space's dates, with optional per-date marks that decide which dates have moments.
 */
package com.pelvania.mobile.records

data class LifeScreenDateList(
    val spaceId: String,
    val dates: List<String>,
    val dateMarks: List<LifeScreenDateMark> = emptyList(),
    val month: String? = null,
) {
    val momentDates: List<String>
        get() = if (dateMarks.isEmpty()) {
            dates
        } else {
            dateMarks
                .filter { mark -> mark.hasMoment }
                .map { mark -> mark.productDate }
                .distinct()
        }
}
