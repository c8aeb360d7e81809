/*
 * Binds one quick action to a handler and passes that action's key when invoked.
 */
package com.pelvania.mobile.call

internal class NativeCoReadingCallControlRowAction(
  private val onAction: (NativeCallQuickActionKey) -> Unit,
  private val action: NativeCallQuickActionModel
) : () -> Unit {
  override fun invoke() {
    onAction(action.key)
  }
}
