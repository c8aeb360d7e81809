/*
 * As a data class, keys with equal scope and month are equal and hash alike.
 */
package com.pelvania.mobile.records

internal data class LifeScreenCalendarCacheKey(
    val scope: LifeCapsuleRequestScope,
    val productMonth: String,
)
