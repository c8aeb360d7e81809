/*
 * Singleton function value that returns a new PelvaniaPushPreferences() result on every call.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.push.PelvaniaPushPreferences

internal object DefaultPushPreferences : () -> PelvaniaPushPreferences {
    override fun invoke(): PelvaniaPushPreferences = PelvaniaPushPreferences()
}
