/*
 * A shared do-nothing callback that takes any Boolean and discards it.
 */
package com.pelvania.mobile.chat

internal val IgnoreRefreshResult: (Boolean) -> Unit = {}
