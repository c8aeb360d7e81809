package com.pelvania.mobile.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.home.HomeInactivePreviewScreen
import com.pelvania.mobile.home.HomeUiState
import com.pelvania.mobile.plan.PelvaniaContractRoute
import com.pelvania.mobile.profile.ProfileSettingsRoute
import com.pelvania.mobile.records.LifeScreenRouteSurface

private val MobileShellSecondaryContentClearance = 64.dp

@Composable
private fun MobileShellSceneSurface(
  surface: MobileAppShellSurface,
  imeState: MobileShellImeState,
  statusBarInset: Dp,
  contentBottomPadding: Dp,
  navigationBarInset: Dp,
  lifeScreenRouteSurface: LifeScreenRouteSurface,
  relationshipBound: Boolean = true,
  sharedMomentsActiveTab: SharedMomentsChromeTab = SharedMomentsChromeTab.SAME_SHOT,
  sharedMomentsCaptureHostFullBleed: Boolean? = null,
  sharedMomentsCaptureActive: Boolean = false,
  homeState: HomeUiState = HomeUiState(),
  showChrome: Boolean,
  headerActions: (@Composable () -> Unit)? = null,
  headerTitleOverride: String? = null,
  onBack: () -> Unit,
  isActiveSurface: Boolean,
  directRootTabTarget: MobileAppShellSurface?,
  renderMode: MobileShellSceneRenderMode,
  tabs: List<MobileAppTabContent> = emptyList(),
  selectedTab: MobileAppTab = MobileAppTab.HOME,
  imeVisible: Boolean = false,
  windowSizeClass: ListenBondWindowSizeClass = ListenBondWindowSizeClass.COMPACT,
  profileSettingsChromeVisible: Boolean = true,
  fullscreenOverlayPresented: Boolean = false,
  transitionActive: Boolean = false,
  prewarmRouteContent: Boolean = false,
  onSelectTab: (MobileAppTab) -> Unit = {},
  onOpenMemoryAlbum: () -> Unit = {},
  onOpenPelvaniaContract: () -> Unit = {},
  onOpenLifeCapsule: () -> Unit = {},
  onOpenLifeScreen: () -> Unit = {},
  profileSettingsRouteOverride: ProfileSettingsRoute? = null,
  profileSettingsPreviousRouteOverride: ProfileSettingsRoute? = null,
  pelvaniaContractRouteOverride: PelvaniaContractRoute? = null,
  coReadingRecordIdOverride: String? = null,
  privateSavedContentItemIdOverride: String? = null,
  renderSurface: @Composable (
    MobileAppShellSurface,
    Modifier,
    Dp,
    Boolean,
    LifeScreenRouteSurface,
    Boolean,
    Boolean,
    Dp,
    MobileShellProfileRouteOverrides,
  ) -> Unit,
) {
  val colors: ListenBondColors = rememberListenBondColors()
  val motionProfile = rememberListenBondMotionProfile()
  // Only PROFILE_SETTINGS can have its navigation chrome switched off by
  // profileSettingsChromeVisible. Every other surface ignores that flag.
  val showBottomBarFromWindowClass = mobileShellShouldRenderBottomBar(surface, imeVisible, windowSizeClass) &&
    (surface != MobileAppShellSurface.PROFILE_SETTINGS || profileSettingsChromeVisible)
  val showNavigationRailFromWindowClass = windowSizeClass == ListenBondWindowSizeClass.MEDIUM && mobileShellShowsBottomBar(surface) &&
    (surface != MobileAppShellSurface.PROFILE_SETTINGS || profileSettingsChromeVisible)
  val showNavigationDrawerFromWindowClass = windowSizeClass == ListenBondWindowSizeClass.EXPANDED && mobileShellShowsBottomBar(surface) &&
    (surface != MobileAppShellSurface.PROFILE_SETTINGS || profileSettingsChromeVisible)
  // imeVisible is already passed into the bottom-bar check, so this line only adds the overlay
  // condition. The rail and drawer test imeVisible themselves below.
  val showBottomBar = showBottomBarFromWindowClass && !fullscreenOverlayPresented
  val showNavigationRail = showNavigationRailFromWindowClass && !imeVisible && !fullscreenOverlayPresented
  val showNavigationDrawer = showNavigationDrawerFromWindowClass && !imeVisible && !fullscreenOverlayPresented
  // The drawer is checked first. The rail and drawer need MEDIUM and EXPANDED respectively, so at
  // most one is shown. The width becomes the content's start padding, keeping content clear of the
  // side chrome.
  val navChromeWidth = when {
    showNavigationDrawer -> ListenBondNavigationDrawerWidth
    showNavigationRail -> ListenBondNavigationRailWidth
    else -> 0.dp
  }
  val bottomBarAlpha = if (showBottomBar) 1f else 0f
  // Root chrome stays visible during a scene transition, not only on the active surface.
  val showNavigationRootChrome = isActiveSurface || transitionActive
  val showBackButton = showChrome && mobileShellShowsBackButton(surface)
  val chapterHeaderTitle = mobileShellSurfaceHeaderTitle(
    surface,
    relationshipBound,
    showChrome,
    headerTitleOverride,
  )
  // This reserves room for the secondary top bar so scrolling content starts below it. It depends
  // only on showBackButton, so the space is kept even when no title is drawn.
  val backClearanceHeight = if (showBackButton) MobileShellSecondaryContentClearance else 0.dp
  // CHAT drops its bottom padding while the IME is visible.
  val scrollContentBottomPadding = if (surface == MobileAppShellSurface.CHAT && imeVisible) 0.dp else contentBottomPadding
  val fullBleedContent = mobileShellLifeSurfaceUsesFullBleed(
    surface,
    sharedMomentsActiveTab,
    sharedMomentsCaptureActive,
    sharedMomentsCaptureHostFullBleed,
    isActiveSurface,
  )
  // Only horizontal system-bar insets are applied here. Top and bottom come from statusBarInset
  // and the navigation-bar and content paddings.
  Box(
    modifier = Modifier
      .fillMaxSize()
      .windowInsetsPadding(WindowInsets.systemBars.only(WindowInsetsSides.Horizontal)),
  ) {
    if (surface == MobileAppShellSurface.HOME) {
      MobileShellHomeBackground(
        colors,
        shouldDecodeMobileShellHomeBackgroundBitmap(
          isActiveSurface = isActiveSurface,
          sceneTransitionActive = transitionActive,
        ),
      )
    } else {
      // Full-bleed surfaces always use the page background, even CHAT. Otherwise CHAT uses
      // chatChrome.
      if (fullBleedContent) {
        Box(modifier = Modifier.fillMaxSize().background(colors.backgroundPage))
      } else {
        Box(
          modifier = Modifier.fillMaxSize().background(if (surface == MobileAppShellSurface.CHAT) colors.chatChrome else colors.backgroundPage),
        )
      }
    }
    // Full-bleed surfaces draw their route content behind the navigation chrome padding.
    if (fullBleedContent && !shouldRenderMobileShellScenePreview(renderMode)) {
      // This is drawn outside the padded box with 0.dp bottom padding, so it spans under the
      // status bar and navigation chrome. statusBarInset is passed so the route can offset its own
      // content.
      MobileShellSceneRouteContent(
        surface,
        imeState,
        imeVisible,
        Modifier.fillMaxSize(),
        0.dp,
        isActiveSurface,
        directRootTabTarget,
        lifeScreenRouteSurface,
        transitionActive,
        prewarmRouteContent,
        statusBarInset,
        renderSurface = renderSurface,
        profileSettingsRouteOverride = profileSettingsRouteOverride,
        profileSettingsPreviousRouteOverride = profileSettingsPreviousRouteOverride,
        pelvaniaContractRouteOverride = pelvaniaContractRouteOverride,
        coReadingRecordIdOverride = coReadingRecordIdOverride,
        privateSavedContentItemIdOverride = privateSavedContentItemIdOverride,
      )
    }
    // Children draw in order, so the top bar and bottom chrome sit above the route content.
    Box(
      modifier = Modifier
        .fillMaxSize()
        .padding(start = navChromeWidth)
        .padding(top = statusBarInset),
    ) {
      val contentModifier = Modifier
        .fillMaxSize()
        .padding(top = backClearanceHeight, bottom = scrollContentBottomPadding)
      if (!fullBleedContent) {
        if (shouldRenderMobileShellScenePreview(renderMode)) {
          if (shouldRenderMobileShellHomePreview(surface, renderMode)) {
            HomeInactivePreviewScreen(
              homeState,
              onOpenMemoryAlbum,
              onOpenPelvaniaContract,
              onOpenLifeCapsule,
              onOpenLifeScreen,
              contentBottomPadding,
              contentModifier,
            )
          } else {
            MobileShellScenePreviewFrame(contentModifier)
          }
        } else {
          MobileShellSceneRouteContent(
            surface,
            imeState,
            imeVisible,
            contentModifier,
            scrollContentBottomPadding,
            isActiveSurface,
            directRootTabTarget,
            lifeScreenRouteSurface,
            transitionActive,
            prewarmRouteContent,
            renderSurface = renderSurface,
            profileSettingsRouteOverride = profileSettingsRouteOverride,
            profileSettingsPreviousRouteOverride = profileSettingsPreviousRouteOverride,
            pelvaniaContractRouteOverride = pelvaniaContractRouteOverride,
            coReadingRecordIdOverride = coReadingRecordIdOverride,
            privateSavedContentItemIdOverride = privateSavedContentItemIdOverride,
          )
        }
      }
      // The top bar needs a title. With a null title only the clearance space remains.
      if (showBackButton && chapterHeaderTitle != null) {
        ListenBondSecondaryTopBar(
          title = chapterHeaderTitle,
          onBack = onBack,
          actions = headerActions,
          modifier = Modifier
            .fillMaxWidth()
            .padding(top = 0.dp),
        )
      }
      // The foundation is composed even when the bar is hidden. Visibility is passed in through
      // showBottomBar and bottomBarAlpha.
      MobileShellBottomChromeFoundation(
        showBottomBar,
        imeVisible,
        bottomBarAlpha,
        navigationBarInset,
        Modifier.align(Alignment.BottomCenter),
      )
      if (showBottomBar) {
        // The hidden offset is the bar height in pixels times chromeHiddenOffsetFraction. It is
        // scaled by (1 - bottomBarAlpha). For example, a 64dp bar at density 2 with fraction 0.5
        // gives 64px.
        val slideOffsetPx = with(LocalDensity.current) { ListenBondBottomBarHeight.toPx() } * motionProfile.chromeHiddenOffsetFraction
        ListenBondBottomBar(
          tabs,
          selectedTab,
          onSelectTab,
          relationshipBound,
          Modifier
            .align(Alignment.BottomCenter)
            .padding(
              start = ListenBondBottomBarHorizontalPadding,
              end = ListenBondBottomBarHorizontalPadding,
              bottom = ListenBondBottomBarBottomPadding,
            )
            .graphicsLayer(
              alpha = bottomBarAlpha,
              translationY = slideOffsetPx * (1f - bottomBarAlpha),
            ),
          showNavigationRootChrome,
          navigationBarInset,
        )
      }
    }
    // The rail and drawer are drawn last and outside the status-bar padding, so they overlay the
    // full height at the start edge.
    if (showNavigationRail) {
      ListenBondNavigationRail(
        tabs,
        selectedTab,
        onSelectTab,
        relationshipBound,
        Modifier.align(Alignment.CenterStart),
        showNavigationRootChrome,
      )
    }
    if (showNavigationDrawer) {
      ListenBondNavigationDrawer(
        tabs,
        selectedTab,
        onSelectTab,
        relationshipBound,
        Modifier.align(Alignment.CenterStart),
        showNavigationRootChrome,
      )
    }
  }
}
