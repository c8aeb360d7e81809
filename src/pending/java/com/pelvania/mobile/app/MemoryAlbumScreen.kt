package com.pelvania.mobile.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvania.mobile.countdown.CountdownViewModel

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
    val isActiveSurface = LocalMobileSurfaceActive.current
    val albumEvents =
        if (isActiveSurface) {
            // This only runs while the surface is active. The lifecycle-aware collector stops
            // collecting while the lifecycle is below STARTED.
            countdownViewModel.albumEvents.collectAsStateWithLifecycle().value
        } else {
            // inactive NavHost entry 下不订阅 albumEvents，改读 snapshot；
            // 回 active 后 recompose 重读热流。
            countdownViewModel.albumEventsSnapshot()
        }
    val entranceCards =
        remember(relationshipBound, journalAvailable) {
            buildMemoryAlbumEntranceCards(relationshipBound, journalAvailable)
        }
    // The carousel shows at most the first five events. A shorter list is shown whole, and an
    // empty one gives an empty carousel.
    val carouselItems = albumEvents.take(5)

    ListenBondScreenBackground(modifier = modifier) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(
                        if (relationshipBound) {
                            // Only the bound layout uses the album palette. The unbound layout
                            // keeps the theme background.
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
                        if (isActiveSurface) {
                            onBack()
                        }
                    }
                }

            ListenBondSecondaryTopBar(
                title = "回忆册",
                onBack = topBarBack,
                // 绑定态把标题栏高度压到 56dp。
                modifier = if (relationshipBound) Modifier.height(56.dp) else Modifier,
            )

            // 绑定态与未绑定态使用不同的内容布局。
            if (relationshipBound) {
                MemoryAlbumBoundContent(
                    entranceCards = entranceCards,
                    carouselItems = carouselItems,
                    isActiveSurface = isActiveSurface,
                    onOpenCountdownList = onOpenCountdownList,
                    onOpenCountdownDetail = onOpenCountdownDetail,
                    onCreateCountdown = onCreateCountdown,
                    onOpenEntry = onOpenEntry,
                )
            } else {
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
