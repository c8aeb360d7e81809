/*
 * Names three calendar layouts for a detail view, visible only inside this file.
 */
package com.pelvania.mobile.lifecapsule

private enum class DetailCalendarMode {
    STANDARD,
    WEEKLY_DAY,
    WEEKLY
}
