/*
 * Holds reminder preferences for one space and its owning account, with a reminder hour window and
 * optional timestamps.
 */
package com.pelvania.mobile.records

data class LifeCapsuleSettings(
    val spaceId: String,
    val ownerAccountId: String,
    val reminderEnabled: Boolean,
    val reminderStartHour: Int,
    val reminderEndHour: Int,
    val createdAt: String? = null,
    val updatedAt: String? = null,
)
