/*
 * Holds the pet identity and display text for a diary author, with avatarUrl defaulting to null
 * when it is not supplied.
 */
package com.pelvania.mobile.auth

data class NativePetDiaryAuthorSnapshot(
    val petId: String,
    val petKind: String,
    val displayName: String,
    val petTag: String,
    val avatarUrl: String? = null
)
