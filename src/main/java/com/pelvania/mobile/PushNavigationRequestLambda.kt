/*
 * Forwards a push navigation request to MainActivity's suspending checkpoint.
 */
package com.pelvania.mobile

import androidx.lifecycle.lifecycleScope
import com.pelvania.mobile.app.MobileAppNavigationRequest
import kotlinx.coroutines.launch

internal class PushNavigationRequestLambda(private val activity: MainActivity) : (MobileAppNavigationRequest) -> Unit {
    override fun invoke(request: MobileAppNavigationRequest) {
        // lifecycleScope lets this non-suspending callback run the suspend call, and the call is
        // cancelled if the activity is destroyed.
        activity.lifecycleScope.launch {
            activity.checkpointCommittedPushNavigation(request)
        }
    }
}
