/*
 * Names a relationship pet, its species, and its visual preset id.
 */
package com.pelvania.mobile.auth

data class NativeRelationshipPetCoreIdentity(
    val displayName: String,
    val species: String,
    val visualPresetId: String,
)
