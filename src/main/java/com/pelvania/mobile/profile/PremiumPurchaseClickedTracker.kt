/*
 * Forwards a premium purchase click to the analytics tracker, passing the feature id through
 * unchanged as featureId.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.analytics.MobileAnalyticsTracker

internal object PremiumPurchaseClickedTracker : (String) -> Unit {
    override fun invoke(
        featureId: String,
    ) {
        MobileAnalyticsTracker.premiumPurchaseClicked(
            featureId = featureId,
        )
    }
}
