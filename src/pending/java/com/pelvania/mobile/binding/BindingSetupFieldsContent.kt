/*
 * Draws the relationship-pet setup card. The user types a core identity (display name, species and
 * visual preset ID), may pick a formation mode, then saves a proposal or confirms the proposal the
 * server returned. The form fields live in saveable local state keyed on the setup's
 * identitySurfaceRevision and the server values, so a new revision or a changed server value
 * resets them. Input is trimmed and checked locally before saving. The save button passes a
 * RelationshipBindingSetupProposalInput to onCreateProposal, and the confirm button passes the
 * displayed proposal's exact id and version to onConfirmProposal.
 */
package com.pelvania.mobile.binding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondGlassSurface
import com.pelvania.mobile.app.ListenBondPrimaryButton
import com.pelvania.mobile.app.ListenBondSecondaryButton
import com.pelvania.mobile.app.ListenBondSecondaryCard
import com.pelvania.mobile.app.ListenBondSectionDivider
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.listenBondImeAwareInput
import com.pelvania.mobile.app.listenBondTextFieldColors

/**
 * Neither callback is called during composition. onCreateProposal and onConfirmProposal run only
 * from the two button clicks. Until then, the only state the card changes is its own local form
 * fields.
 */
@Composable
private fun BindingSetupCard(
    colors: ListenBondColors,
    state: RelationshipBindingUiState,
    onCreateProposal: (RelationshipBindingSetupProposalInput) -> Unit,
    onConfirmProposal: (RelationshipBindingSetupProposalRequest) -> Unit,
) {
    // When the status carries no setup, the card returns here and emits nothing at all.
    val setup = state.status.setup ?: return
    // rememberSaveable re-runs its initializer whenever any key changes. A new
    // identitySurfaceRevision or a new server displayName therefore replaces the user's edit with
    // the server value. Otherwise the edit survives recomposition and activity recreation. The
    // species and visual preset fields below follow the same rule.
    var coreIdentityDisplayName by rememberSaveable(
        setup.setup.identitySurfaceRevision,
        setup.setup.coreIdentity.displayName,
    ) { mutableStateOf(setup.setup.coreIdentity.displayName) }
    var coreIdentitySpecies by rememberSaveable(
        setup.setup.identitySurfaceRevision,
        setup.setup.coreIdentity.species,
    ) { mutableStateOf(setup.setup.coreIdentity.species) }
    var coreIdentityVisualPresetId by rememberSaveable(
        setup.setup.identitySurfaceRevision,
        setup.setup.coreIdentity.visualPresetId,
    ) { mutableStateOf(setup.setup.coreIdentity.visualPresetId) }
    // The selected mode wins, and ifBlank falls back to the server's mode. For example, if
    // selectedFormationMode is "" and setup.formationMode is X, the field starts as X. Because
    // state.selectedFormationMode is a key, any change to it discards a local radio pick.
    var formationMode by rememberSaveable(
        setup.setup.identitySurfaceRevision,
        state.selectedFormationMode,
        setup.setup.formationMode,
    ) {
        mutableStateOf(state.selectedFormationMode.ifBlank { setup.setup.formationMode })
    }
    // This value is only read and never reassigned in this card. The save button therefore always
    // sends "maximum_restore" as the device scope whenever a recovery manifest revision exists.
    val recoveryChoice by rememberSaveable(setup.setup.identitySurfaceRevision) {
        mutableStateOf("maximum_restore")
    }

    // The text fields keep the raw text, but validation and submission use these trimmed copies.
    // For example, "  Mochi " stays as typed on screen but is checked and sent as "Mochi".
    val normalizedCoreIdentityDisplayName = coreIdentityDisplayName.trim()
    val normalizedCoreIdentitySpecies = coreIdentitySpecies.trim()
    val normalizedCoreIdentityVisualPresetId = coreIdentityVisualPresetId.trim()
    // 本地格式校验，与表单下方的提示文案一致
    val coreIdentityValid = normalizedCoreIdentityDisplayName.isNotEmpty() &&
        normalizedCoreIdentitySpecies.matches(Regex("[a-z0-9_]+")) &&
        normalizedCoreIdentityVisualPresetId.matches(Regex("[A-Za-z0-9._-]+"))
    // This is the server-returned proposal. While it is null, the proposal summary is hidden and
    // the confirm button stays disabled.
    val proposal = state.selectedProposal
    // When this is true, the confirm button is disabled and its label switches to the
    // already-confirmed text.
    val hasConfirmedProposal = state.selectedOutgoingConfirmation

    // imePadding keeps the card clear of the soft keyboard. Content padding is zero because each
    // section below sets its own padding.
    ListenBondSecondaryCard(
        colors = colors,
        modifier = Modifier.imePadding(),
        contentPadding = 0.dp,
    ) {
        ListenBondGlassSurface(colors = colors) {
            // 表单区：距离卡片边缘 lg 内边距
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(ListenBondSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
            ) {
                Text(
                    text = "关系宠物核心资料",
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    text = "提交结构化核心资料后，服务端计算 12 维数值与当前画像；双方确认同一个服务端提案版本。",
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                // All three fields are disabled while state.busy is true, so the form cannot be
                // edited during a pending request.
                OutlinedTextField(
                    value = coreIdentityDisplayName,
                    onValueChange = { coreIdentityDisplayName = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .listenBondImeAwareInput(),
                    enabled = !state.busy,
                    singleLine = true,
                    label = { Text("宠物昵称") },
                    colors = listenBondTextFieldColors(),
                )
                OutlinedTextField(
                    value = coreIdentitySpecies,
                    onValueChange = { coreIdentitySpecies = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .listenBondImeAwareInput(),
                    enabled = !state.busy,
                    singleLine = true,
                    label = { Text("物种") },
                    colors = listenBondTextFieldColors(),
                )
                OutlinedTextField(
                    value = coreIdentityVisualPresetId,
                    onValueChange = { coreIdentityVisualPresetId = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .listenBondImeAwareInput(),
                    enabled = !state.busy,
                    singleLine = true,
                    label = { Text("视觉预设 ID") },
                    colors = listenBondTextFieldColors(),
                )
                // The hint shows while any check fails. matches() must cover the whole string, and
                // + needs at least one character, so an empty species or preset fails. For
                // example, species "Cat" fails on the uppercase C, while preset "cat.v2-A" passes.
                if (!coreIdentityValid) {
                    Text(
                        text = "请填写昵称；物种使用小写字母、数字或下划线，视觉预设使用字母、数字、点、下划线或连字符。",
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // This summary shows the server's values, which may differ from what is currently
                // typed in the fields above.
                if (proposal != null) {
                    // 只展示服务端提案 DTO，不在客户端重算。
                    Text(
                        text = "${proposal.coreIdentity.displayName} · ${proposal.coreIdentity.species} · ${proposal.coreIdentity.visualPresetId}",
                        color = colors.textPrimary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = "当前画像：${proposal.currentPortrait}",
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Draws one line per entry of relationshipPetDimensionLabels, in that list's
                    // order. Each value is looked up by key in proposal.dimensions through
                    // relationshipPetDimensionValue.
                    relationshipPetDimensionLabels.forEach { (key, label) ->
                        Text(
                            text = "$label：${relationshipPetDimensionValue(proposal.dimensions, key)}",
                            color = colors.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }

        // 关系方式选择区：仅当有多于一种关系可选时展示。
        val availableModes = listenBondBindingSetupFormationModes()
        // With one mode or none available, the selector is hidden, but formationMode is still sent
        // from state or setup. When shown, the row always offers exactly the two named mode
        // constants.
        if (availableModes.size > 1) {
            ListenBondSectionDivider(colors = colors)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = ListenBondSpacing.lg)
                    .padding(top = ListenBondSpacing.md, bottom = ListenBondSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs),
            ) {
                Text(
                    text = "选择你们的关系方式",
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    text = "「信灵优先」是系统默认值；切换后需双方走服务端确认。",
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
                ) {
                    // Clicking a radio button changes only the local formationMode. Nothing goes
                    // to the server until the save button is pressed.
                    RadioButton(
                        selected = formationMode == LISTEN_BOND_FORMATION_MODE_SPIRIT_FIRST,
                        onClick = { formationMode = LISTEN_BOND_FORMATION_MODE_SPIRIT_FIRST },
                        enabled = !state.busy,
                    )
                    Text(
                        "信灵优先",
                        color = colors.textPrimary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(modifier = Modifier.width(ListenBondSpacing.sm))
                    RadioButton(
                        selected = formationMode == LISTEN_BOND_FORMATION_MODE_COOPERATIVE,
                        onClick = { formationMode = LISTEN_BOND_FORMATION_MODE_COOPERATIVE },
                        enabled = !state.busy,
                    )
                    Text(
                        "协作共建",
                        color = colors.textPrimary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        // 恢复包提示：仅当存在 recoveryManifestRevision 时展示
        if (setup.setup.recoveryManifestRevision != null) {
            ListenBondSectionDivider(colors = colors)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = ListenBondSpacing.lg)
                    .padding(top = ListenBondSpacing.md, bottom = ListenBondSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs),
            ) {
                Text(
                    text = "本机拥有本人的精灵恢复包",
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    text = "请先确认关系宠物身份；本机解密完成后，再选择本地精灵恢复范围。",
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // CTA 区：保存提案，确认当前提案版本
        ListenBondSectionDivider(colors = colors)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(ListenBondSpacing.sm),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
        ) {
            // Enabled only when the card is not busy and all three trimmed values pass validation.
            // The request carries the trimmed values. recoveryDeviceScope is set only when
            // recoveryManifestRevision is non-null, so both are null together when no recovery
            // package exists.
            ListenBondPrimaryButton(
                colors = colors,
                onClick = {
                    onCreateProposal(
                        RelationshipBindingSetupProposalInput(
                            formationMode = formationMode,
                            coreIdentityDisplayName = normalizedCoreIdentityDisplayName,
                            coreIdentitySpecies = normalizedCoreIdentitySpecies,
                            coreIdentityVisualPresetId = normalizedCoreIdentityVisualPresetId,
                            recoveryManifestRevision = setup.setup.recoveryManifestRevision,
                            recoveryDeviceScope = if (setup.setup.recoveryManifestRevision != null) {
                                recoveryChoice
                            } else {
                                null
                            },
                        ),
                    )
                },
                enabled = !state.busy && coreIdentityValid,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The label shows the saving text for as long as state.busy is true.
                Text(if (state.busy) "保存中..." else "保存关系宠物方案")
            }
            Spacer(modifier = Modifier.height(ListenBondSpacing.xs))
            // Confirms the exact proposalId and proposalVersion currently displayed. The null
            // guard returns without a call, although the button is already disabled when there is
            // no proposal. The button is enabled only when the card is not busy, a proposal exists
            // and it has not been confirmed yet.
            ListenBondSecondaryButton(
                colors = colors,
                onClick = {
                    // 使用当前提案的精确版本确认
                    val target = proposal ?: return@ListenBondSecondaryButton
                    onConfirmProposal(
                        RelationshipBindingSetupProposalRequest(
                            proposalId = target.proposalId,
                            proposalVersion = target.proposalVersion,
                        ),
                    )
                },
                enabled = !state.busy
                    && proposal != null
                    && !hasConfirmedProposal,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(if (hasConfirmedProposal) "已确认当前方案" else "确认当前方案")
            }
        }
    }
}
