package com.pelvania.mobile.app

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.plan.PelvaniaContractRoute
import com.pelvania.mobile.profile.ProfileSettingsRoute
import com.pelvania.mobile.records.LifeScreenRouteSurface

@Composable
private fun MobileShellSceneRouteContent(
    surface: MobileAppShellSurface,
    imeState: MobileShellImeState,
    imeVisible: Boolean,
    surfaceModifier: Modifier,
    contentBottomPadding: Dp,
    isActiveSurface: Boolean,
    directRootTabTarget: MobileAppShellSurface?,
    lifeScreenRouteSurface: LifeScreenRouteSurface?,
    transitionActive: Boolean,
    prewarmRouteContent: Boolean,
    routeTopChromeInset: Dp = 0.dp,
    renderSurface: @Composable (
        surface: MobileAppShellSurface,
        modifier: Modifier,
        bottomPadding: Dp,
        useBuiltInScaffold: Boolean,
        lifeScreenRouteSurface: LifeScreenRouteSurface?,
        transitionActive: Boolean,
        prewarmRouteContent: Boolean,
        routeTopChromeInset: Dp,
        profileRouteOverrides: MobileShellProfileRouteOverrides,
    ) -> Unit,
    profileSettingsRouteOverride: ProfileSettingsRoute? = null,
    profileSettingsPreviousRouteOverride: ProfileSettingsRoute? = null,
    pelvaniaContractRouteOverride: PelvaniaContractRoute? = null,
    coReadingRecordIdOverride: String? = null,
    privateSavedContentItemIdOverride: String? = null,
) {
    // Hidden prewarm route hosts never reserve the keyboard inset; only the
    // active surface that owns the root tab applies the IME bottom inset.
    val keepInactivePrewarmInsetsWarm = false
    // With the keep-warm flag false, any prewarm host suppresses the inset, whatever
    // isActiveSurface says.
    val suppressPrewarmInsets = prewarmRouteContent && !keepInactivePrewarmInsetsWarm
    val inlineInsetActive = isActiveSurface && !suppressPrewarmInsets &&
        (directRootTabTarget == null || directRootTabTarget == surface)
    // During root-tab switches both the outgoing and incoming surfaces stay
    // composed; only the targeted surface counts as visually active.
    val visualSurfaceActive = isActiveSurface &&
        (directRootTabTarget == null || directRootTabTarget == surface)
    // CHAT never takes the shell IME inset here; it always keeps contentBottomPadding.
    val sceneBottomInset = if (
        inlineInsetActive &&
        imeVisible &&
        surface != MobileAppShellSurface.CHAT
    ) {
        imeState.bottomInset.value
    } else {
        0.dp
    }
    // The padding is added only for a positive inset, so with a zero inset the caller's modifier
    // passes through unchanged.
    val sceneSurfaceModifier =
        if (sceneBottomInset > 0.dp) surfaceModifier.padding(bottom = sceneBottomInset) else surfaceModifier
    // While the keyboard inset applies, it replaces contentBottomPadding instead of adding to it,
    // so the regular bottom padding is dropped until the IME hides.
    val sceneContentBottomPadding = if (
        inlineInsetActive &&
        imeVisible &&
        surface != MobileAppShellSurface.CHAT
    ) {
        sceneBottomInset
    } else {
        contentBottomPadding
    }
    MobileShellSceneActivityScope(
        isActiveSurface = isActiveSurface,
        directRootTabTarget = directRootTabTarget,
        surface = surface,
        transitionActive = transitionActive,
    ) {
        // The visual-activity flag is passed as useBuiltInScaffold, so only the targeted surface
        // gets the built-in scaffold while both surfaces are composed during a tab switch.
        renderSurface(
            surface,
            sceneSurfaceModifier,
            sceneContentBottomPadding,
            visualSurfaceActive,
            lifeScreenRouteSurface,
            transitionActive,
            prewarmRouteContent,
            routeTopChromeInset,
            MobileShellProfileRouteOverrides(
                profileSettingsRouteOverride,
                profileSettingsPreviousRouteOverride,
                pelvaniaContractRouteOverride,
                coReadingRecordIdOverride,
                privateSavedContentItemIdOverride,
            ),
        )
    }
}

// Narrows the provided surface-activity flag to the scene targeted by the current root tab.
@Composable
private fun MobileShellSceneActivityScope(
    isActiveSurface: Boolean,
    directRootTabTarget: MobileAppShellSurface?,
    surface: MobileAppShellSurface,
    transitionActive: Boolean,
    content: @Composable () -> Unit,
) {
    val sceneActivationAllowed = isActiveSurface &&
        (directRootTabTarget == null || directRootTabTarget == surface)
    // The outer localMobileSurfaceActive is ANDed in, so a nested scope can only narrow activity
    // and never re-activate a scene that an enclosing scope marked inactive.
    val sceneActive = shouldRenderMobileShellRouteContent(
        surfaceActive = localMobileSurfaceActive.current && sceneActivationAllowed,
        transitionActive = transitionActive,
    )
    CompositionLocalProvider(localMobileSurfaceActive provides sceneActive) {
        content()
    }
}
