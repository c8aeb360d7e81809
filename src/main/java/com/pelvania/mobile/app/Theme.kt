/*
 * Supplies the app's Compose theme and keeps the system bars visible while content draws edge to
 * edge. ListenBondTheme chooses dark or light mode, builds a Material color scheme and matching
 * custom colors, and provides them with a motion profile through composition locals around
 * MaterialTheme. ListenBondThemeSystemBars applies the bar setup when it enters composition, again
 * after each recomposition along with bar colors and icon contrast, and once more on disposal.
 */
package com.pelvania.mobile.app

import android.app.Activity
import android.os.Build
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * The default applies only where no ListenBondTheme provides colors; because the local is static,
 * a change in value recomposes the whole subtree below it.
 */
val LocalListenBondColors: ProvidableCompositionLocal<ListenBondColors> =
  staticCompositionLocalOf { listenBondCoreColors() }

fun applyListenBondVisibleSystemBars(
  window: Window,
  view: View,
) {
  applyListenBondSoftInputPolicy(window)
  @Suppress("DEPRECATION")
  window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
  // Passing false lets content draw behind the bars, so composables must handle insets themselves.
  WindowCompat.setDecorFitsSystemWindows(window, false)
  val insetsController = WindowCompat.getInsetsController(window, view)
  insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
  // These legacy flags mirror the edge-to-edge layout on versions that still read
  // systemUiVisibility.
  @Suppress("DEPRECATION")
  view.systemUiVisibility = listenBondVisibleSystemUiVisibilityFlags()
  insetsController.show(WindowInsetsCompat.Type.systemBars())
}

@Suppress("DEPRECATION")
fun listenBondVisibleSystemUiVisibilityFlags(): Int =
  View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

private fun applyListenBondSoftInputPolicy(window: Window) {
  // Resize the window content when the IME is shown.
  @Suppress("DEPRECATION")
  window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
}

@Composable
fun ListenBondTheme(content: @Composable () -> Unit) {
  ListenBondTheme(darkThemeOverride = null, content = content)
}

@Composable
fun ListenBondTheme(
  darkThemeOverride: Boolean?,
  content: @Composable () -> Unit,
) {
  // A non-null override wins; for example, false gives the light scheme even when the system is
  // dark.
  val isDark = darkThemeOverride ?: isSystemInDarkTheme()
  // The scheme is rebuilt only when isDark flips, and the colors only when that scheme object
  // changes.
  val materialColorScheme = remember(isDark) { resolveListenBondMaterialColorScheme(isDark) }
  val colors = remember(materialColorScheme) { listenBondCoreColors(isDark, materialColorScheme) }
  val motionProfile = rememberListenBondSystemMotionProfile()
  CompositionLocalProvider(
    LocalListenBondColors provides colors,
    LocalListenBondMotionProfile provides motionProfile,
  ) {
    MaterialTheme(
      colorScheme = materialColorScheme,
      shapes = pelvaniaShapes,
      typography = pelvaniaTypography,
      content = content,
    )
  }
}

@Composable
fun PelvaniaTheme(content: @Composable () -> Unit) = ListenBondTheme(content)

@Composable
fun ListenBondThemeSystemBars() {
  val colors = rememberListenBondColors()
  val view = LocalView.current
  // The cast yields null for a context that is not an Activity, and both effects then do nothing.
  val activity = view.context as? Activity
  DisposableEffect(view, activity) {
    val window = activity?.window
    if (window == null) {
      onDispose {}
    } else {
      applyListenBondVisibleSystemBars(window, view)
      // Reapplies the visible-bar setup as this composable leaves; failures are logged, not
      // thrown.
      onDispose {
        runCatching { applyListenBondVisibleSystemBars(window, view) }
          .onFailure { cause ->
            Log.w("PelvaniaSystemUi", "Unable to restore visible system bars", cause)
          }
      }
    }
  }
  // Runs after every successful recomposition, so bar colors and icon appearance follow theme
  // changes.
  SideEffect {
    val window = activity?.window ?: return@SideEffect
    runCatching {
      applyListenBondVisibleSystemBars(window, view)
      @Suppress("DEPRECATION")
      window.statusBarColor = listenBondTransparentArgb()
      @Suppress("DEPRECATION")
      window.navigationBarColor = listenBondTransparentArgb()
      if (Build.VERSION.SDK_INT >= 28) {
        @Suppress("DEPRECATION")
        window.navigationBarDividerColor = listenBondTransparentArgb()
      }
      if (Build.VERSION.SDK_INT >= 29) {
        window.isStatusBarContrastEnforced = false
        window.isNavigationBarContrastEnforced = false
      }
      WindowCompat.getInsetsController(window, view).apply {
        // Light appearance means dark icons: in the light theme isDark is false, so both flags
        // become true.
        isAppearanceLightStatusBars = !colors.isDark
        isAppearanceLightNavigationBars = !colors.isDark
      }
    }.onFailure { cause ->
      Log.w("PelvaniaSystemUi", "Unable to sync visible system bars", cause)
    }
  }
}
