package com.pelvania.mobile.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MobileShellNavigationTest {
    @Test
    fun tabSwitchOpenSurfaceAndBackFollowTheShellRules() {
        // Tab switch: the view model keeps the picked tab, and the tab's root surface is shown.
        val viewModel = MobileAppShellViewModel()
        viewModel.selectTab(MobileAppTab.CHAT)
        assertEquals(MobileAppTab.CHAT, viewModel.state.value.selectedTab)
        assertEquals(MobileAppShellSurface.CHAT, rootSurfaceForTab(viewModel.state.value.selectedTab))

        // Open surface: from the HOME root, the memory album is pushed onto the HOME tab's history.
        val opened = resolveMobileShellOverrideSurfaceTarget(
            surface = MobileAppShellSurface.MEMORY_ALBUM,
            currentBaseSurface = MobileAppShellSurface.HOME,
            currentDisplaySurface = MobileAppShellSurface.HOME,
            currentSurfaceHistory = emptyList(),
            currentSelectedTab = MobileAppTab.HOME,
            currentTabSurfaceHistories = emptyMap(),
        )
        assertEquals(MobileAppShellSurface.MEMORY_ALBUM, opened.targetSurface)
        assertEquals(listOf(MobileAppShellSurface.MEMORY_ALBUM), opened.targetTabHistories[MobileAppTab.HOME])
        // Opening the surface already shown adds no entry.
        assertEquals(
            opened.targetHistory,
            pushMobileShellSurfaceHistory(opened.targetHistory, MobileAppShellSurface.HOME, MobileAppShellSurface.MEMORY_ALBUM),
        )

        // Back: the shell owns back while a surface is stacked, and popping shows the root again.
        assertTrue(mobileShellShouldHandleSystemBack(MobileAppShellSurface.HOME, opened.targetHistory))
        val popped = popMobileShellSurfaceHistory(opened.targetHistory)
        assertEquals(MobileAppShellSurface.HOME, resolveMobileShellDisplaySurface(MobileAppShellSurface.HOME, popped))
        // At the HOME root back leaves the app; from the CHAT root it goes back to HOME.
        assertFalse(mobileShellShouldHandleSystemBack(MobileAppShellSurface.HOME, popped))
        assertTrue(mobileShellShouldHandleSystemBack(MobileAppShellSurface.CHAT, emptyList()))
        assertEquals(MobileAppShellSurface.HOME, resolveMobileShellBackSwipePreviewSurface(MobileAppShellSurface.CHAT, emptyList()))
    }

    @Test
    fun navigationRequestsAreQueuedInOrderAndConsumedFromTheHead() {
        val viewModel = MobileAppShellViewModel()
        viewModel.requestNavigation(MobileAppNavigationTarget.MemoryAlbumRoot)
        viewModel.requestNavigation(MobileAppNavigationTarget.PairWorld)
        assertEquals(MobileAppNavigationTarget.MemoryAlbumRoot, viewModel.state.value.pendingNavigationTarget)
        viewModel.consumeNavigation()
        assertEquals(MobileAppNavigationTarget.PairWorld, viewModel.state.value.pendingNavigationTarget)
        viewModel.consumeNavigation()
        viewModel.consumeNavigation()
        assertNull(viewModel.state.value.pendingNavigationTarget)
    }
}
