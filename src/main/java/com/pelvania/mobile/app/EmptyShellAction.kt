/*
 * A shared no-op action for callers that need an empty callback.
 */
package com.pelvania.mobile.app

private val EmptyShellAction: () -> Unit = {}
