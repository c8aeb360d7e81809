/*
 * Calls onStaged once, directly in the caller's coroutine, then returns.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.coShootConfirmCaptureStaged(
    onStaged: () -> Unit,
) {
    onStaged()
}
