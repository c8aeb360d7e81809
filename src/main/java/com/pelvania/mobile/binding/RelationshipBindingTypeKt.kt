/*
 * Prefers the trimmed non-blank label, else the known type's display label, else null.
 */
@file:JvmName("RelationshipBindingTypeKt")

package com.pelvania.mobile.binding

fun relationshipBindingDisplayLabel(
    relationshipType: String?,
    relationshipLabel: String?,
): String? = relationshipLabel?.trim()?.takeIf { it.isNotEmpty() }
    ?: RelationshipBindingType.fromWire(relationshipType)?.displayLabel
