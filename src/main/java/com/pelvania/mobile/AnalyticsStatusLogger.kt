/*
 * Writes analytics integration results to logcat under one tag. An error logs a warning with the
 * throwable and skips the status. Otherwise the status name goes into an info line as a lowercase
 * key.
 */
package com.pelvania.mobile

import android.util.Log

import com.pelvania.mobile.analytics.MobileAnalyticsIntegrationStatus

import java.util.Locale

internal object AnalyticsStatusLogger : (MobileAnalyticsIntegrationStatus, Throwable?) -> Unit {
    override fun invoke(status: MobileAnalyticsIntegrationStatus, error: Throwable?) {
        if (error != null) {
            Log.w("PelvaniaAnalytics", "analytics_integration_status=runtime_error", error)
            return
        }
        // Locale.ROOT keeps the key the same whatever the device language is.
        val statusKey = status.name.lowercase(Locale.ROOT)
        Log.i("PelvaniaAnalytics", "analytics_integration_status=$statusKey")
    }
}
