/*
 * Holds a lambda that ignores its Boolean pressed flag entirely.
 */
package com.pelvania.mobile.chat

private val ChatScreenNoopBoolean = { isPressed: Boolean -> Unit }
