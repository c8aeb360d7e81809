/*
 * Describes a capability by id, kind, visibility and confirmation requirement.
 */
package com.pelvania.mobile.agent

data class ProductCapabilityDescriptor(
    val id: String,
    val kind: ProductCapabilityKind,
    val isUserVisible: Boolean,
    val requiresExplicitConfirmation: Boolean,
)
