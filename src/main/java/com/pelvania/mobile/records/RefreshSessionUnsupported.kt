/*
 * Refresh handler that ignores its snapshot and hands off to unsupportedWorldMethod with the name
 * refreshSession.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal suspend fun refreshSessionUnsupported(snapshot: NativeAuthSessionSnapshot) {
  unsupportedWorldMethod("refreshSession")
}
