/*
 * Holds a no-argument lambda that does nothing and returns Unit.
 */
package com.pelvania.mobile.chat

private val ChatScreenNoop = { Unit }
