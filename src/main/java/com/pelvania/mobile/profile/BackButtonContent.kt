/*
 * Wraps a back callback in a composable object that renders the shared back button with it.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.Composable

import com.pelvania.mobile.app.ListenBondBackButton

internal class BackButtonContent(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        ListenBondBackButton(onBack = onBack)
    }
}
