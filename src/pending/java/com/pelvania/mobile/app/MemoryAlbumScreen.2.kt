package com.pelvania.mobile.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.countdown.CountdownEventPresentation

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
    // An empty countdown list still gives the pager one page rather than zero, so 0 items yield 1
    // page while 3 items yield 3.
    val pagerState = rememberPagerState(pageCount = { carouselItems.size.coerceAtLeast(1) })
    // Single mode shows only these entries, in this fixed order; missing cards are skipped.
    val orderedEntries = remember(entranceCards) {
        // If two cards share a key, associateBy keeps the last one, so each key appears at most
        // once below.
        val byKey = entranceCards.associateBy { card -> card.key }
        listOf(
            MemoryAlbumEntranceKey.PELVANIA_DIARY,
            MemoryAlbumEntranceKey.CO_READING_RECORDS,
            MemoryAlbumEntranceKey.CHAT_FAVORITES,
            MemoryAlbumEntranceKey.PRIVATE_MEMORY,
        ).mapNotNull { key -> byKey[key] }
    }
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
        item(key = "countdown-section") {
            MemoryAlbumCountdownCarousel(
                items = carouselItems,
                isActive = isActiveSurface,
                onCreate = onCreateCountdown,
                pagerState = pagerState,
                onOpenList = onOpenCountdownList,
                onOpenDetail = onOpenCountdownDetail,
            )
        }
        item(key = "entrance-section-title") {
            MemoryAlbumEntranceTitleSection()
        }
        items(
            count = orderedEntries.size,
            key = { index -> orderedEntries[index].key },
        ) { index ->
            MemoryAlbumEntranceItem(
                card = orderedEntries[index],
                isActiveSurface = isActiveSurface,
                onOpenEntry = onOpenEntry,
            )
        }
    }
}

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
        Icon(
            imageVector = Icons.Rounded.Favorite,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = colors.primary,
        )
    }
}
