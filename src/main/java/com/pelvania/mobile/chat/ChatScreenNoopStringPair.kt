/*
 * Holds a lambda that ignores both of its String arguments.
 */
package com.pelvania.mobile.chat

private val ChatScreenNoopStringPair = { first: String, second: String -> Unit }
