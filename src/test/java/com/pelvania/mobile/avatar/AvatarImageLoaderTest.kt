/*
 * Tests loadSharedAvatarImage against a LoopbackBackend whose URL is set in a system property for
 * each test and cleared in a finally block. One test checks that a CDN avatar URL with spaces
 * around it is fetched from the backend by its path and decoded. The other cancels a first load
 * while its response is held back, then checks that a second load of the same URL still completes.
 */
package com.pelvania.mobile.avatar

import com.pelvania.mobile.PELVANIA_LOCAL_BACKEND_PROPERTY
import com.pelvania.mobile.testing.LoopbackBackend
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AvatarImageLoaderTest {
    // A 1x1 24-bit BMP whose bytes are all below 0x80, so the text-answering backend serves them unchanged.
    private val bmp = byteArrayOf(0x42, 0x4D, 58, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0, 40, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 24, 0, 0, 0, 0, 0, 4, 0, 0, 0) +
        ByteArray(16) + byteArrayOf(16, 32, 48, 0)

    @Test
    fun stableProfileAvatarIsRebasedOntoTheMediaEndpointAndDecoded() {
        // ISO-8859-1 maps each byte 0–255 to one char, so the bitmap's bytes go into the answer
        // string one for one.
        LoopbackBackend(respond = { String(bmp, Charsets.ISO_8859_1) }).use { backend ->
            System.setProperty(PELVANIA_LOCAL_BACKEND_PROPERTY, backend.url)
            try {
                val image = runBlocking {
                    // The URL has spaces on both ends. The request path asserted below has none.
                    loadSharedAvatarImage(RuntimeEnvironment.getApplication(), " https://cdn.example.invalid/media/profile-avatars/u1.bmp ")
                }
                // A width of 1 shows the bytes were decoded into an image. A null image compares
                // as null against 1 and fails.
                assertEquals(1, image?.width)
                // All recorded lines are the failure message. The last line is the avatar fetch,
                // sent to the backend host with the CDN path kept.
                assertEquals(backend.lines.toString(), "GET /media/profile-avatars/u1.bmp", backend.lines.last())
            } finally {
                // Clearing the property in finally keeps the override from leaking into later
                // tests in the same JVM.
                System.clearProperty(PELVANIA_LOCAL_BACKEND_PROPERTY)
            }
        }
    }

    /** A load cancelled mid-download (its avatar left the screen) must not leave later loads of that avatar waiting forever. */
    @Test
    fun theNextLoadOfAnAvatarWhoseLoadWasCancelledStillShowsIt() {
        var calls = 0
        // calls counts answers. The first answer sleeps 500 ms and then returns empty; every later
        // answer is the bitmap. This leaves the first load stuck mid-download when it is
        // cancelled.
        LoopbackBackend(respond = { if (calls++ == 0) "".also { Thread.sleep(500) } else String(bmp, Charsets.ISO_8859_1) }).use { backend ->
            System.setProperty(PELVANIA_LOCAL_BACKEND_PROPERTY, backend.url)
            try {
                val context = RuntimeEnvironment.getApplication()
                val url = "https://cdn.example.invalid/media/profile-avatars/u2.bmp"
                val image = runBlocking {
                    val first = launch { loadSharedAvatarImage(context, url) }
                    // Waiting until the backend has seen a request makes the cancel land during
                    // the download, not before it starts.
                    while (backend.requests.isEmpty()) delay(10)
                    first.cancelAndJoin()
                    // A load that hangs fails with a timeout after 10 s instead of blocking the
                    // test forever.
                    withTimeout(10_000) { loadSharedAvatarImage(context, url) }
                }
                assertEquals(1, image?.width)
            } finally {
                System.clearProperty(PELVANIA_LOCAL_BACKEND_PROPERTY)
            }
        }
    }
}
