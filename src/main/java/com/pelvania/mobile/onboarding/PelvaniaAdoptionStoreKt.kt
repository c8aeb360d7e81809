/*
 * Defines default adoption names and picks the user's call name from an optional gender.
 */
package com.pelvania.mobile.onboarding

const val PELVANIA_ADOPTION_DEFAULT_NAME = "聆伴"

const val PELVANIA_ADOPTION_DEFAULT_CALL_NAME = "朋友"

fun pelvaniaAdoptionDefaultCallName(gender: String?): String =
    when {
        // Gender is trimmed and matched case-insensitively, and null or any other value gives the
        // default call name.
        gender?.trim()?.equals("male", ignoreCase = true) == true -> "爸爸"
        gender?.trim()?.equals("female", ignoreCase = true) == true -> "妈妈"
        else -> PELVANIA_ADOPTION_DEFAULT_CALL_NAME
    }
