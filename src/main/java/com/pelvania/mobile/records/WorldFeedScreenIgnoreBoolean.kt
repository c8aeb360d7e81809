/*
 * Provides a Boolean callback that ignores its value.
 */
package com.pelvania.mobile.records

private class WorldFeedScreenIgnoreBoolean : (Boolean) -> Unit {
  override fun invoke(value: Boolean) = Unit
}
