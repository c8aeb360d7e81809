/*
 * Holds a lambda that ignores one String and two Boolean flags.
 */
package com.pelvania.mobile.chat

private val ChatScreenNoopStringFlags = { value: String, first: Boolean, second: Boolean -> Unit }
