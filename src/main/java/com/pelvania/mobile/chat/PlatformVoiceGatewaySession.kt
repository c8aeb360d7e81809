/*
 * Caller's handle to an open voice session, used to stream PCM frames, finish input or cancel.
 */
package com.pelvania.mobile.chat

interface PlatformVoiceGatewaySession {
    fun sendPcm16k(frame: ByteArray)

    fun finish()

    fun cancel()
}
