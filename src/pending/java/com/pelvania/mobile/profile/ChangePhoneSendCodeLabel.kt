package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Send-code button label. Reading the flag inside composition makes the label update when it
 * flips.
 */
internal class ChangePhoneSendCodeLabel(
    private val codeSentDelegate: MutableState<Boolean>,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        if (changed and 0x51 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) traceEventStart(1801065536, changed, -1, "com.pelvania.mobile.profile.ChangePhoneBindNewPage.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ProfileSettingsScreen.kt:1783)")
            // Once a code was marked sent, the resend label stays for good, since the flag never
            // returns to false.
            Text(
                text = if (codeSentDelegate.value) "重新发送" else "发送验证码",
            )
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
