/*
 * Flags which kinds of record exist on one date.
 */
package com.pelvania.mobile.records

data class LifeScreenDateMark(
    val productDate: String,
    val hasSetlog: Boolean,
    val hasMoment: Boolean,
)
