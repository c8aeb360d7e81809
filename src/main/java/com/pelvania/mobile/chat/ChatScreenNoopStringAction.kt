/*
 * Holds a do-nothing lambda for a scope key and callback; onDone never runs.
 */
package com.pelvania.mobile.chat

private val ChatScreenNoopStringAction = { scopeKey: String, onDone: () -> Unit -> Unit }
