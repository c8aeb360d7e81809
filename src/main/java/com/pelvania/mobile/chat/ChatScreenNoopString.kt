/*
 * Holds a lambda that ignores its single String argument entirely.
 */
package com.pelvania.mobile.chat

private val ChatScreenNoopString = { value: String -> Unit }
