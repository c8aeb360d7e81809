/*
 * Drives the world feed (二人世界) through MainActivity with a bound pair of accounts. It covers
 * posting with a photo, the partner's post arriving live, and reading, liking and removing posts.
 * It also covers keeping a draft, changing the cover, filtering by source and paging by scrolling.
 * Taps go by visible text, and the photo picker is handed a PNG written to the cache directory.
 * Results are checked on screen and in the backend's WorldArea state, which is read under a lock
 * on the backend. The partner acts only through HTTP calls.
 */
package com.pelvania.mobile.records

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import backend.WorldArea
import backend.str
import com.pelvania.mobile.MainActivity
import com.pelvania.mobile.testing.AppStart
import com.pelvania.mobile.testing.AppStart.click
import com.pelvania.mobile.testing.AppStart.laidOut
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import com.pelvania.mobile.testing.AppStart.texts
import com.pelvania.mobile.testing.AppStart.type
import com.pelvania.mobile.testing.clickLast
import com.pelvania.mobile.testing.launchBound
import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The world feed's jobs (二人世界), tapped through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class WorldJobsTest {
    /**
     * A getter, so the area is looked up on each access. Its lists are read inside
     * synchronized(AppStart.backend).
     */
    private val world get() = AppStart.backend.area<WorldArea>()

    /** Hands the open system photo picker [file], as the host's picker would. */
    private fun MainActivity.pick(file: File) {
        val shadow = shadowOf(this)
        // Fails with the visible texts when no activity was started for a result. Otherwise the
        // request is answered with RESULT_OK and a file URI, and the app settles so it handles the
        // result.
        val request = checkNotNull(shadow.nextStartedActivityForResult) { "no picker open: ${texts()}" }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        AppStart.settle()
    }

    /**
     * Writes a solid 24x16 PNG under the given name in the cache directory. Its bytes later prove
     * the upload arrived unchanged.
     */
    private fun MainActivity.photo(name: String): File = File(cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun publishWithPhotoLikeSeeThePartnersPostLiveAndRemove() {
        val pair = AppStart.launchBound()
        val app = pair.activity
        app.click("二人世界")
        app.click("新建动态")
        app.type("想和 TA 分享点什么...", "今天一起看了海")
        app.click("添加图片")
        val photo = app.photo("sea.png")
        app.pick(photo)
        app.click("发布")
        assertTrue(app.texts().toString(), AppStart.settleUntil { "今天一起看了海" in app.texts() })
        // Only this account's post exists yet, so single finds it. The read holds the backend
        // lock.
        val mine = synchronized(AppStart.backend) { world.posts.single { it.authorId == pair.me.accountId } }
        assertEquals(pair.me.accountId, mine.authorId)
        // The stored media bytes must equal the PNG file byte for byte.
        assertArrayEquals(photo.readBytes(), AppStart.backend.media(mine.media.single().str("mediaKey")!!)!!.bytes)

        // The partner reads it through the same feed, then publishes; the open feed shows it live.
        val feed = pair.partner.call("GET", "/world/feed?limit=50")["items"] as JsonArray
        // The partner's feed holds exactly one post, this account's.
        assertEquals(mine.id, (feed.single() as JsonObject).str("id"))
        pair.partner.call("POST", "/world/drafts/current/publish", backend.json("text" to "晚安，明天见"))
        // Longer wait, because the partner's post can only arrive through the live path; nothing
        // is refreshed by hand.
        assertTrue(app.texts().toString(), AppStart.settleUntil(30_000) { "晚安，明天见" in app.texts() })
        // A tap opens (expands) the post, which marks it read.
        app.click("晚安，明天见")
        // The post counts as read once this account appears in its readBy set on the backend.
        assertTrue(AppStart.settleUntil { synchronized(AppStart.backend) { world.posts.any { it.text == "晚安，明天见" && pair.me.accountId in it.readBy } } })

        app.click("点赞")
        // Any post liked by this account satisfies the check.
        assertTrue(AppStart.settleUntil { synchronized(AppStart.backend) { world.posts.any { pair.me.accountId in it.likedBy } } })

        // Removing the partner's post hides it from this timeline only; removing one's own deletes it.
        app.click("删除")
        // The second 删除 tap uses clickLast, taking the last matching node on screen, to confirm
        // the removal.
        app.clickLast("删除")
        assertTrue(app.texts().toString(), AppStart.settleUntil { "晚安，明天见" !in app.texts() })
        // Both posts still exist for the partner, so the removal only hid the post from this
        // account's timeline.
        assertEquals(2, (pair.partner.call("GET", "/world/feed")["items"] as JsonArray).size)
        app.click("删除")
        app.clickLast("删除")
        // Removing this account's own post deletes it from the backend.
        assertTrue(app.texts().toString(), AppStart.settleUntil { synchronized(AppStart.backend) { world.posts.none { it.authorId == pair.me.accountId } } })
    }

    @Test
    fun draftIsKeptTheCoverChangesAndAFilterAsksForItsSource() {
        val pair = AppStart.launchBound()
        val app = pair.activity
        app.click("二人世界")
        app.click("新建动态")
        app.type("想和 TA 分享点什么...", "还没想好怎么写")
        // Closing the composer with text typed offers to keep it, and 保留草稿 stores it as the
        // current draft.
        app.click("Close")
        app.click("保留草稿")
        // The draft is read back through this account's API until it holds the typed text.
        assertTrue(AppStart.settleUntil { (pair.me.call("GET", "/world/drafts/current")["draft"] as? JsonObject)?.str("text") == "还没想好怎么写" })

        app.click("更换封面")
        app.pick(app.photo("cover.png"))
        // Reads the cover's media key from the world settings; it is null until a cover is set.
        val cover = { (pair.me.call("GET", "/world/settings")["coverImage"] as? JsonObject)?.str("mediaKey") }
        assertTrue(app.texts().toString(), AppStart.settleUntil { cover() != null })

        // A source filter asks the stand-in for that source's feed.
        app.click("展开筛选")
        app.click("共读")
        // 共读 selects the source co_reading.
        assertTrue(AppStart.settleUntil { AppStart.backend.requests().any { it.startsWith("GET /world/feed?source=co_reading") } })
        // The uploaded cover image must be owned by this account.
        assertEquals(pair.me.accountId, AppStart.backend.media(cover()!!)!!.ownerId)
    }

    /** More than a page (50): the first page shows the newest; scrolling to the end sends the page's cursor and shows the oldest. */
    @Test
    fun scrollingLoadsTheNextPage() {
        val pair = AppStart.launchBound()
        val app = pair.activity
        (1..51).forEach { pair.partner.call("POST", "/world/drafts/current/publish", backend.json("text" to "第${it}条")) }
        app.click("二人世界")
        // The newest post shows first, and no feed request carries a cursor yet.
        assertTrue(app.texts().toString(), AppStart.settleUntil { "第51条" in app.texts() })
        assertTrue(AppStart.backend.requests().none { it.startsWith("GET /world/feed?") && "cursor=" in it })
        // The user flings the feed down until the older post shows.
        assertTrue(app.texts().toString(), AppStart.settleUntil(30_000) {
            app.laidOut()
            // Scrolls the last vertically scrollable semantics node across all compose roots by
            // 5000 px on each poll, until the oldest post shows.
            roots(app).flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }.lastOrNull { SemanticsActions.ScrollBy in it.config && SemanticsProperties.VerticalScrollAxisRange in it.config }
                ?.let { it.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 5000f) }
            "第1条" in app.texts()
        })
        // Cutting each request line at " {" leaves the method, path and status.
        val feeds = AppStart.backend.requests().filter { it.startsWith("GET /world/feed?") }.map { it.substringBefore(" {") }
        // With 51 posts and a page size of 50, the second page's cursor is 50.
        assertTrue(feeds.toString(), "GET /world/feed?source=all&cursor=50&limit=50 200" in feeds)
    }

    private fun roots(app: Activity): Sequence<ViewRootForTest> {
        // Walks the view tree depth first, starting at the decor view.
        fun views(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())
        return views(app.window.decorView).filterIsInstance<ViewRootForTest>()
    }

    /**
     * Returns every semantics node under n, each parent before its children.
     */
    private fun nodes(n: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(n) + n.children.asSequence().flatMap(::nodes)
}
