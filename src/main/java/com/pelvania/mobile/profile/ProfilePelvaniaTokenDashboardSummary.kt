/*
 * Holds the display text for a token dashboard summary, with an optional status label.
 */
package com.pelvania.mobile.profile

data class ProfilePelvaniaTokenDashboardSummary(
    val title: String,
    val subtitle: String,
    val statusLabel: String?,
)
