/*
 * Value holder for an aftercare session's state; fields after status are optional and default to
 * null or false.
 */
package com.pelvania.mobile.chat

data class AftercareSessionSummary(
    val aftercareId: String,
    val triggerReason: String,
    val status: String,
    val ownChoice: String? = null,
    val counterpartChoiceKnown: Boolean = false,
    val counterpartWantsContact: Boolean = false,
    val reminderScheduledAt: String? = null,
)
