/*
 * Builds the home screen from theme-derived colours and size-derived metrics.
 * HomeInactivePreviewScreen measures itself with BoxWithConstraints, turns that size into
 * HomeScreenMetrics, and passes the metrics and palette to the header, the still hero image and
 * the entrance grid. A tap on an entrance yields a HomeTapTarget. homeTapAction maps the target to
 * one of the screen's callbacks, which the caller then invokes.
 */
package com.pelvania.mobile.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvania.mobile.R
import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.listenBondPressable
import com.pelvania.mobile.app.rememberListenBondColors

/**
 * Home colours follow the ListenBond theme; the background art has the page colour as fallback.
 */
internal fun homeVisualPalette(colors: ListenBondColors): HomeVisualPalette = HomeVisualPalette(
    backgroundResId = R.drawable.pelvania_home_background,
    backgroundFallback = colors.backgroundPage,
    backgroundScrimBottom = colors.backgroundBottom.copy(alpha = 0.35f),
    cardEmphasized = colors.moduleBackground,
    textPrimary = colors.textPrimary,
    textSecondary = colors.textSecondary,
)

/**
 * The when has no else branch, so a new HomeModuleGlyph value needs a drawable here before the
 * code compiles.
 */
internal fun homeGlyphRes(glyph: HomeModuleGlyph): Int = when (glyph) {
    HomeModuleGlyph.MEMORY_ALBUM -> R.drawable.pelvania_home_icon_memory_album
    HomeModuleGlyph.LIFE_CAPSULE -> R.drawable.pelvania_home_icon_life_capsule
    HomeModuleGlyph.PELVANIA_CONTRACT -> R.drawable.pelvania_home_icon_pelvania_contract
}

/**
 * The module entrances of the home screen, in display order.
 */
internal fun homeModuleEntrances(): List<HomeModuleEntrance> = listOf(
    HomeModuleEntrance("回忆册", HomeTapTarget.MEMORY_ALBUM, HomeModuleGlyph.MEMORY_ALBUM),
    HomeModuleEntrance("同拍", HomeTapTarget.LIFE_CAPSULE, HomeModuleGlyph.LIFE_CAPSULE),
    HomeModuleEntrance("聆伴契约", HomeTapTarget.PELVANIA_CONTRACT, HomeModuleGlyph.PELVANIA_CONTRACT),
)

/**
 * Short screens (under 640dp) get the compact layout; 600dp or wider is the wide layout.
 */
internal fun homeScreenMetrics(maxWidth: Dp, maxHeight: Dp, contentBottomPadding: Dp): HomeScreenMetrics {
    // Compact is chosen from the height alone and wide from the width alone, so both can hold at
    // once. A 700×600dp window is compact and wide.
    val compact = maxHeight < 640.dp
    // Most sizes come in a compact and a regular variant. At 360×600dp this gives 12dp top
    // padding, a 200dp hero minimum, a 180dp pet and 88dp cards.
    return HomeScreenMetrics(
        compactLayout = compact,
        wideLayout = maxWidth >= 600.dp,
        moduleColumns = 3,
        singleModuleCardWidthFraction = 0.5f,
        contentTopPadding = if (compact) 12.dp else 24.dp,
        contentBottomPadding = contentBottomPadding,
        sectionSpacing = if (compact) 12.dp else 20.dp,
        heroMinHeight = if (compact) 200.dp else 280.dp,
        heroPetSize = if (compact) 180.dp else 240.dp,
        heroPetOffsetY = 0.dp,
        moduleRowSpacing = 12.dp,
        moduleCardHeight = if (compact) 88.dp else 104.dp,
        moduleCardShape = RoundedCornerShape(20.dp),
        moduleCardPaddingHorizontal = 8.dp,
        moduleCardPaddingVertical = 10.dp,
        moduleIconSlotWidth = 48.dp,
        moduleIconSize = if (compact) 36.dp else 44.dp,
        moduleTitleSize = 14.sp,
        moduleTitleLineHeight = 18.sp,
    )
}

/**
 * Compact cards are shorter, so the gap between icon and title halves from 8dp to 4dp.
 */
internal fun homeModuleIconTitleGap(metrics: HomeScreenMetrics): Dp = if (metrics.compactLayout) 4.dp else 8.dp

/**
 * The icon takes what the card leaves after the title line and the gap, capped at the metrics'
 * icon size and the card width.
 */
internal fun homeModuleIconSizeFor(maxWidth: Dp, maxHeight: Dp, titleLineHeight: Dp, metrics: HomeScreenMetrics): Dp =
    minOf(metrics.moduleIconSize, maxWidth, maxHeight - titleLineHeight - homeModuleIconTitleGap(metrics))
        .coerceAtLeast(0.dp)

/**
 * Title and summary of the home snapshot, with the load error under them when there is one.
 */
@Composable
internal fun HomeSnapshotHeader(state: HomeUiState, palette: HomeVisualPalette, modifier: Modifier = Modifier) {
    // The 20dp side padding matches the module grid's, so the header text lines up with the cards.
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
        Text(
            text = state.heroTitle,
            color = palette.textPrimary,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(6.dp))
        Text(text = state.heroSummary, color = palette.textSecondary, style = MaterialTheme.typography.bodyMedium)
        // The credit line is shown only when pelvaniaCredit is present. Any feature whose
        // availability isn't AVAILABLE is named after the dot, and any feature other than
        // SMART_PRIVATE_CHAT gets the second label. With 5 credits and only the chat paused, the
        // text reads "今日能量 5 · 智能私聊暂停".
        state.pelvaniaCredit?.let { credit ->
            val paused = listOfNotNull(state.smartPrivateChatCreditState, state.relationshipMemoryCreditState)
                .filter { it.availability != HomePelvaniaCreditFeatureAvailability.AVAILABLE }
                .joinToString("、") { if (it.feature == HomePelvaniaCreditFeature.SMART_PRIVATE_CHAT) "智能私聊" else "关系记忆" }
            Spacer(Modifier.height(6.dp))
            // With a null remainingCredits, the fixed unavailable text stands in for the count,
            // and any paused suffix is still added.
            Text(
                text = (credit.remainingCredits?.let { "今日能量 $it" } ?: "今日能量暂不可用") + if (paused.isEmpty()) "" else " · ${paused}暂停",
                color = palette.textSecondary, style = MaterialTheme.typography.bodySmall,
            )
        }
        // The error appears last, in the theme's error colour, beneath the credit line if there is
        // one.
        state.errorMessage?.let {
            Spacer(Modifier.height(6.dp))
            Text(text = it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * One row of module entrance cards; a tap opens the card's target.
 */
@Composable
internal fun HomeModuleGrid(
    metrics: HomeScreenMetrics,
    palette: HomeVisualPalette,
    onOpen: (HomeTapTarget) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The density is read once here and handed to every card's content.
    val density = LocalDensity.current
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(metrics.moduleRowSpacing),
    ) {
        // Each card has weight 1f, so the row's width splits evenly across the entrances. At 360dp
        // with 20dp side padding and 12dp spacing, each of the three cards is (320 − 24) / 3 ≈
        // 98.7dp wide. Clip comes before background so the fill is rounded. Pressable comes before
        // padding so the whole card responds to taps.
        homeModuleEntrances().forEach { entry ->
            BoxWithConstraints(
                modifier = Modifier
                    .weight(1f)
                    .height(metrics.moduleCardHeight)
                    .clip(metrics.moduleCardShape)
                    .background(palette.cardEmphasized)
                    .listenBondPressable(role = Role.Button, onClickLabel = entry.title) { onOpen(entry.target) }
                    .padding(
                        horizontal = metrics.moduleCardPaddingHorizontal,
                        vertical = metrics.moduleCardPaddingVertical,
                    ),
            ) {
                // The value returned here is invoked with this BoxWithConstraints scope, which
                // lets the content read the card's constraints after the padding.
                HomeModuleEntranceCardContent(
                    titleLineHeight = metrics.moduleTitleLineHeight,
                    metrics = metrics,
                    entry = entry,
                    titleSize = metrics.moduleTitleSize,
                    palette = palette,
                    glyph = entry.glyph,
                    glyphVisual = HomeModuleGlyphVisual(scale = 1f, offsetY = 0.dp),
                    density = density,
                )(this)
            }
        }
    }
}

/**
 * The chosen callback is returned and not called, so the caller must invoke it. LIFE_SCREEN is
 * mapped even though no entrance in homeModuleEntrances uses it.
 */
internal fun homeTapAction(
    target: HomeTapTarget,
    onOpenMemoryAlbum: () -> Unit,
    onOpenPelvaniaContract: () -> Unit,
    onOpenLifeCapsule: () -> Unit,
    onOpenLifeScreen: () -> Unit,
): () -> Unit = when (target) {
    HomeTapTarget.MEMORY_ALBUM -> onOpenMemoryAlbum
    HomeTapTarget.PELVANIA_CONTRACT -> onOpenPelvaniaContract
    HomeTapTarget.LIFE_CAPSULE -> onOpenLifeCapsule
    HomeTapTarget.LIFE_SCREEN -> onOpenLifeScreen
}

/**
 * The home scene drawn while it is not the active shell scene (behind a swipe or a transition):
 * the snapshot, a still companion in place of the animated hero, and the module entrances.
 */
@Composable
fun HomeInactivePreviewScreen(
    homeState: HomeUiState,
    onOpenMemoryAlbum: () -> Unit = HomeInactivePreviewScreenAction1,
    onOpenPelvaniaContract: () -> Unit = HomeInactivePreviewScreenAction2,
    onOpenLifeCapsule: () -> Unit = HomeInactivePreviewScreenAction3,
    onOpenLifeScreen: () -> Unit = HomeInactivePreviewScreenAction4,
    contentBottomPadding: Dp = 0.dp,
    modifier: Modifier = Modifier,
) {
    // The palette is rebuilt from the current theme colours on every recomposition.
    val palette = homeVisualPalette(rememberListenBondColors())
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // The metrics come from this box's own size, so the layout follows the space the shell
        // gives the preview and not the whole display.
        val metrics = homeScreenMetrics(maxWidth, maxHeight, contentBottomPadding)
        Column(
            modifier = Modifier.fillMaxSize().padding(top = metrics.contentTopPadding, bottom = metrics.contentBottomPadding),
            verticalArrangement = Arrangement.spacedBy(metrics.sectionSpacing),
        ) {
            HomeSnapshotHeader(homeState, palette)
            // Weight 1f gives the hero the height left after the header and grid, and heightIn
            // keeps it at least heroMinHeight.
            Box(
                modifier = Modifier.fillMaxWidth().heightIn(min = metrics.heroMinHeight).weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                // The default shell drawable stands still in place of the animated hero. Tapping
                // it calls onOpenLifeScreen directly, without going through homeTapAction.
                Image(
                    painter = painterResource(R.drawable.pelvania_home_hero_shell_default),
                    contentDescription = "聆伴",
                    modifier = Modifier
                        .size(metrics.heroPetSize)
                        .offset(y = metrics.heroPetOffsetY)
                        .listenBondPressable(role = Role.Button, onClickLabel = "瞬间", onClick = onOpenLifeScreen),
                )
            }
            // Each tap target is routed through homeTapAction, and the returned callback is
            // invoked at once.
            HomeModuleGrid(metrics, palette, onOpen = { target ->
                homeTapAction(target, onOpenMemoryAlbum, onOpenPelvaniaContract, onOpenLifeCapsule, onOpenLifeScreen)()
            })
        }
    }
}
