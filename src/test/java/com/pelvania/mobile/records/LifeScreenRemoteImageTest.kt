/*
 * Checks the life screen's remote image loader. A private image is fetched with the session's
 * authorization header, decoded into a bitmap and kept in a shared memory cache. A second load
 * with the same URL and config then returns the same object without a request. Trimming the cache
 * with mode ALL drops the entry, so the next load fetches the image again.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.memory.ImageMemoryTrimMode
import com.pelvania.mobile.testing.LoopbackBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LifeScreenRemoteImageTest {
    // A 1x1 24-bit BMP whose bytes all stay below 0x80, so the text server sends them unchanged.
    private val bmp = intArrayOf(
        66, 77, 58, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0, 40, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 24, 0,
        0, 0, 0, 0, 4, 0, 0, 0, 19, 11, 0, 0, 19, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 32, 48, 0,
    ).map { it.toChar() }.joinToString("")

    @Test
    fun aPrivateImageIsFetchedOnceWithTheSessionHeaderAndTrimmingTheSharedCacheRefetchesIt() = runBlocking {
        // The respond lambda ignores the request, so every path gets the same body.
        LoopbackBackend(respond = { bmp }).use { server ->
            val config = LifeScreenRemoteImageConfig(null, null, authorizationHeader = "Bearer t1", scopeKey = "acc|s1")
            val url = "${server.url}/media/p1.bmp"

            val first = loadRemoteImageBitmap(url, config)!!
            // assertSame, not equals: the second call must be served from the cache, and the
            // single recorded request below confirms it.
            assertSame(first, loadRemoteImageBitmap(url, config))
            assertEquals(1, first.width)
            assertEquals(listOf("GET /media/p1.bmp"), server.lines)
            assertEquals("Bearer t1", server.requests.single().headers["authorization"])

            // The trim is expected to report more than zero.
            assertTrue(trimLifeScreenRemoteImageMemoryCache(ImageMemoryTrimMode.ALL) > 0)
            loadRemoteImageBitmap(url, config)
            // A second request shows the cached bitmap was gone after the trim.
            assertEquals(2, server.requests.size)
        }
    }
}
