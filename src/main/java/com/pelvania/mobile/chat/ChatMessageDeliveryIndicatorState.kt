/*
 * Three indicator states; NONE means nothing is drawn.
 */
package com.pelvania.mobile.chat

enum class ChatMessageDeliveryIndicatorState {
    NONE,
    PENDING,
    FAILED,
}
