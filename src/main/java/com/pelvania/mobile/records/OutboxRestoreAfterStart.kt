/*
 * Restores the upload outbox after process start using the current time, discarding any exception.
 */
package com.pelvania.mobile.records

internal class OutboxRestoreAfterStart(
    private val outbox: LocalUploadOutbox,
) {
    operator fun invoke() {
        runCatching { outbox.restoreAfterProcessStart(System.currentTimeMillis()) }
    }
}
