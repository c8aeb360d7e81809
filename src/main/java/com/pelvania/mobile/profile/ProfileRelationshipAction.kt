/*
 * Pairs an action kind with its label and whether it is enabled.
 */
package com.pelvania.mobile.profile

data class ProfileRelationshipAction(
    val kind: ProfileRelationshipActionKind,
    val label: String,
    val enabled: Boolean,
)
