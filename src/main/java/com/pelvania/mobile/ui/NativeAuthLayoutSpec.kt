/*
 * An immutable value that bundles the Dp padding, spacer, panel, brand-glow and caption
 * measurements into one object, alongside a compact flag; no field is validated or derived from
 * another.
 */
package com.pelvania.mobile.ui

import androidx.compose.ui.unit.Dp

data class NativeAuthLayoutSpec(
    val compact: Boolean,
    val horizontalPadding: Dp,
    val verticalPadding: Dp,
    val topSpacer: Dp,
    val bottomSpacer: Dp,
    val panelCorner: Dp,
    val panelPadding: Dp,
    val panelSpacing: Dp,
    val brandGlowWidth: Dp,
    val brandGlowHeight: Dp,
    val brandGlowBlur: Dp,
    val brandTopPadding: Dp,
    val captionTopPadding: Dp,
    val captionMaxWidth: Dp,
    val heroToPanelSpacing: Dp,
    val heroReserveHeight: Dp,
)
