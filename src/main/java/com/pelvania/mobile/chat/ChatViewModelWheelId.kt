package com.pelvania.mobile.chat

import java.util.UUID

/** Generates a client-side wheel id. */
internal data object ChatViewModelWheelId : () -> String {
    /**
     * Yields "wheel-" plus a random 36-character UUID, new per call.
     */
    override fun invoke(): String = "wheel-${UUID.randomUUID()}"
}
