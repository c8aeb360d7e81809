/*
 * Bundles three text labels for a card: a status, a summary placeholder and a retry action.
 */
package com.pelvania.mobile.savedcontent

data class PrivateSavedContentCardPresentation(
    val statusLabel: String,
    val summaryPlaceholder: String,
    val retryActionLabel: String,
)
