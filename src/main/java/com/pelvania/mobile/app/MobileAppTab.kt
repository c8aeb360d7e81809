/*
 * Names the shell's four tabs, and releaseTabs returns all of them in declared order.
 */
package com.pelvania.mobile.app

enum class MobileAppTab {
    CHAT,
    HOME,
    PAIR_WORLD,
    MY;

    companion object {
        fun releaseTabs(): List<MobileAppTab> = listOf(CHAT, HOME, PAIR_WORLD, MY)
    }
}
