/*
 * Holds the shell's root destination, selected tab, binding flag, trimmed account id and a queue
 * of navigation requests. The view model replaces the whole value on each change, and the head of
 * the queue is the request to act on next.
 */
package com.pelvania.mobile.app

data class MobileAppShellState(
    val destination: MobileRootDestination = MobileRootDestination.AUTH,
    val selectedTab: MobileAppTab = DEFAULT_TAB,
    val relationshipBound: Boolean = false,
    val sessionAccountId: String? = null,
    internal val pendingNavigationRequests: List<MobileAppNavigationRequest> = emptyList(),
) {
    internal val pendingNavigationTargets: List<MobileAppNavigationTarget>
        get() = pendingNavigationRequests.map { it.target }

    internal val pendingNavigationRequest: MobileAppNavigationRequest?
        get() = pendingNavigationRequests.firstOrNull()

    internal val pendingNavigationTarget: MobileAppNavigationTarget?
        get() = pendingNavigationRequest?.target

    companion object {
        val DEFAULT_TAB = MobileAppTab.HOME
    }
}
