/*
 * Builds the app's navigation shell in Compose: a home scaffold with a pinned bottom bar, a side
 * rail, a fixed-width drawer, a secondary-screen scaffold with a back button, and a secondary top
 * bar. The rail, drawer and bottom bar all take the same inputs (a tab list, the selected tab and
 * a selection callback) and emit one item per tab, marking an item selected when its tab equals
 * `selectedTab`. They hold no selection state of their own; a tap only reports the tab through
 * `onSelectTab`, and the caller must pass back a new `selectedTab` for the highlight to move. Tab
 * glyphs and badges come from `ListenBondTabIcon`, which all three navigation forms share, and
 * colors come from the roles returned by `listenBondNavigationColorRoles`.
 */
package com.pelvania.mobile.app

import androidx.compose.foundation.background
import com.pelvania.mobile.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast

/**
 * Used both as the `NavigationBar` height inside the bottom bar and, through the reserved space
 * below, as the home content's bottom padding, so changing it moves both together.
 */
val ListenBondBottomBarHeight = 52.dp
val ListenBondBottomBarHorizontalPadding = 0.dp
val ListenBondBottomBarBottomPadding = 0.dp
/**
 * Equal to the bar height alone, with no inset added, so it matches the bottom bar only when that
 * bar is built with a zero `bottomInset`, as the home scaffold does.
 */
val ListenBondBottomBarReservedSpace = ListenBondBottomBarHeight
/**
 * Passed as both the min and the max to `widthIn`, so the rail's width is pinned rather than sized
 * by its items.
 */
val ListenBondNavigationRailWidth = 80.dp
/**
 * Pinned in the same way for the drawer surface; the drawer's insets and inner padding are taken
 * out of this width, not added to it.
 */
val ListenBondNavigationDrawerWidth = 280.dp

fun listenBondBottomBarReservedSpace(): Dp = ListenBondBottomBarReservedSpace

// Bar height plus the bottom inset, with negative insets treated as zero.
fun listenBondBottomBarContainerHeight(bottomInset: Dp = 0.dp): Dp =
    ListenBondBottomBarHeight + bottomInset.coerceAtLeast(0.dp)

/**
 * Home layout: tab content fills the screen above a reserved strip, and the bottom bar is laid
 * over that strip along the bottom edge.
 */
@Composable
fun ListenBondHomeRootScaffold(
    tabs: List<MobileAppTabContent>,
    selectedTab: MobileAppTab,
    onSelectTab: (MobileAppTab) -> Unit,
    relationshipBound: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    ListenBondScreenBackground(modifier = modifier) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // The bottom padding stops the last rows of `content` from sitting under the bar; the
            // bar takes no space of its own because it is an overlay in the same box.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = listenBondBottomBarReservedSpace()),
            ) {
                content()
            }
            // Drawn after the content box, so it sits on top in z-order. No `bottomInset` is
            // passed, so the bar is exactly 52dp tall, the same as the padding reserved above.
            ListenBondBottomBar(
                tabs = tabs,
                selectedTab = selectedTab,
                onSelectTab = onSelectTab,
                relationshipBound = relationshipBound,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

/**
 * Side rail form of the tab navigation. `enabled` goes straight to each `NavigationRailItem`, so a
 * disabled rail does not call `onSelectTab`.
 */
@Composable
fun ListenBondNavigationRail(
    tabs: List<MobileAppTabContent>,
    selectedTab: MobileAppTab,
    onSelectTab: (MobileAppTab) -> Unit,
    relationshipBound: Boolean = true,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colors = MaterialTheme.colorScheme
    val roles = listenBondNavigationColorRoles(colors)
    // Modifier order matters: the inset padding wraps the width constraint, so the rail's inner
    // width stays 80dp and any side navigation-bar inset is added outside it, making the whole
    // rail wider.
    NavigationRail(
        modifier = modifier
            .statusBarsPadding()
            .navigationBarsPadding()
            .widthIn(ListenBondNavigationRailWidth, ListenBondNavigationRailWidth)
            .fillMaxHeight(),
        containerColor = colors.surfaceContainerLow,
        contentColor = colors.onSurface,
    ) {
        // Selection is by equality with `selectedTab`: if that tab is not in `tabs`, no item is
        // highlighted, and if a tab appears twice, both copies show as selected.
        tabs.forEach { tabContent ->
            val selected = tabContent.tab == selectedTab
            NavigationRailItem(
                selected = selected,
                onClick = { onSelectTab(tabContent.tab) },
                icon = {
                    ListenBondTabIcon(
                        tab = tabContent.tab,
                        color = if (selected) {
                            roles.selectedContent
                        } else {
                            roles.unselectedContent
                        },
                        selected = selected,
                        relationshipBound = relationshipBound,
                        badgeCount = tabContent.badgeCount,
                        modifier = Modifier.size(ListenBondSizing.iconMedium),
                    )
                },
                enabled = enabled,
                label = { Text(text = tabContent.title) },
                alwaysShowLabel = true,
                colors = NavigationRailItemDefaults.colors(
                    selectedIconColor = roles.selectedContent,
                    selectedTextColor = roles.selectedContent,
                    indicatorColor = roles.selectedContainer,
                    unselectedIconColor = roles.unselectedContent,
                    unselectedTextColor = roles.unselectedContent,
                ),
            )
        }
    }
}

/**
 * Drawer form of the tab navigation: a fixed 280dp surface with a title header followed by one
 * full-width item per tab.
 */
@Composable
fun ListenBondNavigationDrawer(
    tabs: List<MobileAppTabContent>,
    selectedTab: MobileAppTab,
    onSelectTab: (MobileAppTab) -> Unit,
    relationshipBound: Boolean = true,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colors = MaterialTheme.colorScheme
    val roles = listenBondNavigationColorRoles(colors)
    // Unlike the rail, the insets are applied inside the `Column`, so the surface stays 280dp wide
    // and the status and navigation bars shrink the content area instead.
    Surface(
        modifier = modifier
            .widthIn(ListenBondNavigationDrawerWidth, ListenBondNavigationDrawerWidth)
            .fillMaxHeight(),
        color = colors.surfaceContainerLow,
        contentColor = colors.onSurface,
        tonalElevation = ListenBondElevation.level1,
        shadowElevation = ListenBondElevation.none,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .statusBarsPadding()
                .padding(
                    horizontal = ListenBondSpacing.xl,
                    vertical = ListenBondSpacing.xl3,
                ),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs),
        ) {
            // Header strings are fixed literals, not string resources, so they do not change with
            // the app's locale.
            Text(
                text = "聆伴",
                modifier = Modifier.padding(
                    horizontal = ListenBondSpacing.md,
                    vertical = ListenBondSpacing.sm,
                ),
                color = colors.onSurface,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "Listen & Bond",
                modifier = Modifier.padding(horizontal = ListenBondSpacing.md),
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            // Sets a larger gap between the header and the first item than the `xs` spacing the
            // `Column` puts between its children.
            Spacer(modifier = Modifier.height(ListenBondSpacing.xl3))
            tabs.forEach { tabContent ->
                val selected = tabContent.tab == selectedTab
                NavigationDrawerItem(
                    label = { Text(text = tabContent.title) },
                    selected = selected,
                    onClick = {
                        if (enabled) {
                            onSelectTab(tabContent.tab)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    icon = {
                        ListenBondTabIcon(
                            tab = tabContent.tab,
                            color = if (selected) {
                                roles.selectedContent
                            } else {
                                roles.unselectedContent
                            },
                            selected = selected,
                            relationshipBound = relationshipBound,
                            badgeCount = tabContent.badgeCount,
                            modifier = Modifier.size(ListenBondSizing.iconMedium),
                        )
                    },
                    colors = NavigationDrawerItemDefaults.colors(
                        selectedContainerColor = roles.selectedContainer,
                        unselectedContainerColor = listenBondTransparentColor(),
                        selectedIconColor = roles.selectedContent,
                        unselectedIconColor = roles.unselectedContent,
                        selectedTextColor = roles.selectedContent,
                        unselectedTextColor = roles.unselectedContent,
                    ),
                )
            }
        }
    }
}

/**
 * Layout for pushed screens: inset-padded content with a back button laid over its top-start
 * corner.
 */
@Composable
fun ListenBondSecondaryScaffold(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    showBackButton: Boolean = true,
    contentTopPadding: Dp = 68.dp,
    contentBottomPadding: Dp = 18.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    ListenBondScreenBackground(modifier = modifier) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The 68dp default top padding keeps content clear of the back button overlay. Setting
            // `showBackButton` to false does not remove this padding; the caller has to pass a
            // smaller `contentTopPadding` as well.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(top = contentTopPadding, bottom = contentBottomPadding),
            ) {
                content()
            }
            // The button gets its own `statusBarsPadding`, because it sits outside the padded
            // content box and would otherwise draw under the status bar.
            if (showBackButton) {
                ListenBondBackButton(
                    onBack = onBack,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .statusBarsPadding()
                        .padding(
                            start = ListenBondSpacing.pageHorizontal,
                            top = ListenBondSpacing.xl3,
                        ),
                )
            }
        }
    }
}

/**
 * Back control with a fixed 48dp touch target. `tint` reads the theme color where it is called,
 * and press and scale feedback are delegated to `listenBondPressable`.
 */
@Composable
fun ListenBondBackButton(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    scaleFeedback: Boolean = true,
    tint: Color = MaterialTheme.colorScheme.onSurface,
    active: Boolean = true,
) {
    // An inactive button returns before emitting anything, so it takes no layout space at all,
    // which differs from `enabled = false`, where the 48dp box stays in place.
    if (!active) return
    Box(
        modifier = modifier
            .size(48.dp)
            .semantics { role = Role.Button }
            .listenBondPressable(
                enabled = enabled,
                onClickLabel = "返回",
                interactionFeedback = ListenBondInteractionFeedback.Subtle,
                scaleFeedback = scaleFeedback,
                onClick = onBack,
            ),
        contentAlignment = Alignment.Center,
    ) {
        ListenBondBackGlyph(
            tint = tint,
            modifier = Modifier.size(ListenBondSizing.iconMedium),
        )
    }
}

/**
 * Transparent, center-titled app bar whose navigation icon is always the shared back button.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun ListenBondSecondaryTopBar(
    title: String,
    onBack: () -> Unit,
    actions: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    CenterAlignedTopAppBar(
        title = {
            Text(
                text = title,
                color = colors.onSurface,
                fontWeight = FontWeight.SemiBold,
            )
        },
        modifier = modifier,
        navigationIcon = {
            ListenBondBackButton(onBack = onBack)
        },
        actions = {
            actions?.invoke()
        },
        windowInsets = WindowInsets(0, 0, 0, 0),
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = listenBondTransparentColor(),
            navigationIconContentColor = colors.onSurface,
            titleContentColor = colors.onSurface,
        ),
    )
}

/**
 * Bottom tab bar. The outer box is `bottomInset` taller than the bar and paints that extra strip,
 * while the bar itself stays at the top. For example, a 24dp inset gives a 76dp box with a 24dp
 * filled strip under the 52dp bar, and a -8dp inset is treated as 0, giving 52dp.
 */
@Composable
fun ListenBondBottomBar(
    tabs: List<MobileAppTabContent>,
    selectedTab: MobileAppTab,
    onSelectTab: (MobileAppTab) -> Unit,
    relationshipBound: Boolean = true,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    bottomInset: Dp = 0.dp,
) {
    val colors = MaterialTheme.colorScheme
    val roles = listenBondNavigationColorRoles(colors)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(listenBondBottomBarContainerHeight(bottomInset))
            .background(colors.surfaceContainer),
    ) {
        // The bar is transparent so the box's `surfaceContainer` background shows through evenly
        // across the bar and the inset strip. Zero insets keep `NavigationBar` from adding the
        // navigation-bar inset a second time.
        NavigationBar(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(ListenBondBottomBarHeight),
            containerColor = listenBondTransparentColor(),
            contentColor = colors.onSurface,
            tonalElevation = ListenBondElevation.none,
            windowInsets = WindowInsets(0, 0, 0, 0),
        ) {
            tabs.forEach { tabContent ->
                val selected = tabContent.tab == selectedTab
                // Custom items are used here in place of `NavigationBarItem`; each one gets the
                // same color roles the rail and drawer use.
                ListenBondBottomBarItem(
                    tab = tabContent,
                    selected = selected,
                    onClick = { onSelectTab(tabContent.tab) },
                    enabled = enabled,
                    relationshipBound = relationshipBound,
                    navigationColors = roles,
                )
            }
        }
    }
}

/**
 * One bottom-bar cell, declared on `RowScope` so it can call `weight`.
 */
@Composable
private fun RowScope.ListenBondBottomBarItem(
    tab: MobileAppTabContent,
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean,
    relationshipBound: Boolean,
    navigationColors: ListenBondNavigationColorRoles,
) {
    // `weight(1f)` splits the bar width evenly, so four tabs on a 360dp screen get 90dp each.
    // `minimumInteractiveComponentSize` keeps each touch target at 48dp or larger, and
    // `selectable` with `Role.Tab` makes the cell report selected state to accessibility services.
    Box(
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .minimumInteractiveComponentSize()
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.Tab,
                onClick = onClick,
            )
            .semantics {
                // Adds a spoken selected or unselected state, built by
                // `listenBondBottomTabStateDescription`, on top of the selection semantics.
                stateDescription = listenBondBottomTabStateDescription(selected)
            },
        contentAlignment = Alignment.Center,
    ) {
        // Draws the pill behind the icon and label. The shadow is applied before `clip` so it
        // falls outside the clipped shape, and `background` comes after `clip` so the fill takes
        // the pill's rounded outline; the horizontal padding sits inside that fill.
        Column(
            modifier = Modifier
                .widthIn(min = 64.dp)
                .then(
                    if (selected) {
                        // Only the selected pill gets a shadow, tinted with the secondary color at
                        // 24% alpha.
                        Modifier.shadow(
                            elevation = ListenBondElevation.level1,
                            shape = ListenBondShapes.full,
                            ambientColor = MaterialTheme.colorScheme.secondary.copy(alpha = 0.24f),
                            spotColor = MaterialTheme.colorScheme.secondary.copy(alpha = 0.24f),
                        )
                    } else {
                        Modifier
                    },
                )
                .clip(ListenBondShapes.full)
                .background(
                    if (selected) {
                        navigationColors.selectedContainer
                    } else {
                        listenBondTransparentColor()
                    },
                )
                .padding(
                    horizontal = ListenBondSpacing.md,
                    vertical = ListenBondSpacing.xxs,
                ),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xxs),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ListenBondTabIcon(
                tab = tab.tab,
                color = if (selected) {
                    navigationColors.selectedContent
                } else {
                    navigationColors.unselectedContent
                },
                selected = selected,
                relationshipBound = relationshipBound,
                badgeCount = tab.badgeCount,
                modifier = Modifier.size(ListenBondSizing.iconMedium),
            )
            // `maxLines = 1` keeps long titles from making the pill taller than the 52dp bar
            // allows.
            Text(
                text = tab.title,
                color = if (selected) {
                    navigationColors.selectedContent
                } else {
                    navigationColors.unselectedContent
                },
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

// Tab glyph: the filled drawable when selected; PAIR_WORLD shows the personal tree hole until a
// relationship is bound. A positive badge count draws a small counter at the top end.
@Composable
internal fun ListenBondTabIcon(
    tab: MobileAppTab,
    color: Color,
    selected: Boolean,
    relationshipBound: Boolean,
    badgeCount: Int,
    modifier: Modifier = Modifier,
) {
    // The `when` is an expression over the tab enum, so it has to cover every value. Adding a new
    // `MobileAppTab` means adding a branch here and its drawables.
    val icon = when (tab) {
        MobileAppTab.HOME -> if (selected) R.drawable.ic_listen_bond_tab_home_filled else R.drawable.ic_listen_bond_tab_home
        MobileAppTab.CHAT -> if (selected) R.drawable.ic_listen_bond_tab_chat_filled else R.drawable.ic_listen_bond_tab_chat
        // The order of these checks matters. Bound and selected gives the filled pair-world icon,
        // bound alone gives the outline pair-world icon, unbound and selected gives the filled
        // tree-hole icon, and everything else gives the outline tree-hole icon.
        MobileAppTab.PAIR_WORLD -> when {
            relationshipBound && selected -> R.drawable.ic_listen_bond_tab_pair_world_filled
            relationshipBound -> R.drawable.ic_listen_bond_tab_pair_world
            selected -> R.drawable.ic_listen_bond_tab_personal_tree_hole_filled
            else -> R.drawable.ic_listen_bond_tab_personal_tree_hole
        }
        MobileAppTab.MY -> if (selected) R.drawable.ic_listen_bond_tab_profile_filled else R.drawable.ic_listen_bond_tab_profile
    }
    Box(modifier = modifier) {
        // The glyph has no content description, so screen readers take the tab's name from the
        // title text next to it in each navigation form.
        androidx.compose.material3.Icon(
            painter = androidx.compose.ui.res.painterResource(icon),
            contentDescription = null,
            tint = color,
            modifier = Modifier.fillMaxSize(),
        )
        // The badge shows the count as text, capped at "99+": a count of 7 shows "7", 150 shows
        // "99+", and 0 or any negative value shows nothing. The background is applied before the
        // padding, so the circle also covers the 4dp horizontal padding.
        if (badgeCount > 0) {
            Text(
                text = if (badgeCount > 99) "99+" else badgeCount.toString(),
                color = MaterialTheme.colorScheme.onError,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .background(MaterialTheme.colorScheme.error, androidx.compose.foundation.shape.CircleShape)
                    .padding(horizontal = 4.dp),
            )
        }
    }
}
