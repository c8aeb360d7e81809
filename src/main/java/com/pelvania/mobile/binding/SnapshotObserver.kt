/*
 * A snapshot listener that accepts every session snapshot and does nothing with it.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private object SnapshotObserver : (NativeAuthSessionSnapshot) -> Unit {
    override fun invoke(snapshot: NativeAuthSessionSnapshot) = Unit
}
