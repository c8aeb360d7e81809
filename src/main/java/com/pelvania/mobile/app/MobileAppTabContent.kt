/*
 * Pairs a tab with its title and a badge count that defaults to zero.
 */
package com.pelvania.mobile.app

data class MobileAppTabContent(
    val tab: MobileAppTab,
    val title: String,
    val badgeCount: Int = 0,
)
