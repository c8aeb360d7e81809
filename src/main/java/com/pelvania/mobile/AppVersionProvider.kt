/*
 * Supplies a fixed app version string as a no-argument function.
 */
package com.pelvania.mobile

internal object AppVersionProvider : () -> String {
  override fun invoke(): String = "0.1.0"
}
