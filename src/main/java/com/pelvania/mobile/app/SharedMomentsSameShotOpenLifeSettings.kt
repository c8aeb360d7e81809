/*
 * Opens settings only when the same-shot route flag captured at construction is true.
 */
package com.pelvania.mobile.app

internal class SharedMomentsSameShotOpenLifeSettings(
    private val sameShotRouteActive: Boolean,
    private val onOpenLifeSettings: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (sameShotRouteActive) {
            onOpenLifeSettings()
        }
    }
}
