/*
 * Provides a String callback that ignores its value.
 */
package com.pelvania.mobile.records

private class WorldFeedScreenIgnoreString : (String) -> Unit {
  override fun invoke(value: String) = Unit
}
