package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Read-only row showing the masked phone as captured at construction. A changed number needs a new
 * instance to show.
 */
internal class ChangePhoneOriginalPhoneRow(
    private val currentMaskedPhone: String,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        // Skips re-emitting the row when nothing changed and the composer allows skipping.
        if (changed and 0x51 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) traceEventStart(-710169281, changed, -1, "com.pelvania.mobile.profile.ChangePhoneBindNewPage.<anonymous>.<anonymous> (ProfileSettingsScreen.kt:1745)")
            SettingsStaticRow("原号码", currentMaskedPhone)
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
