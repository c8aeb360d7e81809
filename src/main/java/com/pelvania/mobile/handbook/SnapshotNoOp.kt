/*
 * Ignores every snapshot it receives and returns Unit, so a save step wired to it persists
 * nothing.
 */
package com.pelvania.mobile.handbook

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private object SnapshotNoOp : (NativeAuthSessionSnapshot) -> Unit {
    override fun invoke(snapshot: NativeAuthSessionSnapshot) = Unit
}
