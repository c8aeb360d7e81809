/*
 * A callback that discards any push preferences passed to it.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.push.PelvaniaPushPreferences

private object PushPreferencesNoOp : (PelvaniaPushPreferences) -> Unit {
  override fun invoke(it: PelvaniaPushPreferences) = Unit
}
