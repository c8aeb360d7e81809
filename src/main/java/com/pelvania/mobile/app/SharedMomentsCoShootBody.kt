/*
 * Shows the co-shoot content for one scope and routes its actions to the view model stored under
 * that scope's key, or to the caller's callbacks. Capture and caption taps are dropped unless the
 * route is interacting and history is not read-only. The model-backed handlers are built with that
 * same flag. Calendar, settings and export retry pass straight through.
 */
package com.pelvania.mobile.app

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvania.mobile.lifecapsule.coshoot.CoShootScope
import com.pelvania.mobile.lifecapsule.coshoot.CoShootSlotKey
import com.pelvania.mobile.lifecapsule.coshoot.CoShootUiState
import com.pelvania.mobile.lifecapsule.coshoot.CoShootViewModel

/**
 * The same-shot tab: the co-shoot day or month of the route's view model (the one its owner holds
 * under the scope's key). Read-only history and a busy route leave every action inactive.
 */
@Composable
internal fun SharedMomentsCoShootBody(
    state: CoShootUiState,
    scope: CoShootScope,
    historyReadOnly: Boolean,
    interactionActive: Boolean,
    dayScrollState: ScrollState,
    monthScrollState: ScrollState,
    onRetryExport: () -> Unit,
    onOpenCalendar: () -> Unit,
    onEditCaption: (CoShootSlotKey, String?) -> Unit,
    onStartCapture: (CoShootSlotKey) -> Unit,
    onOpenSettings: () -> Unit = {},
) {
    // Looked up by coShootViewModelKey(scope), so this is the instance kept for that scope, and
    // another scope gets its own.
    val model = viewModel<CoShootViewModel>(key = coShootViewModelKey(scope))
    val active = interactionActive && !historyReadOnly
    // A caption edit passes the slot's current caption, or null when the state has no slot under
    // that key.
    CoShootContent(
        state = state,
        scope = scope,
        isActiveSurface = active,
        onOpenCalendar = onOpenCalendar,
        onReturnToday = SharedMomentsReturnToTodayAction(active, model),
        onOpenSettings = onOpenSettings,
        onRetry = SharedMomentsLoadScopeAction(active, model, scope),
        onRetryExport = onRetryExport,
        onSwipeHour = SharedMomentsHourSwipeHandler(active, model),
        onCapture = { key -> if (active) onStartCapture(key) },
        onRetrySlot = SharedMomentsRetryHandler(active, model),
        onEditCaption = { key -> if (active) onEditCaption(key, state.slots[key]?.caption) },
        dayScrollState = dayScrollState,
        monthScrollState = monthScrollState,
        modifier = Modifier.fillMaxSize(),
    )
}
