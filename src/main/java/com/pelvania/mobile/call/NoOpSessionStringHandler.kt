/*
 * Two-argument handler taking a session snapshot and a string, which ignores both and always
 * returns null.
 */
package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private object NoOpSessionStringHandler : (NativeAuthSessionSnapshot, String) -> Void? {
    override fun invoke(snapshot: NativeAuthSessionSnapshot, value: String): Void? = null
}
