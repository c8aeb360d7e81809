package com.pelvania.mobile

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.util.Log
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import com.pelvania.mobile.app.applyListenBondVisibleSystemBars
import com.pelvania.mobile.app.rememberListenBondColors

private const val PELVANIA_STARTUP_TAG = "PelvaniaStartup"
private const val PELVANIA_SYSTEM_UI_TAG = "PelvaniaSystemUi"
private const val MOBILE_ANALYTICS_TAG = "PelvaniaAnalytics"
private const val PRODUCT_CLIENT_CONFIG_RETRY_COOLDOWN_MS = 60_000L
private const val RELATIONSHIP_MIRROR_SYNC_COOLDOWN_MS = 30_000L

@Composable
private fun ListenBondSystemBars() {
    val colors = rememberListenBondColors()
    val view = LocalView.current

    // Reruns when the view or the dark flag changes, so the bar icon colors follow theme switches.
    DisposableEffect(view, colors.isDark) {
        // Nothing is applied unless the view's context is itself an Activity, but an onDispose
        // must still be returned.
        val activity = view.context as? Activity ?: return@DisposableEffect onDispose { }
        // Any failure here, including a null window, is logged so it doesn't crash composition.
        runCatching {
            val window = activity.window!!
            window.applyListenBondVisibleSystemBars(view)
            window.setSoftInputMode(nativeAppSoftInputMode())
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.navigationBarDividerColor = Color.TRANSPARENT
            }
            // From Q on, turning off contrast enforcement stops the system drawing a scrim behind
            // the transparent bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                @Suppress("DEPRECATION")
                window.isStatusBarContrastEnforced = false
                @Suppress("DEPRECATION")
                window.isNavigationBarContrastEnforced = false
            }
            val insetsController = WindowCompat.getInsetsController(window, view)
            // Light appearance gives dark icons, so the icons stay readable on a light theme.
            insetsController.isAppearanceLightStatusBars = !colors.isDark
            insetsController.isAppearanceLightNavigationBars = !colors.isDark
        }.onFailure { error ->
            Log.w(PELVANIA_SYSTEM_UI_TAG, "Unable to sync system bar appearance", error)
        }
        // Nothing is undone on dispose; the window keeps the last applied settings.
        onDispose { }
    }
}

/**
 * Resizing keeps the focused input visible above the keyboard.
 */
fun nativeAppSoftInputMode(): Int = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
