/*
 * Creates a new null-initialised participant-mode filter state on every call, so the caller must
 * keep the returned instance.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object PelvaniaContractDiscoverParticipantMode : () -> MutableState<String?> {
    /**
     * 当前选中串听对象筛选值；初始为 null。
     */
    override fun invoke(): MutableState<String?> =
        mutableStateOf<String?>(null)
}
