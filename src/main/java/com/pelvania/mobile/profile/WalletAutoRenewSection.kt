/*
 * Lays out the wallet's notification and auto-renew settings in the caller's column. The cancel
 * button never cancels anything itself: it only sets the shared dialog flag to true, so the
 * confirmation dialog and the actual request belong to whoever reads that flag. The in-flight flag
 * passed in both disables the button and swaps its label.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelvania.mobile.commerce.PelvaniaCommerceOverview

class WalletAutoRenewSection(
  private val showCancelAutoRenewDialog: MutableState<Boolean>,
  private val overview: PelvaniaCommerceOverview?,
  private val cancellingAutoRenew: Boolean,
) {
  @Composable
  fun invoke(columnScope: ColumnScope) {
      // The recharge notification toggle is shown as always on and cannot be changed here, since
      // its change callback does nothing.
      SettingsToggleRow(
        title = "充值后通知",
        detail = "充值完成后由系统通知栏发送到账通知。",
        checked = true,
        enabled = false,
        onCheckedChange = {},
      )
      SectionDivider()
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Column(modifier = Modifier.weight(1f)) {
          Text(
            text = "自动续费",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge,
          )
          Text(
            text = membershipCenterAutoRenewLabel(overview),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
          )
        }
        // Keyed on the state object, so the same lambda is reused across recompositions until a
        // different flag is passed in.
        val onCancelRequested = remember(showCancelAutoRenewDialog) {
          { showCancelAutoRenewDialog.value = true }
        }
        // Cancellation is possible only while auto-renew is on and no cancel is pending or in flight
        val subscription = overview?.subscription
        // Status is compared trimmed and lowercased, so " Cancel_Pending " also blocks the button;
        // a null overview or subscription leaves it disabled.
        val canCancel = subscription != null &&
          subscription.currentAutoRenew &&
          subscription.status.trim().lowercase() != "cancel_pending" &&
          !cancellingAutoRenew
        TextButton(
          onClick = onCancelRequested,
          enabled = canCancel,
        ) {
          // Shows a submitting label while a cancel is in flight, otherwise the cancel label.
          Text(text = if (cancellingAutoRenew) "提交中..." else "取消")
        }
      }
      Text(
        text = "取消请求会先提交给服务端；如果支付渠道要求二次确认，请继续在微信或支付宝的扣费服务中关闭。",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
      )
  }
}
