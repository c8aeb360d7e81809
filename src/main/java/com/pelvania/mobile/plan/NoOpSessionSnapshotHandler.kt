/*
 * Takes a session snapshot and does nothing with it, so the snapshot is discarded.
 */
package com.pelvania.mobile.plan

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal object NoOpSessionSnapshotHandler : (NativeAuthSessionSnapshot) -> Unit {
    override fun invoke(snapshot: NativeAuthSessionSnapshot) {
    }
}
