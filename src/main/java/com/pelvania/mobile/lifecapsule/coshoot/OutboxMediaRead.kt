package com.pelvania.mobile.lifecapsule.coshoot

/**
 * The cap of 33_554_432 bytes is 32 × 1024 × 1024.
 */
internal class OutboxMediaRead(
    private val repository: CoShootRepository,
    private val path: String
) {
    // Reads at most 32 MiB of media from inside the outbox.
    fun execute(): ByteArray = repository.localUploadOutbox.readMediaBytesInsideOutbox(
        path,
        33_554_432L
    )
}
