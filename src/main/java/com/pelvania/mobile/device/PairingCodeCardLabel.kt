package com.pelvania.mobile.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the lookup button in the pairing code card.
internal fun pairingCodeCardLabel(
  state: DeviceBindingUiState
): @Composable RowScope.() -> Unit = {
  Text(if (state.busy) "查看中…" else "查看设备")
}
