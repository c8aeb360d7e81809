/*
 * Supplies spacing in dp: a numeric scale from 0 to 32, then page insets and named tiers. Several
 * names share a value (pageHorizontal, block and xl3 are all 16 dp) yet change independently.
 */
package com.pelvania.mobile.app

import androidx.compose.ui.unit.dp

object ListenBondSpacing {
    val none = 0.dp
    val hairline = 1.dp
    val xxs = 2.dp
    val xs = 4.dp
    val sm = 6.dp
    val md = 8.dp
    val lg = 10.dp
    val xl = 12.dp
    val xl2 = 14.dp
    val xl3 = 16.dp
    val xl4 = 18.dp
    val xl5 = 20.dp
    val xl6 = 24.dp
    val xl7 = 28.dp
    val xl8 = 32.dp

    val pageHorizontal = 16.dp
    val pageTop = 16.dp
    val pageBottom = 20.dp
    val journalBottomSafeArea = 100.dp

    val section = 24.dp
    val block = 16.dp
    val compact = 12.dp
    val micro = 8.dp

    val grid = 8.dp
    val module = 24.dp
    val majorSection = 32.dp
    val supportingTextGap = 4.dp
    val menuItemMinHeight = 40.dp
}
