/*
 * Exposes PelvaniaPushPreferenceStore.read() as a no-argument function returning
 * PelvaniaPushPreferences, reading the store on each call.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.push.PelvaniaPushPreferenceStore
import com.pelvania.mobile.push.PelvaniaPushPreferences

internal class FromContextReadPushPreferences(
    private val store: PelvaniaPushPreferenceStore,
) : () -> PelvaniaPushPreferences {
    override fun invoke() = store.read()
}
