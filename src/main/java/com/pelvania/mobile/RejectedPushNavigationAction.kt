/*
 * Callback forwarding each rejected push navigation request to the activity to be settled.
 */
package com.pelvania.mobile

import com.pelvania.mobile.app.MobileAppNavigationRequest

internal class RejectedPushNavigationAction(
    private val activity: MainActivity,
) : (MobileAppNavigationRequest) -> Unit {
    override fun invoke(request: MobileAppNavigationRequest) {
        activity.settleRejectedPushNavigation(request)
    }
}
