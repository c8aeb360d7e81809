/*
 * One diary section is a kind string paired with its body text.
 */
package com.pelvania.mobile.auth

data class NativePetDiarySection(
    val kind: String,
    val body: String,
)
