/*
 * Renders the device-binding flow in Compose: a pairing-code card with an optional QR scan, a
 * preview-and-confirm card, and the list of devices bound to the current account. Both public
 * screens read one DeviceBindingUiState collected from DeviceBindingViewModel and pass user
 * actions back as view-model method references, so what is shown and enabled comes from that
 * state. A scan result comes back through an activity-result launcher and goes into
 * previewScannedPairingCode. Plain helper functions turn raw device fields (hardware model,
 * websocket status, last-seen timestamp) into display text.
 */
package com.pelvania.mobile.device

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvania.mobile.app.ListenBondGlassSurface
import com.pelvania.mobile.app.ListenBondModuleSurface
import com.pelvania.mobile.app.ListenBondPrimaryButton
import com.pelvania.mobile.app.ListenBondSecondaryButton
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.listenBondImeAwareInput
import com.pelvania.mobile.app.listenBondTextFieldColors
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.auth.NativeDeviceEndpoint
import com.pelvania.mobile.media.QrScanActivity
import com.pelvania.mobile.swipeback.SwipeBackActivitySnapshots
import com.pelvania.mobile.swipeback.SwipeBackActivityTransitions
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

/**
 * Shows last-seen instants to the minute in UTC, not in the phone's zone. The zone is needed
 * because an Instant has no calendar fields, so formatting the pattern without one would fail. The
 * default locale is read once, when this top-level property is initialized.
 */
private val DEVICE_LAST_SEEN_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.getDefault()).withZone(ZoneId.of("UTC"))

/**
 * Returns the view model held by the current ViewModelStoreOwner, so recompositions and
 * configuration changes get the same instance. The factory built from the current Context is only
 * used when no instance exists yet.
 */
@Composable
fun rememberDeviceBindingViewModel(): DeviceBindingViewModel {
    val context = LocalContext.current
    return viewModel(factory = DeviceBindingViewModel.factory(context))
}

/**
 * Full binding screen. With scrollable set it scrolls itself and adds bottom insets and spacing,
 * and showHeader controls the intro card. The cards below are stacked in a fixed order: messages,
 * code entry, device list, then preview.
 */
@Composable
fun DeviceBindingScreen(
    viewModel: DeviceBindingViewModel,
    scrollable: Boolean = true,
    showHeader: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Any result other than RESULT_OK, such as the user leaving the scanner, is ignored and state
    // is untouched. A missing "pairingCode" extra is passed on as an empty string.
    val qrScanLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result: ActivityResult ->
        if (result.resultCode != Activity.RESULT_OK) {
            return@rememberLauncherForActivityResult
        }
        viewModel.previewScannedPairingCode(
            result.data?.getStringExtra("pairingCode").orEmpty(),
        )
    }

    // Only the scrollable variant adds scrolling and navigation-bar padding. Otherwise the column
    // just fills the width, and no scroll or inset handling is added here.
    val contentModifier = if (scrollable) {
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
    } else {
        Modifier.fillMaxWidth()
    }

    // The caller's modifier comes first and the scroll or width modifier is chained after it.
    Column(
        modifier = modifier.then(contentModifier),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl2),
        horizontalAlignment = Alignment.Start,
    ) {
        if (showHeader) {
            DeviceHeroCard()
        }
        // Notice and error are separate fields, so both cards can be shown at once. Only the error
        // card uses the danger color.
        state.noticeMessage?.let { message ->
            DeviceBindingMessageCard(
                title = "状态",
                message = message,
                emphasized = false,
            )
        }
        state.errorMessage?.let { message ->
            DeviceBindingMessageCard(
                title = "提示",
                message = message,
                emphasized = true,
            )
        }
        PairingCodeCard(
            state = state,
            onCodeChanged = viewModel::updatePairingCodeInput,
            onScanQr = {
                // Snapshot the current screen so the scanner can be swiped back over it.
                val activity = context as? Activity
                activity?.let(SwipeBackActivitySnapshots::capture)
                val scannerIntent = Intent(context, QrScanActivity::class.java)
                val enterOptions = activity?.let(SwipeBackActivityTransitions::buildEnterOptions)
                if (enterOptions != null) {
                    // The transition bundle is used only when the context is an Activity and the
                    // builder returned options. Otherwise the scanner starts with the default
                    // animation.
                    qrScanLauncher.launch(scannerIntent, enterOptions)
                } else {
                    qrScanLauncher.launch(scannerIntent)
                }
            },
            onPreview = viewModel::previewPairing,
            onRefresh = viewModel::refreshPairing,
        )
        BoundDevicesCard(
            state = state,
            onRefresh = viewModel::refreshBoundDevices,
        )
        // The preview card stays visible after confirming, as long as pairedResult is set, even if
        // preview is null by then.
        if (state.preview != null || state.pairedResult != null) {
            PairingPreviewCard(
                state = state,
                onAliasChanged = viewModel::updateAliasInput,
                onConfirm = viewModel::confirmPairing,
            )
        }
        // The trailing spacer is only added in scrolling mode, where it keeps the last card off
        // the page bottom.
        if (scrollable) {
            Spacer(modifier = Modifier.height(ListenBondSpacing.pageBottom))
        }
    }
}

/**
 * Shows only the bound-device list, under its own title, without pairing controls. The
 * LaunchedEffect keyed on viewModel refreshes the list once when this enters composition, and
 * again only if a different view model instance is passed.
 */
@Composable
fun LoginDevicesScreen(
    viewModel: DeviceBindingViewModel,
    modifier: Modifier = Modifier,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()

    LaunchedEffect(viewModel) {
        viewModel.refreshBoundDevices()
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl2),
        horizontalAlignment = Alignment.Start,
    ) {
        BoundDevicesCard(
            state = state,
            title = "登录设备",
            onRefresh = viewModel::refreshBoundDevices,
        )
    }
}

/**
 * Static intro card with no state or callbacks.
 */
@Composable
private fun DeviceHeroCard() {
    val colors = rememberListenBondColors()
    ListenBondModuleSurface(
        shape = ListenBondShapes.corner26,
    ) { _ ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ListenBondSpacing.xl5, vertical = ListenBondSpacing.xl5),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "设备入口",
                color = colors.textSecondary,
                fontWeight = FontWeight.Medium,
            )
            Text(
                text = "设备绑定",
                style = MaterialTheme.typography.headlineSmall,
                color = colors.textPrimary,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "输入设备上的绑定码，确认预览后再把它接入当前账号。",
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Titled message card. emphasized switches the body text from secondary to danger color.
 */
@Composable
private fun DeviceBindingMessageCard(
    title: String,
    message: String,
    emphasized: Boolean = false,
) {
    val colors = rememberListenBondColors()
    ListenBondGlassSurface(
        shape = ListenBondShapes.corner20,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(ListenBondSpacing.xl3),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                color = colors.textPrimary,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = message,
                style = MaterialTheme.typography.bodyMedium,
                color = if (emphasized) colors.danger else colors.textSecondary,
            )
        }
    }
}

/**
 * Lists the account's bound devices with a refresh action. The default title can be replaced, as
 * LoginDevicesScreen does.
 */
@Composable
private fun BoundDevicesCard(
    state: DeviceBindingUiState,
    title: String = "已连接设备",
    onRefresh: () -> Unit,
) {
    val colors = rememberListenBondColors()

    DeviceSectionCard(title = title) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "当前账号下的设备",
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Disabled while any binding action is busy or a device sync is running, so a second
            // refresh cannot be started over a running one.
            ListenBondSecondaryButton(
                onClick = onRefresh,
                enabled = !state.busy && !state.loadingBoundDevices,
            ) {
                // The label switches to the syncing text while a sync is loading.
                Text(text = if (state.loadingBoundDevices) "同步中…" else "刷新")
            }
        }

        // The sync error is shown above the list, so a failed refresh can appear next to a list
        // that is still present.
        state.boundDevicesErrorMessage?.let { message ->
            Text(
                text = message,
                color = colors.danger,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // There are three cases. A sync running with no devices yet shows the syncing text. An
        // empty list with no error shows the empty text. Otherwise the list is drawn, so devices
        // already loaded stay visible during a reload, and an empty list with an error shows only
        // the error.
        if (state.loadingBoundDevices && state.boundDevices.isEmpty()) {
            Text(
                text = "正在同步已连接设备…",
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else if (state.boundDevices.isEmpty() && state.boundDevicesErrorMessage == null) {
            Text(
                text = "当前账号还没有连接设备。",
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            state.boundDevices.forEachIndexed { index, device ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = device.displayName,
                        color = colors.textPrimary,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        text = releaseBoundDeviceSummary(device),
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    device.lastSeenAt
                        ?.let { lastSeenAt ->
                            Text(
                                text = releaseBoundDeviceLastSeenLabel(lastSeenAt),
                                color = colors.textTertiary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                }
                // Dividers go only between rows. For example, three devices give indices 0, 1 and
                // 2 with lastIndex 2, so dividers follow rows 0 and 1 only.
                if (index < state.boundDevices.lastIndex) {
                    HorizontalDivider(color = colors.glassBorder)
                }
            }
        }
    }
}

/**
 * Builds the last-seen label. A value that cannot be formatted still shows the bare prefix, not an
 * empty line.
 */
fun releaseBoundDeviceLastSeenLabel(lastSeenAt: String): String {
    val formattedLastSeen = formatDeviceLastSeen(lastSeenAt)
    return if (formattedLastSeen != null) {
        "最近在线 $formattedLastSeen"
    } else {
        "最近在线"
    }
}

/**
 * Returns null for blank input or for anything Instant.parse rejects, so a bad server value
 * degrades the label and does not throw during composition.
 */
private fun formatDeviceLastSeen(lastSeenAt: String): String? {
    val rawValue = lastSeenAt.trim()
    if (rawValue.isEmpty()) {
        return null
    }
    return try {
        DEVICE_LAST_SEEN_FORMATTER.format(Instant.parse(rawValue))
    } catch (_: DateTimeParseException) {
        null
    }
}

/**
 * Joins the trimmed hardware model and the status label with a middle dot. For example, a model of
 * " X1 " and status "connected" give "X1 · " followed by the online label. A blank model gives the
 * status label alone.
 */
fun releaseBoundDeviceSummary(device: NativeDeviceEndpoint): String {
    val modelLabel = device.hardwareModel.trim()
    val statusLabel = releaseDeviceConnectionStatusLabel(device.websocketStatus)
    return if (modelLabel.isNotEmpty()) {
        "$modelLabel · $statusLabel"
    } else {
        statusLabel
    }
}

/**
 * Status is trimmed and lowercased with Locale.ROOT, so " CONNECTED " matches "connected" whatever
 * the device locale. Several raw values share one label, and any unknown or empty status falls
 * through to the pending-update label.
 */
private fun releaseDeviceConnectionStatusLabel(status: String): String {
    return when (status.trim().lowercase(Locale.ROOT)) {
        "connected" -> "在线"
        "connecting", "reconnecting" -> "连接中"
        "offline", "disconnected" -> "离线"
        else -> "状态更新中"
    }
}

/**
 * Code-entry card. The field and both secondary buttons are disabled while busy.
 */
@Composable
private fun PairingCodeCard(
    state: DeviceBindingUiState,
    onCodeChanged: (String) -> Unit,
    onScanQr: () -> Unit,
    onPreview: () -> Unit,
    onRefresh: () -> Unit,
) {
    DeviceSectionCard(title = "设备绑定码") {
        OutlinedTextField(
            value = state.pairingCodeInput,
            onValueChange = onCodeChanged,
            modifier = Modifier
                .fillMaxWidth()
                .listenBondImeAwareInput(),
            enabled = !state.busy,
            label = { Text(text = "绑定码") },
            placeholder = { Text(text = "输入设备上显示的绑定码") },
            singleLine = true,
            colors = listenBondTextFieldColors(),
        )

        ListenBondSecondaryButton(
            onClick = onScanQr,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy,
        ) {
            Text(text = "扫码绑定")
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
            verticalAlignment = Alignment.Top,
        ) {
            // Preview needs non-blank input, so whitespace-only codes cannot be submitted here.
            // Refresh depends on the state's canRefresh flag.
            ListenBondSecondaryButton(
                onClick = onPreview,
                modifier = Modifier.weight(1f),
                enabled = !state.busy && state.pairingCodeInput.isNotBlank(),
            ) {
                // The shared busy flag also drives this label, so it shows the processing text
                // during any busy operation, not only previews.
                Text(text = if (state.busy) "处理中…" else "预览设备")
            }
            ListenBondPrimaryButton(
                onClick = onRefresh,
                modifier = Modifier.weight(1f),
                enabled = !state.busy && state.canRefresh,
            ) {
                Text(text = "刷新状态")
            }
        }
    }
}

/**
 * Preview and confirm card. Its title switches to the connected-device title once pairedResult is
 * set.
 */
@Composable
private fun PairingPreviewCard(
    state: DeviceBindingUiState,
    onAliasChanged: (String) -> Unit,
    onConfirm: () -> Unit,
) {
    val colors = rememberListenBondColors()
    DeviceSectionCard(
        title = if (state.pairedResult != null) {
            "已连接设备"
        } else {
            "设备预览"
        },
    ) {
        // Without a preview, for example after pairing when preview is null, the name and the
        // confirm hint are skipped, but the alias field and button still render.
        state.preview?.let { preview ->
            Text(
                text = preview.device.displayName
                    ?: "未命名设备",
                style = MaterialTheme.typography.bodyLarge,
                color = colors.textPrimary,
                fontWeight = FontWeight.Medium,
            )
            Text(
                text = "确认后会把它绑定到当前账号。",
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        OutlinedTextField(
            value = state.aliasInput,
            onValueChange = onAliasChanged,
            modifier = Modifier
                .fillMaxWidth()
                .listenBondImeAwareInput(),
            enabled = !state.busy,
            label = { Text(text = "设备备注") },
            placeholder = { Text(text = "可选") },
            singleLine = true,
            colors = listenBondTextFieldColors(),
        )
        // Enablement comes only from the state's canConfirm, not from busy directly as the other
        // controls do.
        ListenBondPrimaryButton(
            onClick = onConfirm,
            modifier = Modifier.fillMaxWidth(),
            enabled = state.canConfirm,
        ) {
            Text(text = if (state.busy) "绑定中…" else "确认绑定")
        }

        // The alias line shows only when both binding and its alias are non-null. The display name
        // falls back to a generic bound-device text.
        state.pairedResult?.let { result ->
            Column(
                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = result.displayName ?: "设备已绑定",
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.textPrimary,
                    fontWeight = FontWeight.Medium,
                )
                result.binding?.alias?.let { alias ->
                    Text(
                        text = "备注：$alias",
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.textSecondary,
                    )
                }
            }
        }
    }
}

/**
 * Shared titled card shell. Content runs in ColumnScope, so children get lg spacing under the
 * title and can use column-scoped modifiers.
 */
@Composable
private fun DeviceSectionCard(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = rememberListenBondColors()
    ListenBondGlassSurface(
        shape = ListenBondShapes.corner22,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(ListenBondSpacing.xl3),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                color = colors.textPrimary,
                fontWeight = FontWeight.SemiBold,
            )
            content()
        }
    }
}
