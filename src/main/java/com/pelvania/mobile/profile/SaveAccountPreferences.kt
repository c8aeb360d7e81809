/*
 * Function value that hands account preferences and the registered flag to the push preference
 * store together, passing both through unchanged.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAccountPreferences
import com.pelvania.mobile.push.PelvaniaPushPreferenceStore

internal class SaveAccountPreferences(
    private val receiver: PelvaniaPushPreferenceStore,
) : (NativeAccountPreferences, Boolean) -> Unit {
    override fun invoke(preferences: NativeAccountPreferences, registered: Boolean) {
        receiver.saveAccountPreferences(preferences, registered)
    }
}
