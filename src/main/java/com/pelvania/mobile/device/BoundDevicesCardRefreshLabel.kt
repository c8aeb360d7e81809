package com.pelvania.mobile.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the refresh button in the bound devices card.
internal fun boundDevicesCardRefreshLabel(
  state: DeviceBindingUiState
): @Composable RowScope.() -> Unit = {
  Text(if (state.loadingBoundDevices) "刷新中…" else "刷新")
}
