/*
 * Places two rows, energy consumption history then recharge history, separated by a divider; each
 * row's click goes straight to the matching caller-supplied callback.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class WalletRecordRows(
  private val onOpenConsumptionHistory: () -> Unit,
  private val onOpenRechargeHistory: () -> Unit,
) {
  @Composable
  fun invoke(columnScope: ColumnScope) {
      SettingsChevronRow(
        title = "精力消费记录",
        onClick = onOpenConsumptionHistory,
      )
      SectionDivider()
      SettingsChevronRow(
        title = "充值记录",
        onClick = onOpenRechargeHistory,
      )
  }
}
