/*
 * Function value that writes a PelvaniaPushPreferences object through the push preference store's
 * save call.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.push.PelvaniaPushPreferenceStore
import com.pelvania.mobile.push.PelvaniaPushPreferences

internal class SavePelvaniaPushPreferences(
    private val receiver: PelvaniaPushPreferenceStore,
) : (PelvaniaPushPreferences) -> Unit {
    override fun invoke(preferences: PelvaniaPushPreferences) = receiver.save(preferences)
}
