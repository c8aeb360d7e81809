/*
 * Join-RTC operation that throws UnsupportedOperationException for any NativeRtcJoinRequest it
 * receives, without reading it.
 */
package com.pelvania.mobile.call

private class UnconfiguredJoinRtc : suspend (NativeRtcJoinRequest) -> Unit {
    override suspend fun invoke(request: NativeRtcJoinRequest) {
        throw UnsupportedOperationException("joinRtc is not configured")
    }
}
