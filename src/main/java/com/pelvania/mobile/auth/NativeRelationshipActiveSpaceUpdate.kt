/*
 * Carries an account id and changed flag; space id, type and switch time default to null.
 */
package com.pelvania.mobile.auth

data class NativeRelationshipActiveSpaceUpdate(
    val accountId: String,
    val activeSpaceId: String? = null,
    val activeSpaceType: String? = null,
    val changed: Boolean,
    val switchedAt: String? = null,
)
