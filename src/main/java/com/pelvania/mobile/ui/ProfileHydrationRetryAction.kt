/*
 * Retries profile hydration: invoke() passes the current session snapshot to the suspend retry
 * callback through launchBusyAction, sharing the busy, error and helper states.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import kotlinx.coroutines.CoroutineScope

/** 领域行为：重试 Profile Hydration */
internal class ProfileHydrationRetryAction(
    private val currentSession: NativeAuthSessionSnapshot?,
    private val onRetryProfileHydration: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val errorText: MutableState<String>,
    private val helperText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // A null session throws IllegalStateException right here, before launchBusyAction is
        // called, so nothing is launched and busy is left unchanged.
        val snapshot = currentSession ?: error("缺少账号会话，请重新登录")
        launchBusyAction(
            scope = scope,
            busy = busy,
            errorText = errorText,
            helperText = helperText,
            clearHelperTextOnStart = true,
            action = { onRetryProfileHydration(snapshot) },
        )
    }
}
