/*
 * Opens the system notification settings screen for this app, naming the app by its package name
 * so the matching settings page is shown.
 */
package com.pelvania.mobile.profile

import android.content.Context
import android.content.Intent
import android.provider.Settings

internal class OpenNotificationSettingsAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            },
        )
    }
}
