package com.pelvania.mobile.plan

import java.time.Instant

/**
 * Advances server time by elapsed-realtime deltas, never by the device wall clock.
 */
data class PelvaniaContractServerClock(
    val serverTimeAtReceipt: Instant,
    val elapsedRealtimeAtReceiptMillis: Long,
) {
    // Elapsed time before the receipt moment is clamped to zero.
    fun now(elapsedRealtimeMillis: Long): Instant {
        // Example: receipt at 1,000 ms, call at 4,500 ms yields serverTimeAtReceipt plus 3,500 ms.
        val accountedDurationMillis =
            (elapsedRealtimeMillis - elapsedRealtimeAtReceiptMillis).coerceAtLeast(0L)
        return serverTimeAtReceipt.plusMillis(accountedDurationMillis)
    }

    companion object {
        // Returns null when the server time cannot be parsed as an ISO-8601 instant.
        fun from(
            serverTime: String,
            elapsedRealtimeMillis: Long,
        ): PelvaniaContractServerClock? {
            val parsedServerTime = runCatching { Instant.parse(serverTime) }.getOrNull() ?: return null
            return PelvaniaContractServerClock(
                serverTimeAtReceipt = parsedServerTime,
                elapsedRealtimeAtReceiptMillis = elapsedRealtimeMillis,
            )
        }
    }
}
