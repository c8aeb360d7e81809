/*
 * Renders an overflow button that opens a menu of three actions: save, display settings and switch
 * view. The caller owns the open state. The button and every item report changes through
 * onExpandedChange. The menu is shown only while that state is true and the mobile surface
 * composition local is active. The save item's label and enabled state come from canSave and
 * exportInProgress.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.LocalMobileSurfaceActive

/**
 * 同拍更多操作菜单。
 *  - 3 项：保存 / 显示设置 / 切换视角
 *  - 菜单仅在移动端界面处于活动状态时展开
 */
@Composable
fun CoShootOverflowMenu(
    expanded: Boolean,
    canSave: Boolean,
    exportInProgress: Boolean,
    enabled: Boolean = true,
    onExpandedChange: (Boolean) -> Unit,
    onSave: () -> Unit,
    onOpenSettings: () -> Unit,
    onToggleView: () -> Unit,
) {
    // If expanded is true but the surface is inactive, the menu stays hidden. The caller's
    // expanded value is left unchanged.
    val hierarchySafeExpanded = LocalMobileSurfaceActive.current && expanded
    Box(contentAlignment = Alignment.TopStart) {
        // Clicking flips the caller's expanded value, not the derived one. So a click while the
        // surface is inactive and expanded is true reports false.
        IconButton(
            onClick = { onExpandedChange(!expanded) },
            modifier = Modifier
                .size(48.dp)
                .semantics(mergeDescendants = false) {
                    contentDescription = "同拍更多操作"
                    // The disabled flag is added to the semantics only when enabled is false,
                    // matching the button's own enabled state.
                    if (!enabled) disabled()
                },
            enabled = enabled,
        ) {
            // The icon has no description because the button's semantics already carry one.
            Icon(
                imageVector = AppIcons.MoreVert,
                contentDescription = null,
                tint = PelvaniaPrimary,
            )
        }

        // Dismissing the menu, for example by tapping outside it, always reports false.
        DropdownMenu(
            expanded = hierarchySafeExpanded,
            onDismissRequest = { onExpandedChange(false) },
        ) {
            // exportInProgress is checked before canSave. For example, with exportInProgress true
            // and canSave true, the label reads "保存中" and the item is disabled.
            DropdownMenuItem(
                text = {
                    Text(
                        text = when {
                            exportInProgress -> "保存中"
                            canSave -> "保存"
                            else -> "保存（暂无可导出内容）"
                        },
                    )
                },
                onClick = {
                    onExpandedChange(false)
                    onSave()
                },
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .semantics(mergeDescendants = false) {
                        // This spoken description depends only on canSave.
                        contentDescription = if (canSave) "保存当前视角内容" else "保存，暂无可导出内容"
                    },
                leadingIcon = {
                    Icon(
                        imageVector = AppIcons.Save,
                        contentDescription = null,
                        tint = PelvaniaPrimary.copy(alpha = 0.40f),
                    )
                },
                enabled = canSave && !exportInProgress,
            )

            // This item and the next have no enabled argument, so the enabled parameter has no
            // effect on them. Each asks to close the menu before running its callback.
            DropdownMenuItem(
                text = { Text(text = "显示设置") },
                onClick = {
                    onExpandedChange(false)
                    onOpenSettings()
                },
                modifier = Modifier.heightIn(min = 48.dp),
                leadingIcon = {
                    Icon(
                        imageVector = AppIcons.Settings,
                        contentDescription = null,
                        tint = PelvaniaPrimary.copy(alpha = 0.40f),
                    )
                },
            )

            DropdownMenuItem(
                text = { Text(text = "切换视角") },
                onClick = {
                    onExpandedChange(false)
                    onToggleView()
                },
                modifier = Modifier.heightIn(min = 48.dp),
                leadingIcon = {
                    Icon(
                        imageVector = AppIcons.SwapHoriz,
                        contentDescription = null,
                        tint = PelvaniaPrimary.copy(alpha = 0.40f),
                    )
                },
            )

        }
    }
}
