/*
 * Display model pairing a section kind string with its body text.
 */
package com.pelvania.mobile.petdiary

data class PetDiarySectionUi(
    val kind: String,
    val body: String,
)
