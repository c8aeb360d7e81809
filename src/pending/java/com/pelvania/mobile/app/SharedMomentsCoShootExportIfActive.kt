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
 * Same as SharedMomentsCoShootExportAction, but checks coShootInteractionActive first. When it is
 * false, startCoShootExport is never called, so captureInFlight and exportJob are left untouched
 * by this action.
 */
internal class SharedMomentsCoShootExportIfActive(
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
        if (coShootInteractionActive) {
            // The flag passed on is always true here, since this branch runs only when it is.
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
}
