/*
 * A snapshot consumer that ignores its argument and does nothing on any call.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class CoReadingSnapshotConsumer : (NativeAuthSessionSnapshot) -> Unit {
    override fun invoke(snapshot: NativeAuthSessionSnapshot) = Unit
}
