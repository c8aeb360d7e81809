package com.pelvania.mobile

import androidx.lifecycle.lifecycleScope

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

import kotlinx.coroutines.launch

private class RenderShellCompleteCoReading(
    private val activity: MainActivity,
    private val shellSession: NativeAuthSessionSnapshot?
) : () -> Unit {
    override fun invoke() {
        activity.lifecycleScope.launch {
            shellSession?.let {
                activity.nativeCallViewModel.completeCoReadingIfReady().join()
            }
        }
    }
}
