/*
 * Carries an entry's identity, owner and section, without its text.
 */
package com.pelvania.mobile.handbook

internal data class RelationshipHandbookManualMeta(
    val entryId: String,
    val ownerAccountId: String,
    val sectionId: String,
)
