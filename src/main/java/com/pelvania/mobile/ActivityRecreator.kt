/*
 * Exposes recreating the held MainActivity as a plain no-argument function value.
 */
package com.pelvania.mobile

internal class ActivityRecreator(
  private val activity: MainActivity,
) : () -> Unit {
  override fun invoke() {
    activity.recreate()
  }
}
