/*
 * Checks WorldFeedRepository in personal mode against a loopback backend. It covers loading a page
 * of the feed, publishing the current draft, liking a post, and the exact request sequence these
 * produce. A second test checks which partner name the world feed shows when the partner's display
 * name is blank.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSpace
import com.pelvania.mobile.auth.NativeAuthSpaceMember
import com.pelvania.mobile.testing.LoopbackBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorldFeedRepositoryTest {
    /**
     * A world_post feed item with the given like count. The same post p1 answers the feed,
     * publish, like and single-post routes.
     */
    private fun post(likes: Int) =
        """{"kind":"world_post","id":"p1","likesCount":$likes,"post":{"id":"p1","text":"hello","authorActor":"me","createdAt":"2026-12-16T01:00:00Z"}}"""

    @Test
    fun personalWorldReadsPublishesAndLikes() = runBlocking {
        LoopbackBackend(
            "acc-1",
            linkedMapOf(
                "GET /world/feed?" to """{"items":[${post(0)}]}""",
                "GET /world/feed/p1" to post(1),
                "POST /world/feed/p1/like" to post(1),
                "POST /world/drafts/current/publish" to post(0),
            ),
        ).use { server ->
            val session = server.session
            val client = server.apiClient
            val repository = WorldFeedRepository(client, personalMode = true, currentSessionReader = { session })

            assertEquals(listOf("hello"), repository.loadSnapshot(limit = 20).entries.map { it.body })
            // The draft text "  hello " is sent trimmed as "hello", as the request line below
            // shows.
            assertEquals("p1", repository.publishDraft(WorldComposerDraft("  hello ", emptyList())).id)
            assertEquals(1, repository.likeEntry("p1").likesCount)
            // Loading the snapshot also reads the current draft and the world settings. The like
            // is followed by a GET of p1.
            assertEquals(
                listOf(
                    "GET /world/feed?limit=20", "GET /world/drafts/current", "GET /world/settings",
                    "POST /world/drafts/current/publish {\"text\":\"hello\",\"media\":[]}",
                    "POST /world/feed/p1/like {}", "GET /world/feed/p1",
                ),
                server.lines,
            )
        }
    }

    @Test
    fun aPartnerWithABlankNameShowsTheSpaceName() {
        val partner = NativeAuthSpaceMember("m2", "s1", "acc-2", "member", "active", displayName = " ", updatedAt = "2026-12-16T01:00:00Z")
        // A display name made of one space counts as blank, so the space name is shown instead.
        assertEquals("我们的小窝", resolveWorldPartnerName("acc-1", NativeAuthSpace("s1", name = "我们的小窝"), listOf(partner)))
    }
}
