/*
 * Two-valued enum that separates the SEND and RESPONSE interaction scenes.
 */
package com.pelvania.mobile.chat

enum class InteractionSceneMode {
    SEND,
    RESPONSE,
}
