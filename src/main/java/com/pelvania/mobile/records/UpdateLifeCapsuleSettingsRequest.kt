/*
 * Carries the reminder-setting fields; every field is nullable and defaults to null.
 */
package com.pelvania.mobile.records

data class UpdateLifeCapsuleSettingsRequest(
    val reminderEnabled: Boolean? = null,
    val reminderStartHour: Int? = null,
    val reminderEndHour: Int? = null,
)
