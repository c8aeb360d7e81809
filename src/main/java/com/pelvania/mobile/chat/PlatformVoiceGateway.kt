/*
 * Opens voice sessions, either streaming recognition or synthesis of a given text, and each
 * session reports through the supplied listener.
 */
package com.pelvania.mobile.chat

interface PlatformVoiceGateway {
    fun openAsr(listener: PlatformVoiceGatewayListener): PlatformVoiceGatewaySession

    fun openTts(
        text: String,
        listener: PlatformVoiceGatewayListener,
    ): PlatformVoiceGatewaySession
}
