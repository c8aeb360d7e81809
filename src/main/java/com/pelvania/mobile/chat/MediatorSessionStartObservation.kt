/*
 * Records a mediator session start's status with optional message and thread details.
 */
package com.pelvania.mobile.chat

data class MediatorSessionStartObservation(
    val status: String,
    val messageId: String?,
    val threadId: String?,
    val messageText: String?,
)
