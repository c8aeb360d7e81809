/*
 * Builds the memory album screen from the countdown view model's album events and a set of
 * entrance cards derived from the binding and journal flags. The screen then shows one of two
 * layouts. The bound layout is a fixed-height column that scales to the screen: a countdown pager
 * with dots, the relationship handbook card, a row of quick entries and a row of personal cards.
 * The unbound layout is a lazy list: the carousel, a title and a fixed, ordered subset of entrance
 * rows. Whether this navigation entry is the active surface decides two things: whether events
 * come from the hot flow or a snapshot, and whether taps in the top bar and bound layout do
 * anything. The remaining internal composables and key-to-icon or key-to-colour mappings serve as
 * building blocks for both layouts.
 */
package com.pelvania.mobile.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Redeem
import androidx.compose.material.icons.rounded.Timeline
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvania.mobile.R
import com.pelvania.mobile.countdown.CountdownEventPresentation
import com.pelvania.mobile.countdown.CountdownViewModel

/**
 * Entry composable for the album. Each navigation action arrives as a callback. onOpenEntry
 * receives the tapped card's key, and onOpenCountdownDetail receives an event id. journalAvailable
 * defaults to relationshipBound when the caller omits it, so an unbound screen hides
 * journal-dependent cards unless told otherwise.
 */
@Composable
fun MemoryAlbumScreen(
    countdownViewModel: CountdownViewModel,
    relationshipBound: Boolean,
    journalAvailable: Boolean = relationshipBound,
    onBack: () -> Unit,
    onOpenCountdownList: () -> Unit,
    onOpenCountdownDetail: (Long) -> Unit,
    onCreateCountdown: () -> Unit,
    onOpenEntry: (MemoryAlbumEntranceKey) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This flag is read once per composition and drives three things below: how events are read,
    // whether the back action fires, and whether bound-layout taps fire.
    val isActiveSurface = LocalMobileSurfaceActive.current
    val albumEvents =
        if (isActiveSurface) {
            // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED.
            // The value is the latest emitted list.
            countdownViewModel.albumEvents.collectAsStateWithLifecycle().value
        } else {
            // inactive NavHost entry 下不订阅 albumEvents，改读 snapshot；
            // 回 active 后 recompose 重读热流。
            countdownViewModel.albumEventsSnapshot()
        }
    // Keyed on both flags, so the card list is rebuilt only when one of them changes, not on every
    // event update.
    val entranceCards =
        remember(relationshipBound, journalAvailable) {
            // The resulting list may omit keys. Both layouts look cards up by key and skip any
            // that are absent.
            buildMemoryAlbumEntranceCards(relationshipBound, journalAvailable)
        }
    // take(5) keeps at most the first five events. A list of two stays two, and an empty list
    // stays empty, which leads both layouts to their empty-card path.
    val carouselItems = albumEvents.take(5)

    // The column background depends on binding, so the bound layout gets its own page colour over
    // the shared wrapper.
    ListenBondScreenBackground(modifier = modifier) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(
                        if (relationshipBound) {
                            ListenBondMemoryAlbumPalette.pageBackground
                        } else {
                            MaterialTheme.colorScheme.background
                        },
                    ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 仅在 active surface 上响应返回。
            val topBarBack =
                remember(isActiveSurface, onBack) {
                    {
                        // isActiveSurface is a remember key, so the lambda is rebuilt when the
                        // flag flips. Without the key, the first captured value would keep
                        // deciding whether back works.
                        if (isActiveSurface) {
                            onBack()
                        }
                    }
                }

            // The top bar takes the gated lambda rather than onBack itself. A back tap on an
            // inactive entry is therefore dropped.
            ListenBondSecondaryTopBar(
                title = "回忆册",
                onBack = topBarBack,
                // 绑定态把标题栏高度压到 56dp。
                modifier = if (relationshipBound) Modifier.height(56.dp) else Modifier,
            )

            // 绑定态与未绑定态使用不同的内容布局。
            if (relationshipBound) {
                // The bound layout renames its inputs. hasActiveConversation receives the surface
                // flag, onOpenChatWorkbench receives onCreateCountdown, and onOpenWebFeature
                // receives onOpenEntry.
                MemoryAlbumBoundContent(
                    entranceCards = entranceCards,
                    countdownPages = carouselItems,
                    hasActiveConversation = isActiveSurface,
                    onCountdownViewAll = onOpenCountdownList,
                    onCountdownEventClick = onOpenCountdownDetail,
                    onOpenChatWorkbench = onCreateCountdown,
                    onOpenWebFeature = onOpenEntry,
                )
            } else {
                // The single layout receives the raw callbacks plus the flag and does its own
                // gating.
                MemoryAlbumSingleContent(
                    entranceCards = entranceCards,
                    carouselItems = carouselItems,
                    isActiveSurface = isActiveSurface,
                    onOpenCountdownList = onOpenCountdownList,
                    onOpenCountdownDetail = onOpenCountdownDetail,
                    onCreateCountdown = onCreateCountdown,
                    onOpenEntry = onOpenEntry,
                )
            }
        }
    }
}

// Lays out the countdown carousel, the relationship handbook card and the two rows of entry cards,
// scaling their heights down on short screens.
@Composable
private fun MemoryAlbumBoundContent(
    entranceCards: List<MemoryAlbumEntranceCardModel>,
    countdownPages: List<CountdownEventPresentation>,
    hasActiveConversation: Boolean,
    onCountdownViewAll: () -> Unit,
    onCountdownEventClick: (Long) -> Unit,
    onOpenChatWorkbench: () -> Unit,
    onOpenWebFeature: (MemoryAlbumEntranceKey) -> Unit,
) {
    // associateBy keeps the last card when two share a key. Lookups below return null for missing
    // keys, which hides that card or row slot.
    val cardsByKey = remember(entranceCards) {
        entranceCards.associateBy(MemoryAlbumEntranceCardModel::key)
    }
    // The page count is at least 1 so the pager state is valid even with no events. In that case
    // the pager itself is not composed and the empty card is shown instead.
    val pagerState = rememberPagerState(pageCount = { maxOf(countdownPages.size, 1) })
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // The two thresholds give three size tiers. For example, a maxHeight of 640dp is compact
        // but not very compact, so the heights become 36, 198, 140, 108 and 90dp. At 600dp every
        // value drops to the smallest tier.
        val isCompactHeight = maxHeight < 670.dp
        val isVeryCompactHeight = maxHeight < 620.dp
        // With events and all cards present at full height, the children take 38 + 242 + 150 + 114
        // + 100 = 644dp. On a 700dp screen, the 692dp left after the 4dp top and bottom padding
        // leaves 48dp, which SpaceBetween splits into four 12dp gaps.
        val headerHeight = if (isVeryCompactHeight) 34.dp else if (isCompactHeight) 36.dp else 38.dp
        val countdownHeight = if (isVeryCompactHeight) 180.dp else if (isCompactHeight) 198.dp else 220.dp
        val handbookHeight = if (isVeryCompactHeight) 128.dp else if (isCompactHeight) 140.dp else 150.dp
        val quickMinHeight = if (isVeryCompactHeight) 100.dp else if (isCompactHeight) 108.dp else 114.dp
        val personalHeight = if (isVeryCompactHeight) 82.dp else if (isCompactHeight) 90.dp else 100.dp
        // The indicator and its 4dp gap take space only when events exist. The block is then 220 +
        // 4 + 18 = 242dp tall at full height.
        val indicatorHeight = if (countdownPages.isEmpty()) 0.dp else 18.dp

        // SpaceBetween places the header at the top and the personal row at the bottom. Leftover
        // height goes into the gaps instead of growing any child.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 0.dp)
                .padding(top = 4.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            MemoryAlbumImportantDaysHeader(modifier = Modifier.height(headerHeight))
            // The block height is the pager height plus the indicator height plus the 4dp gap, but
            // only when events exist. With no events it equals countdownHeight, because both
            // extras are zero.
            Column(
                modifier = Modifier.height(countdownHeight + indicatorHeight + (if (indicatorHeight > 0.dp) 4.dp else 0.dp)),
                verticalArrangement = Arrangement.spacedBy(if (indicatorHeight > 0.dp) 4.dp else 0.dp),
            ) {
                // With no events, the card's tap starts countdown creation, gated on the active
                // surface.
                if (countdownPages.isEmpty()) {
                    EmptyCountdownCard(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(countdownHeight),
                        redesigned = true,
                        onCreateCountdown = { if (hasActiveConversation) onOpenChatWorkbench() },
                    )
                } else {
                    // Each page is keyed by its event id so pages keep their identity when the
                    // list changes. An index outside the list falls back to the index itself as
                    // the key.
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(countdownHeight),
                        pageSpacing = 12.dp,
                        key = { index -> countdownPages.getOrNull(index)?.event?.id ?: index },
                    ) { page ->
                        memoryAlbumCountdownPage(
                            countdownPages = countdownPages,
                            page = page,
                            hasActiveConversation = hasActiveConversation,
                            onCountdownViewAll = onCountdownViewAll,
                            onCountdownEventClick = onCountdownEventClick,
                        )
                    }
                    // pageCount is the real event count, not the coerced pager count. selectedPage
                    // is read from pager state, so the dots recompose as the user swipes.
                    CountdownPageIndicator(
                        pageCount = countdownPages.size,
                        selectedPage = pagerState.currentPage,
                        redesigned = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(indicatorHeight),
                    )
                }
            }
            // The handbook card appears only when its key is among the entrance cards. When it is
            // absent, SpaceBetween spreads the freed height across the remaining gaps.
            cardsByKey[MemoryAlbumEntranceKey.RELATIONSHIP_HANDBOOK]?.let { model ->
                RelationshipHandbookFeatureCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(handbookHeight),
                    onClick = { if (hasActiveConversation) onOpenWebFeature(model.key) },
                )
            }
            // The order here sets the left-to-right order of the quick row. Every key must have a
            // case in the three quick-entry helpers at the end, which throw for any other key.
            val quickKeys = listOf(
                MemoryAlbumEntranceKey.RELATIONSHIP_RING,
                MemoryAlbumEntranceKey.PELVANIA_DIARY,
                MemoryAlbumEntranceKey.COMFORT_VOUCHERS,
                MemoryAlbumEntranceKey.CO_READING_RECORDS,
            )
            // Missing cards are dropped and the rest share the row width equally through
            // weight(1f). For example, three cards each get a third of the width minus two 4dp
            // gaps.
            val quickCards = quickKeys.mapNotNull(cardsByKey::get)
            // The row has a fixed height, and each entry fills it and centres its content
            // vertically.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(quickMinHeight),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                quickCards.forEach { model ->
                    MemoryAlbumQuickEntry(
                        model = model,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        onClick = { if (hasActiveConversation) onOpenWebFeature(model.key) },
                    )
                }
            }
            // The order here sets the left-to-right order of the personal row.
            val personalKeys = listOf(
                MemoryAlbumEntranceKey.CHAT_FAVORITES,
                MemoryAlbumEntranceKey.PRIVATE_MEMORY,
            )
            val personalCards = personalKeys.mapNotNull(cardsByKey::get)
            // Personal cards are aligned to the top with 12dp gaps. Each card fills the row
            // height.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(personalHeight),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Every tap in this layout is dropped unless the surface is active, like the taps
                // in the rows above.
                personalCards.forEach { model ->
                    MemoryAlbumPersonalFeatureCard(
                        model = model,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        onClick = { if (hasActiveConversation) onOpenWebFeature(model.key) },
                    )
                }
            }
        }
    }
}

/**
 * Renders one pager page by index. getOrNull turns an index past the end of the list into null,
 * which shows the empty card instead of throwing. That fallback card's tap opens the countdown
 * list.
 */
@Composable
private fun memoryAlbumCountdownPage(
    countdownPages: List<CountdownEventPresentation>,
    page: Int,
    hasActiveConversation: Boolean,
    onCountdownViewAll: () -> Unit,
    onCountdownEventClick: (Long) -> Unit,
) {
    val item = countdownPages.getOrNull(page)
    item?.let {
        // The hero card gets two separate actions: a tap on the card opens this event's detail by
        // id, and its inner link opens the list. Both are gated on the active surface.
        CountdownHeroCard(
            presentation = item,
            redesigned = true,
            onOpenCountdownList = { if (hasActiveConversation) onCountdownViewAll() },
            onOpenCountdownDetail = { if (hasActiveConversation) onCountdownEventClick(item.event.id) },
        )
    } ?: EmptyCountdownCard(
        redesigned = true,
        onCreateCountdown = { if (hasActiveConversation) onCountdownViewAll() },
    )
}

/**
 * Unbound layout as a lazy list: the countdown carousel, a section title, then one row per
 * available entrance card.
 */
@Composable
private fun MemoryAlbumSingleContent(
    entranceCards: List<MemoryAlbumEntranceCardModel>,
    carouselItems: List<CountdownEventPresentation>,
    isActiveSurface: Boolean,
    onOpenCountdownList: () -> Unit,
    onOpenCountdownDetail: (Long) -> Unit,
    onCreateCountdown: () -> Unit,
    onOpenEntry: (MemoryAlbumEntranceKey) -> Unit,
) {
    // The page count is at least 1, matching the bound layout, so the state stays valid when there
    // are no events.
    val pagerState = rememberPagerState(pageCount = { carouselItems.size.coerceAtLeast(1) })
    // Single mode shows only these entries, in this fixed order; missing cards are skipped.
    val orderedEntries = remember(entranceCards) {
        // associateBy keeps the last card for a duplicated key. The fixed list below then yields
        // each key at most once.
        val byKey = entranceCards.associateBy { card -> card.key }
        listOf(
            MemoryAlbumEntranceKey.PELVANIA_DIARY,
            MemoryAlbumEntranceKey.CO_READING_RECORDS,
            MemoryAlbumEntranceKey.CHAT_FAVORITES,
            MemoryAlbumEntranceKey.PRIVATE_MEMORY,
        ).mapNotNull { key -> byKey[key] }
    }
    // Page padding comes from the shared spacing tokens, and every item is separated by the xl
    // spacing.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = ListenBondSpacing.pageHorizontal,
            top = ListenBondSpacing.xl,
            end = ListenBondSpacing.pageHorizontal,
            bottom = ListenBondSpacing.pageBottom,
        ),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl),
    ) {
        // Constant string keys keep each section's identity stable in the lazy list state across
        // recompositions.
        item(key = "countdown-section") {
            // The result of MemoryAlbumCarouselContent is invoked with this item's scope, so the
            // carousel is drawn inside this list item.
            MemoryAlbumCarouselContent(
                carouselItems = carouselItems,
                isActiveSurface = isActiveSurface,
                onCreateCountdown = onCreateCountdown,
                pagerState = pagerState,
                onOpenCountdownList = onOpenCountdownList,
                onOpenCountdownDetail = onOpenCountdownDetail,
            )(this)
        }
        item(key = "entrance-section-title") {
            MemoryAlbumEntranceTitleSection()
        }
        // Entry rows are keyed by their enum key. The keys are unique because orderedEntries was
        // built from distinct keys, and unique keys are required by LazyColumn.
        items(
            count = orderedEntries.size,
            key = { index -> orderedEntries[index].key },
        ) { index ->
            MemoryAlbumItemContent(
                items = orderedEntries,
                isActiveSurface = isActiveSurface,
                onOpenEntry = onOpenEntry,
            )(this, index)
        }
    }
}

@Composable
private fun MemoryAlbumEntranceTitleSection() {
    // The section title uses the theme's titleMedium style in SemiBold on the background colour.
    Text(
        text = "回忆入口",
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onBackground,
    )
}

// A rounded square filled with the tint, behind a white mark.
private fun Modifier.tonalRoundedMark(tint: Color): Modifier =
    clip(ListenBondShapes.corner14).background(tint)

/**
 * The bound layout's section header: a single-line title followed by a decorative heart icon. The
 * caller sets its height.
 */
@Composable
private fun MemoryAlbumImportantDaysHeader(
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "重要日子",
            color = ListenBondMemoryAlbumPalette.title,
            fontSize = ListenBondTypeScale.font24,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
        // contentDescription is null, so accessibility services skip the icon and read only the
        // title.
        Icon(
            imageVector = Icons.Rounded.Favorite,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = colors.primary,
        )
    }
}

/**
 * Placeholder card shown when there are no countdown events. redesigned switches the palette, the
 * elevation and the inner layout. The caller's modifier sets its size, and the whole card is the
 * tap target.
 */
@Composable
internal fun EmptyCountdownCard(
    modifier: Modifier = Modifier,
    redesigned: Boolean = false,
    onCreateCountdown: () -> Unit
) {
    val colorScheme = MaterialTheme.colorScheme
    // listenBondPressable is chained onto the caller's modifier, so the size and the tap area come
    // from the caller.
    Card(
        modifier = modifier.listenBondPressable(
            feedback = ListenBondInteractionFeedback.Subtle,
            label = "创建倒数日",
            onClick = onCreateCountdown
        ),
        shape = ListenBondShapes.corner24,
        colors = CardDefaults.cardColors(containerColor = if (redesigned) ListenBondMemoryAlbumPalette.card else colorScheme.primaryContainer),
        elevation = CardDefaults.cardElevation(defaultElevation = if (redesigned) 3.dp else ListenBondElevation.level1)
    ) {
        if (redesigned) {
            // The Box fills the card with pale blue, which is drawn over the card's own container
            // colour, and centres the prompt text.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(ListenBondMemoryAlbumPalette.paleBlue),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "快去记录重要的日子吧",
                    color = ListenBondMemoryAlbumPalette.blueInk,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
            }
        } else {
            // The non-redesigned variant centres the same prompt in a Column, using the theme's
            // onPrimaryContainer colour.
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    text = "快去记录重要的日子吧",
                    color = colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/**
 * Hero card for a countdown event: background image, relationship badge,
 * title and day count, plus a link to the countdown list.
 */
@Composable
internal fun CountdownHeroCard(
    presentation: CountdownEventPresentation,
    redesigned: Boolean = false,
    onOpenCountdownList: () -> Unit,
    onOpenCountdownDetail: () -> Unit,
) {
    // The label colour and header colour both come from CountdownStatusColors, chosen by whether
    // the event is still ahead (isCountdown).
    val statusLabel = CountdownStatusColors.statusLabel(presentation.isCountdown)
    val statusHeader = CountdownStatusColors.statusHeader(presentation.isCountdown)
    // The card fills its pager page. A tap anywhere outside the inner list link opens this event's
    // detail.
    Card(
        shape = ListenBondShapes.corner24,
        colors = CardDefaults.cardColors(containerColor = CountdownStatusColors.cardSurface),
        elevation = CardDefaults.cardElevation(
            defaultElevation = if (redesigned) 4.dp else ListenBondElevation.level1,
        ),
        modifier = Modifier
            .fillMaxSize()
            .listenBondPressable(
                contentDescription = "打开${presentation.event.title}详情",
                feedback = ListenBondInteractionFeedback.Subtle,
                onClick = onOpenCountdownDetail,
            ),
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The background drawable is chosen by isCountdown. It is cropped to fill the card and
            // clipped to the card's 24dp corner so the image does not cover the rounded edge.
            Image(
                painter = painterResource(
                    if (presentation.isCountdown) {
                        R.drawable.countdown_carousel_future_background
                    } else {
                        R.drawable.countdown_carousel_elapsed_background
                    },
                ),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(ListenBondShapes.corner24),
            )
            // The badge's modifier order matters. The first padding offsets it from the top-end
            // corner, the background draws a pill only around what follows, and the second padding
            // sits inside the pill. For example, the redesigned badge is 16dp in from the corner,
            // with 12dp by 6dp of pill around the text.
            Text(
                text = presentation.relationshipLabel,
                color = statusLabel,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(if (redesigned) 16.dp else ListenBondSpacing.xl)
                    .background(
                        if (presentation.event.isShared) {
                            statusHeader.copy(alpha = 0.16f)
                        } else {
                            statusHeader.copy(alpha = 0.10f)
                        },
                        ListenBondShapes.full,
                    )
                    .padding(
                        horizontal = if (redesigned) 12.dp else ListenBondSpacing.xl,
                        vertical = if (redesigned) 6.dp else ListenBondSpacing.sm,
                    ),
            )
            // The title and the day count are centred both ways across the full card, under the
            // badge and the list link.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        horizontal = if (redesigned) 16.dp else ListenBondSpacing.xl,
                    ),
            ) {
                Text(
                    text = presentation.event.title,
                    color = statusLabel,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(if (redesigned) 4.dp else ListenBondSpacing.sm))
                // Bottom alignment puts the small direction label and the "天" suffix on the same
                // bottom edge as the large number between them.
                Row(
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        text = presentation.directionLabel,
                        color = statusLabel,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // The redesigned style enlarges the number to font48 with a font52 line
                    // height. Otherwise it keeps displaySmall as is.
                    Text(
                        text = presentation.dayCount.toString(),
                        color = statusLabel,
                        style = if (redesigned) {
                            MaterialTheme.typography.displaySmall.copy(
                                fontSize = ListenBondTypeScale.font48,
                                lineHeight = ListenBondTypeScale.font52,
                            )
                        } else {
                            MaterialTheme.typography.displaySmall
                        },
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = "天",
                        color = statusLabel,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
            // As with the badge, the outer padding places the link away from the bottom-end
            // corner. The pressable comes before the inner padding, so the inner padding is part
            // of the touch area and the outer padding is not.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(if (redesigned) 8.dp else ListenBondSpacing.md)
                    .listenBondPressable(
                        contentDescription = "打开倒数日列表",
                        feedback = ListenBondInteractionFeedback.Subtle,
                        onClick = onOpenCountdownList,
                    )
                    .padding(
                        horizontal = if (redesigned) 8.dp else ListenBondSpacing.md,
                        vertical = if (redesigned) 4.dp else ListenBondSpacing.xs,
                    ),
            ) {
                // The link text and its trailing arrow share the status label colour, so they
                // match the rest of the card's text.
                Text(
                    text = "倒数日列表",
                    color = statusLabel,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = " ›",
                    color = statusLabel,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}

// Countdown page indicator: a row of dots, one per page, with the selected one drawn wider.
@Composable
internal fun CountdownPageIndicator(
    pageCount: Int,
    selectedPage: Int,
    redesigned: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // One dot per page, with selectedPage compared by index. A selectedPage outside 0 until
    // pageCount highlights no dot, and a pageCount of 0 draws nothing.
    val colorScheme = MaterialTheme.colorScheme
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each dot is 6dp, except the selected one, which is 18dp wide. For example, with three
        // pages, page 1 selected and redesigned padding of 3dp per side, the row is 6 + 18 + 6 + 6
        // × 3 = 48dp wide.
        repeat(pageCount) { index ->
            Box(
                modifier = Modifier
                    .padding(
                        horizontal = if (redesigned) 3.dp else ListenBondSpacing.xs,
                    )
                    .size(width = if (index == selectedPage) 18.dp else 6.dp, height = 6.dp)
                    .clip(CircleShape)
                    .background(
                        if (index == selectedPage) {
                            // The selected dot uses rose in the redesigned style or the theme
                            // primary otherwise. Idle dots use their own pair of colours.
                            if (redesigned) ListenBondMemoryAlbumPalette.rose else colorScheme.primary
                        } else {
                            if (redesigned) ListenBondMemoryAlbumPalette.indicatorIdle else colorScheme.outlineVariant
                        },
                    ),
            )
        }
    }
}

// Tappable row that opens a memory album from its entrance card: icon, title, summary and a chevron.
@Composable
internal fun MemoryAlbumEntranceRow(
    model: MemoryAlbumEntranceCardModel,
    onClick: () -> Unit,
) {
    // A 72dp-high row card that spans the full width. Its semantic label is the title prefixed
    // with the open verb.
    val colors = MaterialTheme.colorScheme
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(72.dp)
            .listenBondPressable(
                semanticLabel = "打开" + model.title,
                feedback = ListenBondInteractionFeedback.Subtle,
                onClick = onClick,
            ),
        shape = ListenBondShapes.corner20,
        colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = colors.surfaceContainerLow),
        elevation = androidx.compose.material3.CardDefaults.cardElevation(defaultElevation = ListenBondElevation.level1),
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = ListenBondSpacing.xl),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl),
        ) {
            // A 40dp rounded tile in the secondary container colour holds the key's icon, tinted
            // primary.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(ListenBondShapes.corner14)
                    .background(colors.secondaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                // The icon comes from memoryAlbumEntryIcon, which has a case for every entrance
                // key, so any card model can be shown here.
                Icon(
                    imageVector = memoryAlbumEntryIcon(model.key),
                    contentDescription = null,
                    modifier = Modifier.size(ListenBondSizing.iconMedium),
                    tint = colors.primary,
                )
            }
            // weight(1f) gives the text column all the width left after the icon and the chevron.
            // Title and summary each truncate to one line with an ellipsis instead of pushing the
            // chevron out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = model.title,
                    color = colors.onSurface,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = model.summary,
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            Text(
                text = "›",
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.headlineSmall,
            )
        }
    }
}

/**
 * This when has no else branch, so Kotlin requires every enum entry to be covered. Adding a new
 * entrance key will not compile until it gets an icon here. Co-reading records and the
 * relationship handbook share the same book icon.
 */
private fun memoryAlbumEntryIcon(key: MemoryAlbumEntranceKey): ImageVector =
    when (key) {
        MemoryAlbumEntranceKey.CO_READING_RECORDS -> Icons.AutoMirrored.Rounded.MenuBook
        MemoryAlbumEntranceKey.CHAT_FAVORITES -> Icons.Rounded.Favorite
        MemoryAlbumEntranceKey.PRIVATE_MEMORY -> Icons.Rounded.Bookmark
        MemoryAlbumEntranceKey.RELATIONSHIP_HANDBOOK -> Icons.AutoMirrored.Rounded.MenuBook
        MemoryAlbumEntranceKey.PELVANIA_DIARY -> Icons.Rounded.Edit
        MemoryAlbumEntranceKey.COMFORT_VOUCHERS -> Icons.Rounded.Redeem
        MemoryAlbumEntranceKey.RELATIONSHIP_RING -> Icons.Rounded.Timeline
    }

/**
 * Handbook card in the bound layout: a terracotta mark holding a white book icon, a title with a
 * subtitle line, and a trailing chevron. The caller fixes its height.
 */
@Composable
private fun RelationshipHandbookFeatureCard(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The whole card is one tap target with a click label. border = null leaves the card
    // unoutlined.
    Card(
        modifier = modifier.listenBondPressable(
            feedback = ListenBondInteractionFeedback.Subtle,
            onClickLabel = "打开关系手账",
            onClick = onClick,
        ),
        shape = ListenBondShapes.corner24,
        colors = CardDefaults.cardColors(containerColor = ListenBondMemoryAlbumPalette.blush),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
        border = null,
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // tonalRoundedMark clips before filling, so the terracotta tint covers only the 52dp
            // rounded square behind the icon.
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .tonalRoundedMark(tint = ListenBondMemoryAlbumPalette.terracotta),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Rounded.MenuBook,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(27.dp),
                )
            }

            Spacer(Modifier.width(12.dp))

            // weight(1f) makes the text column take all free width, which pushes the chevron to
            // the end edge.
            Column(Modifier.weight(1f)) {
                Text(
                    text = "关系手账",
                    color = ListenBondMemoryAlbumPalette.title,
                    fontSize = ListenBondTypeScale.font21,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = ListenBondTypeScale.font28,
                )
                // The subtitle is fixed text in a medium body colour beneath the title.
                Text(
                    text = "知晓笔记 · Skill 包 · 关系场景",
                    color = ListenBondMemoryAlbumPalette.bodyMedium,
                    fontSize = ListenBondTypeScale.font15,
                    fontWeight = FontWeight.Medium,
                    lineHeight = ListenBondTypeScale.font20,
                )
            }

            Icon(
                imageVector = Icons.Rounded.ChevronRight,
                contentDescription = null,
                tint = ListenBondMemoryAlbumPalette.terracotta,
                modifier = Modifier.size(25.dp),
            )
        }
    }
}

/**
 * Round quick-entry badge with its title underneath. The badge's background, tint and drawable all
 * come from the key helpers below, which throw for keys other than their four cases. Only those
 * keys may reach this composable.
 */
@Composable
private fun MemoryAlbumQuickEntry(
    model: MemoryAlbumEntranceCardModel,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The 72dp badge holds a 36dp icon, so the icon takes half of the badge's width.
    val iconSize = 72.dp
    // These calls throw IllegalStateException for a key without a case, so they run before any
    // layout for an unsupported key.
    val background = model.key.memoryAlbumQuickEntryBackground()
    val iconTint = model.key.memoryAlbumQuickEntryTint()

    Column(
        modifier = modifier.listenBondPressable(
            feedback = ListenBondInteractionFeedback.Subtle,
            onClickLabel = "打开${model.title}",
            onClick = onClick,
        ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Modifier order sets the drawing. The shadow is cast from a circle at elevation 2dp,
        // tinted by the icon colour at 0.12 ambient and 0.08 spot alpha. The clip then confines
        // the texture to the circle, and the hairline border is drawn on that circle at 0.16
        // alpha.
        Box(
            modifier = Modifier
                .size(iconSize)
                .shadow(
                    elevation = 2.dp,
                    shape = CircleShape,
                    ambientColor = iconTint.copy(alpha = 0.12f),
                    spotColor = iconTint.copy(alpha = 0.08f),
                )
                .clip(CircleShape)
                .border(ListenBondStroke.hairline, iconTint.copy(alpha = 0.16f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Box draws its children in order, so the texture fills the circle first and the icon
            // is drawn on top of it.
            MemoryAlbumQuickEntryTexture(
                surface = background,
                tint = iconTint,
                modifier = Modifier.fillMaxSize(),
            )
            // Color.Unspecified leaves the drawable's own colours untinted, unlike the tinted
            // vector icons elsewhere in this screen.
            Icon(
                painter = painterResource(id = model.key.memoryAlbumQuickEntryIcon()),
                contentDescription = null,
                tint = Color.Unspecified,
                modifier = Modifier.size(36.dp),
            )
        }

        // A 4dp gap separates the badge from its centred, one-line title. Long titles end in an
        // ellipsis.
        Spacer(Modifier.height(4.dp))
        Text(
            text = model.title,
            color = ListenBondMemoryAlbumPalette.title,
            fontSize = ListenBondTypeScale.font15,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = ListenBondTypeScale.font18,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

@Composable
private fun MemoryAlbumPersonalFeatureCard(
    model: MemoryAlbumEntranceCardModel,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Only CHAT_FAVORITES counts as the favourite style. Every other key, such as PRIVATE_MEMORY,
    // gets the peach colours and non-collection artwork.
    val isFavorite = model.key == MemoryAlbumEntranceKey.CHAT_FAVORITES
    Card(
        modifier = modifier.listenBondPressable(
            feedback = ListenBondInteractionFeedback.Subtle,
            contentDescription = "打开${model.title}",
            onClick = onClick
        ),
        shape = ListenBondShapes.corner20,
        colors = CardDefaults.cardColors(
            containerColor = if (isFavorite) ListenBondMemoryAlbumPalette.paleRose else ListenBondMemoryAlbumPalette.palePeach
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    if (isFavorite) ListenBondMemoryAlbumPalette.paleRose else ListenBondMemoryAlbumPalette.palePeach
                )
        ) {
            // Artwork is pinned to the end edge in a 94dp-wide strip spanning the full height,
            // inset a few dp from the top, end and bottom.
            MemoryAlbumPersonalArtwork(
                collection = isFavorite,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .width(94.dp)
                    .padding(start = 0.dp, top = 6.dp, end = 5.dp, bottom = 4.dp)
            )
            // The title column starts 16dp from the start edge and keeps 72dp clear on the end
            // side, where the artwork sits. Long titles end in an ellipsis on one line.
            Column(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 16.dp, end = 72.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = model.title,
                    color = ListenBondMemoryAlbumPalette.title,
                    fontSize = ListenBondTypeScale.font18,
                    fontWeight = FontWeight.Medium,
                    lineHeight = ListenBondTypeScale.font22,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Drawable id for each quick-row key. It covers the same four keys as the background and tint
 * helpers, and error() throws for any other key.
 */
private fun MemoryAlbumEntranceKey.memoryAlbumQuickEntryIcon(): Int {
    return when (this) {
        MemoryAlbumEntranceKey.CO_READING_RECORDS -> R.drawable.ic_read
        MemoryAlbumEntranceKey.PELVANIA_DIARY -> R.drawable.ic_diary
        MemoryAlbumEntranceKey.COMFORT_VOUCHERS -> R.drawable.ic_ticket
        MemoryAlbumEntranceKey.RELATIONSHIP_RING -> R.drawable.ic_relationship_year
        else -> error("No quick-entry icon for $this")
    }
}

/**
 * Pale background per quick-row key, used by the texture behind the icon. The key set must match
 * the icon helper.
 */
private fun MemoryAlbumEntranceKey.memoryAlbumQuickEntryBackground(): Color {
    return when (this) {
        MemoryAlbumEntranceKey.CO_READING_RECORDS -> ListenBondMemoryAlbumPalette.paleBlue
        MemoryAlbumEntranceKey.PELVANIA_DIARY -> ListenBondMemoryAlbumPalette.paleLavender
        MemoryAlbumEntranceKey.COMFORT_VOUCHERS -> ListenBondMemoryAlbumPalette.palePeach
        MemoryAlbumEntranceKey.RELATIONSHIP_RING -> ListenBondMemoryAlbumPalette.paleRose
        else -> error("No quick-entry background for $this")
    }
}

/**
 * Accent per quick-row key. The quick entry uses it for the texture, the shadow and the border at
 * reduced alphas. The key set must match the icon and background helpers.
 */
private fun MemoryAlbumEntranceKey.memoryAlbumQuickEntryTint(): Color {
    return when (this) {
        MemoryAlbumEntranceKey.CO_READING_RECORDS -> ListenBondMemoryAlbumPalette.readingIcon
        MemoryAlbumEntranceKey.PELVANIA_DIARY -> ListenBondMemoryAlbumPalette.diaryIcon
        MemoryAlbumEntranceKey.COMFORT_VOUCHERS -> ListenBondMemoryAlbumPalette.ticketIcon
        MemoryAlbumEntranceKey.RELATIONSHIP_RING -> ListenBondMemoryAlbumPalette.ringIcon
        else -> error("No quick-entry tint for $this")
    }
}
