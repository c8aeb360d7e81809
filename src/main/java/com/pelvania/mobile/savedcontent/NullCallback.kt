package com.pelvania.mobile.savedcontent

/** Callback that always yields null. */
private object NullCallback : () -> String? {
  /**
   * Returns null.
   */
  override fun invoke(): String? = null
}
