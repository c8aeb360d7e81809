/*
 * Day-number sizes in design sp, from largest to smallest.
 */
package com.pelvania.mobile.countdown

enum class CountdownDayNumberScale(val designSp: Float) {
    LARGE(designSp = 120.0f),
    MEDIUM(designSp = 104.0f),
    SMALL(designSp = 88.0f),
    COMPACT(designSp = 72.0f)
}
