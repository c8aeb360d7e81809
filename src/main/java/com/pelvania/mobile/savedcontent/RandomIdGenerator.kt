package com.pelvania.mobile.savedcontent

import java.util.UUID

/** Generates random UUID strings. */
internal object RandomIdGenerator : () -> String {
  /**
   * Returns a new random UUID string.
   */
  override fun invoke(): String = UUID.randomUUID().toString()
}
