package com.pelvania.mobile.app

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlin.LazyThreadSafetyMode

private const val MOBILE_APP_SHELL_TAG = "MobileAppShell"
private const val MOBILE_SHELL_WARM_RESTORE_TIMEOUT_MS = 1200L
private val MobileShellChromeContentTopPadding = 68.dp
private val MobileShellSecondaryContentClearance = 64.dp

// Tracks the IME bottom inset; the collector restarts whenever the insets or density change.
@Composable
private fun rememberMobileShellImeState(): MobileShellImeState {
    val density = LocalDensity.current
    val imeInsets = WindowInsets.ime
    // Not keyed, so this object outlives density and inset changes.
    val state = remember { MobileShellImeState() }
    LaunchedEffect(density, imeInsets) {
        // Pixels become Dp inside the flow, so bottomInset never holds raw pixels. Equal values
        // are dropped, so state is not rewritten.
        snapshotFlow { imeInsets.getBottom(density) }
            .map { with(density) { it.toDp() } }
            .distinctUntilChanged()
            .collect { state.bottomInset = it }
    }
    return state
}

// The view model is resolved from the store on first access; the factory is not a remember key.
@Composable
private fun <T : ViewModel> rememberMobileShellViewModelLazy(
    store: MobileShellViewModelStore,
    key: String,
    modelClass: Class<T>,
    factory: () -> ViewModelProvider.Factory,
): Lazy<T> = remember(store, key, modelClass) {
    // NONE skips locking, so the first access must come from one thread. factory() runs at most
    // once for each store, key and class.
    lazy(LazyThreadSafetyMode.NONE) { store.get(key, modelClass, factory()) }
}
