/*
 * Captures everything requestSave needs when it is constructed. Because it is a () -> Unit, it can
 * be passed wherever a plain callback is expected. latestSurfaceActive is a State, so requestSave
 * can read its value at call time. eventId, however, stays fixed to the value given at
 * construction.
 */
package com.pelvania.mobile.countdown

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * 以固定参数转调 requestSave 的函数引用。
 */
internal class RequestSaveAction(
    private val latestSurfaceActive: State<Boolean>,
    private val presentation: CountdownEventPresentation,
    private val context: Context,
    private val legacyGalleryPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val saving: MutableState<Boolean>,
    private val saveGate: CountdownDetailSaveGate,
    private val eventId: Long?,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {
    /**
     * Every call passes the same saving state, save gate and scope. Repeated calls therefore share
     * them rather than starting fresh.
     */
    override fun invoke() {
        requestSave(
            latestSurfaceActive = latestSurfaceActive,
            presentation = presentation,
            context = context,
            legacyGalleryPermissionLauncher = legacyGalleryPermissionLauncher,
            saving = saving,
            saveGate = saveGate,
            eventId = eventId,
            scope = scope,
            snackbarHostState = snackbarHostState
        )
    }
}
