/*
 * Renders MemoryAlbumScreen in a bare activity with a Room-backed countdown view model. Every
 * navigation callback appends its argument to opened, so each test can tap labelled rows and
 * compare the resulting sequence. The album is shown as unbound or bound, which changes which rows
 * the tests tap.
 */
package com.pelvania.mobile.app

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.pelvania.mobile.countdown.CountdownViewModel
import com.pelvania.mobile.countdown.RoomCountdownRepository
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MemoryAlbumScreenTest {
    private val opened = mutableListOf<Any>()

    private fun show(bound: Boolean): ComponentActivity {
        // The database name embeds the bound flag ("album-false" or "album-true"), so the two
        // tests use separate repositories.
        val repository = RoomCountdownRepository.fromContext(RuntimeEnvironment.getApplication(), "album-$bound")
        val viewModel = CountdownViewModel(repository)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            MemoryAlbumScreen(
                countdownViewModel = viewModel,
                relationshipBound = bound,
                onBack = { opened += "back" },
                onOpenCountdownList = { opened += "list" },
                onOpenCountdownDetail = { id -> opened += id },
                onCreateCountdown = { opened += "create" },
                onOpenEntry = { key -> opened += key },
            )
        }
        return activity
    }

    @Test
    fun singleAlbumOpensEntryRows() {
        val activity = show(bound = false)
        activity.clickComposeNode("打开聆伴日记")
        // In the unbound album the diary row reports its entrance key through onOpenEntry.
        assertEquals(listOf<Any>(MemoryAlbumEntranceKey.PELVANIA_DIARY), opened)
    }

    @Test
    fun boundAlbumOffersCreationAndHandbook() {
        val activity = show(bound = true)
        activity.clickComposeNode("创建倒数日")
        activity.clickComposeNode("打开关系手账")
        activity.clickComposeNode("打开收藏")
        // Creation arrives as "create" through onCreateCountdown, while the handbook and favorites
        // rows report their keys through onOpenEntry, all in tap order.
        assertEquals(listOf("create", MemoryAlbumEntranceKey.RELATIONSHIP_HANDBOOK, MemoryAlbumEntranceKey.CHAT_FAVORITES), opened)
    }
}
