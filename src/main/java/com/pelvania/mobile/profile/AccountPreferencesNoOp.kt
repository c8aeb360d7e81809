/*
 * A callback that ignores both the preferences and the synchronize flag.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAccountPreferences

private object AccountPreferencesNoOp : (NativeAccountPreferences, Boolean) -> Unit {
  override fun invoke(preferences: NativeAccountPreferences, synchronize: Boolean) = Unit
}
