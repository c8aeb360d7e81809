/*
 * Holds one consumer's acknowledgement: two lists of event ids and a timestamp string.
 */
package com.pelvania.mobile.chat

data class ChatRealtimeAck(
    val consumerId: String,
    val ackedEventIds: List<String>,
    val alreadyAckedEventIds: List<String>,
    val acknowledgedAt: String
)
