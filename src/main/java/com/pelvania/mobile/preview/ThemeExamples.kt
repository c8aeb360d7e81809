/*
 * Renders two sample screens, a login form and a settings page, built only from the ListenBond
 * spacing, shape, stroke and sizing tokens and the MaterialTheme color scheme and typography. Each
 * of the two wrapper functions puts one example inside ListenBondTheme, so every MaterialTheme
 * lookup in the example resolves to that theme. The login screen keeps two remembered strings that
 * its text fields read and write. The settings screen keeps one remembered flag and passes it to
 * ThemeExampleSettingRow, which draws each row in the card. The file-level opt-in covers
 * TopAppBar, which is experimental Material 3 API.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.pelvania.mobile.preview

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSizing
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.ListenBondTheme
import com.pelvania.mobile.app.listenBondTextFieldColors

@Composable
fun ListenBondLoginExampleLightPreview() {
    // Wrapping here is what makes MaterialTheme.colorScheme and typography inside the example
    // return ListenBondTheme values; without the wrapper the example takes whatever theme is in
    // scope.
    ListenBondTheme {
        ListenBondLoginExample()
    }
}

@Composable
fun ListenBondSettingsExampleLightPreview() {
    // Same wrapping as the login wrapper, so the settings screen reads its colors, shapes and
    // typography from ListenBondTheme.
    ListenBondTheme {
        ListenBondSettingsExample()
    }
}

@Composable
fun ListenBondLoginExample() {
    // Read once per composition. Every color below comes from this scheme, so the screen follows
    // whichever theme wraps the call.
    val colorScheme = MaterialTheme.colorScheme
    // remember keeps the typed text across recompositions. Both fields start empty, and each
    // writes back through its onValueChange, so what a field shows is always the current state
    // value.
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    // The Surface sets contentColor, so Text without an explicit color, such as the heading, is
    // drawn in onBackground.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = colorScheme.background,
        contentColor = colorScheme.onBackground,
    ) {
        // spacedBy inserts a block gap after every child, including the spacer. The heading
        // therefore sits majorSection padding + 48dp + block below the top.
        Column(
            modifier = Modifier.padding(horizontal = ListenBondSpacing.pageHorizontal, vertical = ListenBondSpacing.majorSection),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.block),
        ) {
            Spacer(modifier = Modifier.height(48.dp))
            Text(text = "欢迎回来", style = MaterialTheme.typography.headlineSmall)
            Text(
                text = "登录聆伴，继续记录你们的日常。",
                style = MaterialTheme.typography.bodyLarge,
                color = colorScheme.onSurfaceVariant,
            )

            // This shape, surface container and hairline outlineVariant border are used again on
            // the settings card, so both screens show the same card style.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = ListenBondShapes.rockTeaCard,
                colors = CardDefaults.cardColors(containerColor = colorScheme.surface),
                border = BorderStroke(ListenBondStroke.hairline, colorScheme.outlineVariant),
            ) {
                // xl5 pads the card content, and xl is the gap between the two fields and the two
                // buttons.
                Column(modifier = Modifier.padding(ListenBondSpacing.xl5), verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl)) {
                    // singleLine keeps the value on one line and makes the field scroll sideways
                    // instead of growing taller.
                    OutlinedTextField(
                        value = account,
                        onValueChange = { account = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(text = "账号 / 手机号 / 邮箱") },
                        singleLine = true,
                        colors = listenBondTextFieldColors(),
                    )
                    // Uses the same colors and single-line setting as the account field, but reads
                    // and writes password state.
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(text = "密码") },
                        singleLine = true,
                        colors = listenBondTextFieldColors(),
                    )
                    // Both buttons take the full width and the same height token, so they stack as
                    // equal bars.
                    Button(
                        onClick = {},
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(ListenBondSizing.primaryButtonHeight),
                    ) {
                        Text(text = "登录/注册")
                    }
                    OutlinedButton(
                        onClick = {},
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(ListenBondSizing.primaryButtonHeight),
                    ) {
                        Text(text = "忘记密码")
                    }
                }
            }

            // This line sits outside the card, in small type and the muted onSurfaceVariant color.
            Text(
                text = "登录即表示你同意服务条款与隐私政策。",
                style = MaterialTheme.typography.bodySmall,
                color = colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
fun ListenBondSettingsExample() {
    val colorScheme = MaterialTheme.colorScheme
    // Starts true. Only the first row reads or changes this flag.
    var notificationsEnabled by remember { mutableStateOf(true) }

    // The Scaffold passes the app bar's height in innerPadding, and the column below applies it so
    // the content starts under the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = "偏好设置") },
                navigationIcon = {
                    IconButton(onClick = {}) {
                        // contentDescription gives screen readers a label. The explicit tint
                        // matches navigationIconContentColor set below.
                        Icon(
                            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                            contentDescription = "返回",
                            tint = colorScheme.onSurface,
                        )
                    }
                },
                actions = {
                    IconButton(onClick = {}) {
                        // The action icon uses the muted onSurfaceVariant tint, and
                        // actionIconContentColor is set to the same value.
                        Icon(
                            imageVector = Icons.Outlined.MoreVert,
                            contentDescription = "更多操作",
                            tint = colorScheme.onSurfaceVariant,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = colorScheme.surface,
                    navigationIconContentColor = colorScheme.onSurface,
                    titleContentColor = colorScheme.onSurface,
                    actionIconContentColor = colorScheme.onSurfaceVariant,
                ),
            )
        },
        containerColor = colorScheme.background,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = ListenBondSpacing.pageHorizontal),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.compact),
        ) {
            // A section heading drawn with titleMedium inside the page content, separate from the
            // app bar title.
            Text(
                text = "偏好设置",
                style = MaterialTheme.typography.titleMedium,
                color = colorScheme.onSurface,
            )
            // The same card styling as the login screen, so both examples share one shape and
            // border treatment.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = ListenBondShapes.rockTeaCard,
                colors = CardDefaults.cardColors(containerColor = colorScheme.surface),
                border = BorderStroke(ListenBondStroke.hairline, colorScheme.outlineVariant),
            ) {
                // This Column has no spacing, so the divider sits flush between the rows. Each
                // row's own padding provides the gaps.
                Column {
                    // Toggling writes the new value into notificationsEnabled, and recomposition
                    // then passes it back as checked.
                    ThemeExampleSettingRow(
                        icon = Icons.Outlined.Notifications,
                        title = "通知",
                        description = "接收重要的关系提醒",
                        checked = notificationsEnabled,
                        onCheckedChange = { notificationsEnabled = it },
                    )
                    // The divider spans the full card width, because the row padding is applied
                    // inside each row.
                    HorizontalDivider(color = colorScheme.outlineVariant)
                    // With showSwitch false no Switch is drawn, so checked and onCheckedChange
                    // have no effect on this row.
                    ThemeExampleSettingRow(
                        icon = Icons.Outlined.Lock,
                        title = "隐私与安全",
                        description = "管理登录和数据权限",
                        checked = false,
                        onCheckedChange = {},
                        showSwitch = false,
                    )
                }
            }
            // A closing note in small muted type, placed outside the card.
            Text(
                text = "所有页面共享同一套 Material 3 颜色、形状、字号与交互反馈。",
                style = MaterialTheme.typography.bodySmall,
                color = colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Lays out one settings row: a tinted icon, a compact gap, a title and description stacked in a
 * column that takes the remaining width, and an optional Switch at the end edge. The Switch is
 * controlled, so it shows only the checked value the caller passes in.
 */
@Composable
private fun ThemeExampleSettingRow(
    icon: ImageVector,
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    showSwitch: Boolean = true,
) {
    // Read here so the row's colors follow the enclosing theme rather than being fixed.
    val colorScheme = MaterialTheme.colorScheme

    // The horizontal pageHorizontal padding indents the content from the card edge, and the
    // vertical compact padding sets the row height around the text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = ListenBondSpacing.pageHorizontal, vertical = ListenBondSpacing.compact),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null description marks the icon as decorative, because the title text next to it
        // already names the row.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = colorScheme.onSurfaceVariant,
        )
        // Uses the same compact token as the row's vertical padding.
        Spacer(modifier = Modifier.width(ListenBondSpacing.compact))
        // weight(1f) gives the text column all leftover width, which pushes the Switch to the end.
        // Long text wraps instead of shoving the Switch out of the row.
        Column(modifier = Modifier.weight(1f)) {
            // The title uses bodyLarge in onSurface, so it stands out against the muted
            // description.
            Text(text = title, style = MaterialTheme.typography.bodyLarge, color = colorScheme.onSurface)
            Text(text = description, style = MaterialTheme.typography.bodySmall, color = colorScheme.onSurfaceVariant)
        }
        // When this is false the weighted column still fills the row, so the text reaches the end
        // padding.
        if (showSwitch) {
            // The Switch reflects checked and reports taps through onCheckedChange. Its position
            // changes only if the caller updates the state it passes back in.
            Switch(checked = checked, onCheckedChange = onCheckedChange)
        }
    }
}
