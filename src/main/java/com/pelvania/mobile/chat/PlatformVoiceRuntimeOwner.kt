/*
 * Supplies the voice runtime, or null when there is no runtime to give.
 */
package com.pelvania.mobile.chat

internal interface PlatformVoiceRuntimeOwner {
    fun platformVoiceRuntime(): PlatformVoiceRuntime?
}
