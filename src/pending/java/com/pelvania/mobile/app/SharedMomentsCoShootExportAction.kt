package com.pelvania.mobile.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelvania.mobile.lifecapsule.coshoot.CoShootScope
import com.pelvania.mobile.lifecapsule.coshoot.CoShootUiState
import com.pelvania.mobile.lifecapsule.coshoot.CoShootViewModel
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Forwards straight to startCoShootExport with no gate of its own. coShootInteractionActive is
 * passed through, not checked here. Contrast SharedMomentsCoShootExportIfActive, which skips the
 * call when inactive. The flag is captured at construction, not read live.
 */
private class SharedMomentsCoShootExportAction(
    private val coShootInteractionActive: Boolean,
    private val coShootViewModel: CoShootViewModel,
    private val coroutineScope: CoroutineScope,
    private val captureInFlight: MutableState<Boolean>,
    private val coShootState: State<CoShootUiState>,
    private val context: Context,
    private val currentScopeRef: AtomicReference<CoShootScope?>,
    private val colors: ListenBondColors,
    private val exportJob: MutableState<Job?>,
) : () -> Unit {
    override fun invoke() {
        startCoShootExport(
            enabled = coShootInteractionActive,
            model = coShootViewModel,
            scope = coroutineScope,
            captureInFlight = captureInFlight,
            coShootState = coShootState,
            appContext = context,
            currentScopeRef = currentScopeRef,
            colors = colors,
            exportJob = exportJob,
        )
    }
}
