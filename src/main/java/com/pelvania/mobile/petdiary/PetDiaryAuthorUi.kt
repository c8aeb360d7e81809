/*
 * Holds a pet author's display fields; avatarUrl defaults to null.
 */
package com.pelvania.mobile.petdiary

data class PetDiaryAuthorUi(
    val petId: String,
    val petKind: String,
    val displayName: String,
    val petTag: String,
    val avatarUrl: String? = null,
)
