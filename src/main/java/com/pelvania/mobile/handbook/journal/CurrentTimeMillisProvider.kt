/*
 * Supplies the current wall-clock time in epoch milliseconds as a function value.
 */
package com.pelvania.mobile.handbook.journal

private object CurrentTimeMillisProvider : () -> Long {
  override fun invoke(): Long = System.currentTimeMillis()
}
