/*
 * Ignores the session snapshot and never yields preferences, because unsupported returns Nothing.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAccountPreferences
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private suspend fun getPreferencesUnsupported(snapshot: NativeAuthSessionSnapshot): NativeAccountPreferences {
  unsupported("getPreferences")
}
