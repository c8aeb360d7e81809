/*
 * Records a tab change from the current tab to the new one, selects it in the shell view model,
 * then nudges the realtime controller if it exists.
 */
package com.pelvania.mobile

import androidx.compose.runtime.State
import com.pelvania.mobile.app.MobileAppShellState
import com.pelvania.mobile.app.MobileAppTab

internal class ShellTabSelectAction(
    private val activity: MainActivity,
    private val shellStateDelegate: State<MobileAppShellState>,
) : (MobileAppTab) -> Unit {
    override fun invoke(tab: MobileAppTab) {
        // The old tab is read before selectTab, so the record holds the previous selection.
        activity.recordShellTabSelected(
            shellStateDelegate.value.selectedTab,
            tab,
        )
        activity.mobileAppShellViewModel.selectTab(tab)
        // The realtime controller is late-initialized; skip the nudge until it exists.
        val controller = try {
            activity.pushRealtimeController
        } catch (_: UninitializedPropertyAccessException) {
            null
        }
        controller?.nudge()
    }
}
