package com.pelvania.mobile.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.countdown.CountdownEventPresentation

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
    // If two cards share a key, the last one wins. The map is rebuilt only when the entranceCards
    // list changes.
    val cardsByKey = remember(entranceCards) {
        entranceCards.associateBy(MemoryAlbumEntranceCardModel::key)
    }
    // The page count never drops below 1, so an empty list still gives a count of 1. Because the
    // count is read through a lambda, it follows later changes to the list.
    val pagerState = rememberPagerState(pageCount = { maxOf(countdownPages.size, 1) })
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Any height under 620dp is also under 670dp, so each chain below tests the very compact
        // case first. For example, 640dp gives 36/198/140/108/90.
        val isCompactHeight = maxHeight < 670.dp
        val isVeryCompactHeight = maxHeight < 620.dp
        val headerHeight = if (isVeryCompactHeight) 34.dp else if (isCompactHeight) 36.dp else 38.dp
        val countdownHeight = if (isVeryCompactHeight) 180.dp else if (isCompactHeight) 198.dp else 220.dp
        val handbookHeight = if (isVeryCompactHeight) 128.dp else if (isCompactHeight) 140.dp else 150.dp
        val quickMinHeight = if (isVeryCompactHeight) 100.dp else if (isCompactHeight) 108.dp else 114.dp
        val personalHeight = if (isVeryCompactHeight) 82.dp else if (isCompactHeight) 90.dp else 100.dp
        // The indicator and its 4dp gap take space only when events exist. The block is then 220 +
        // 18 = 238dp tall at full height.
        val indicatorHeight = if (countdownPages.isEmpty()) 0.dp else 18.dp

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 0.dp)
                .padding(top = 4.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            MemoryAlbumImportantDaysHeader(modifier = Modifier.height(headerHeight))
            Column(
                modifier = Modifier.height(countdownHeight + indicatorHeight),
                verticalArrangement = Arrangement.spacedBy(if (indicatorHeight > 0.dp) 4.dp else 0.dp),
            ) {
                if (countdownPages.isEmpty()) {
                    // Taps here open the chat workbench, not the full countdown list. Like every
                    // card here, taps do nothing without an active conversation.
                    EmptyCountdownCard(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(countdownHeight),
                        isActive = true,
                        onClick = { if (hasActiveConversation) onOpenChatWorkbench() },
                    )
                } else {
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(countdownHeight),
                        pageSpacing = 12.dp,
                        key = { index -> countdownPages.getOrNull(index)?.id ?: index },
                    ) { page ->
                        memoryAlbumCountdownPage(
                            countdownPages = countdownPages,
                            page = page,
                            hasActiveConversation = hasActiveConversation,
                            onCountdownViewAll = onCountdownViewAll,
                            onCountdownEventClick = onCountdownEventClick,
                        )
                    }
                    CountdownPageIndicator(
                        count = countdownPages.size,
                        currentPage = pagerState.currentPage,
                        isActive = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(indicatorHeight),
                    )
                }
            }
            // The handbook card is left out entirely when no model exists for its key.
            cardsByKey[MemoryAlbumEntranceKey.RELATIONSHIP_HANDBOOK]?.let { model ->
                RelationshipHandbookFeatureCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(handbookHeight),
                    onClick = { if (hasActiveConversation) onOpenWebFeature(model.key) },
                )
            }
            val quickKeys = listOf(
                MemoryAlbumEntranceKey.RELATIONSHIP_RING,
                MemoryAlbumEntranceKey.PELVANIA_DIARY,
                MemoryAlbumEntranceKey.COMFORT_VOUCHERS,
                MemoryAlbumEntranceKey.CO_READING_RECORDS,
            )
            // Row order follows quickKeys, not entranceCards. Keys without a card are dropped, and
            // because each card has equal weight, three cards each take a third of the width.
            val quickCards = quickKeys.mapNotNull(cardsByKey::get)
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
            val personalKeys = listOf(
                MemoryAlbumEntranceKey.CHAT_FAVORITES,
                MemoryAlbumEntranceKey.PRIVATE_MEMORY,
            )
            val personalCards = personalKeys.mapNotNull(cardsByKey::get)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(personalHeight),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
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

@Composable
private fun memoryAlbumCountdownPage(
    countdownPages: List<CountdownEventPresentation>,
    page: Int,
    hasActiveConversation: Boolean,
    onCountdownViewAll: () -> Unit,
    onCountdownEventClick: (Long) -> Unit,
) {
    // The page can be past the end of the list, for example page 0 of the minimum single page when
    // the list is empty. That case shows the empty card, whose click goes to the full countdown
    // list.
    val item = countdownPages.getOrNull(page)
    item?.let {
        CountdownCard(
            event = item,
            onClick = { if (hasActiveConversation) onCountdownEventClick(item.id) },
        )
    } ?: EmptyCountdownCard(
        isActive = true,
        onClick = { if (hasActiveConversation) onCountdownViewAll() },
    )
}
