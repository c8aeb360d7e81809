/*
 * Function object that accepts a session snapshot, does nothing with it and returns Unit, fitting
 * any (NativeAuthSessionSnapshot) -> Unit slot.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal object SnapshotIgnorer :
    (NativeAuthSessionSnapshot) -> Unit {
    override fun invoke(snapshot: NativeAuthSessionSnapshot) = Unit
}
