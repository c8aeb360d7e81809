/*
 * Adapts the push preference store's clear call into a no-argument function value.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.push.PelvaniaPushPreferenceStore

internal class ClearPushPreferences(
    private val receiver: PelvaniaPushPreferenceStore,
) : () -> Unit {
    override fun invoke() = receiver.clear()
}
