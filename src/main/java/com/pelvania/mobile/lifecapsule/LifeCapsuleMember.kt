/*
 * Holds one member's id, name and tone, all required strings.
 */
package com.pelvania.mobile.lifecapsule

data class LifeCapsuleMember(
    val id: String,
    val name: String,
    val tone: String,
)
