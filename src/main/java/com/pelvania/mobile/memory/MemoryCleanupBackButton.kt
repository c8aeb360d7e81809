/*
 * Composable that renders the shared ListenBond back button and passes it the onBack callback.
 */
package com.pelvania.mobile.memory

import androidx.compose.runtime.Composable
import com.pelvania.mobile.app.ListenBondBackButton

@Composable
internal fun MemoryCleanupBackButton(onBack: () -> Unit) {
    ListenBondBackButton(onBack)
}
