package com.pelvania.mobile.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the confirm button in the pairing preview card.
internal fun pairingPreviewCardLabel(
  state: DeviceBindingUiState
): @Composable RowScope.() -> Unit = {
  Text(if (state.busy) "绑定中…" else "确认绑定")
}
