/*
 * Bound to one action model; a click forwards that model's key to the handler.
 */
package com.pelvania.mobile.call

internal class NativeImmersiveDockActionClickTwo(
    private val onAction: (NativeCallQuickActionKey) -> Unit,
    private val action: NativeCallQuickActionModel,
) : () -> Unit {
    override fun invoke() {
        onAction(action.key)
    }
}
