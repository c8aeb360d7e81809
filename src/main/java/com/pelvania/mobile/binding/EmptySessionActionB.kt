/*
 * Returns null for every session snapshot and ignores its contents.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class EmptySessionActionB {
    suspend operator fun invoke(snapshot: NativeAuthSessionSnapshot): Any? = null
}
