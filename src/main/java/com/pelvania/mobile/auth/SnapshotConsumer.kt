package com.pelvania.mobile.auth

/**
 * Ignores every snapshot it receives, so invoking it has no effect.
 */
private object SnapshotConsumer : (NativeAuthSessionSnapshot) -> Unit {
    override fun invoke(it: NativeAuthSessionSnapshot) = Unit
}

/** Snapshot callback that ignores the snapshot. */
internal val ignoreSnapshot: (NativeAuthSessionSnapshot) -> Unit = {}
