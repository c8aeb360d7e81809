/*
 * Enumerates the three view levels a relationship ring can take.
 */
package com.pelvania.mobile.app

enum class RelationshipRingViewLevel {
    YEAR_MONTH,
    MONTH_WEEK,
    WEEK_DAY,
}
