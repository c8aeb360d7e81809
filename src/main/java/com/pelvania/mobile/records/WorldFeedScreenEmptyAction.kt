/*
 * Provides a no-argument callback that does nothing.
 */
package com.pelvania.mobile.records

private class WorldFeedScreenEmptyAction : () -> Unit {
  override fun invoke() = Unit
}
