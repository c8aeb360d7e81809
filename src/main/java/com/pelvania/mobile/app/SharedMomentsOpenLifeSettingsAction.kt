/*
 * Forwards to the settings callback only when co-shoot interaction is active.
 */
package com.pelvania.mobile.app

private class SharedMomentsOpenLifeSettingsAction(
    private val coShootInteractionActive: Boolean,
    private val onOpenLifeSettings: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (coShootInteractionActive) {
            onOpenLifeSettings()
        }
    }
}
