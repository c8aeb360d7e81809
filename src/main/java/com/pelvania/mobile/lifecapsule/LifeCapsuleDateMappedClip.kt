/*
 * Pairs a calendar date with an optional clip, so a date can appear without one.
 */
package com.pelvania.mobile.lifecapsule

import java.time.LocalDate

data class LifeCapsuleDateMappedClip(
    val date: LocalDate,
    val clip: LifeCapsuleClip?
)
