/*
 * Builds ProfileSettingsRepository on the real PelvaniaProfileGateway and product profile
 * repository. A PlatformHttpClient lambda records each request and echoes the last PATCHed
 * nickname in a 200 profile. The session lives in one field that the gateway's saver and the
 * repository both read and write. The tests cover trimming on a name edit, the body of an avatar
 * clear, and failure without a session.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthStage
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.platform.sdk.core.PlatformHttpClient
import com.platform.sdk.core.PlatformRequest
import com.platform.sdk.core.PlatformResponse
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileSettingsRepositoryTest {
    private val requests = mutableListOf<PlatformRequest>()
    private var stored: NativeAuthSessionSnapshot? = NativeAuthSessionSnapshot(
        baseUrl = "https://api.app.example", accessToken = "token-1", refreshToken = "", accountId = "acc-1",
        endpointId = "ep-1", expiresAt = "", refreshExpiresAt = "", authStage = NativeAuthStage.COMPLETE,
        displayName = "Old", rawJson = "{}", authProvider = "platform_native_account", installationId = "installation-1",
    )

    private fun repository(): ProfileSettingsRepository {
        // Local to each repository() call and starting at "Old", so the GET that follows a PATCH
        // returns the new name.
        var nickname = "Old"
        val http = PlatformHttpClient { request ->
            requests += request
            // Only a body containing a nickname changes it. A GET's body leaves the name as it
            // was.
            Regex("\"nickname\":\"([^\"]*)\"").find(request.body())?.let { nickname = it.groupValues[1] }
            PlatformResponse(
                200,
                """{"account_id":"acc-1","product_id":"pelvania","profile_status":"complete","profile":""" +
                    """{"nickname":"$nickname","profile_version":"2","updated_at":"2026-01-01T00:00:00Z"}}""",
            )
        }
        val productProfile = PelvaniaProductProfileRepository(RuntimeConfigProvider()::read, { "installation-1" }, { http })
        val gateway = PelvaniaProfileGateway(
            ProfileGatewayGetFunction(productProfile)::invoke,
            ProfileGatewayUpdateLambda(productProfile)::invoke,
            ProfileGatewayDisplayNameUpdate(productProfile)::invoke,
            { error("account profile is not read for native accounts") },
            { stored = it },
        )
        return ProfileSettingsRepository(
            currentSessionReader = { stored },
            sessionSaver = { stored = it },
            updateDisplayNameCall = UpdateDisplayName(gateway),
            clearAvatarCall = gateway::clearAvatar,
        )
    }

    @Test
    fun editNameSendsTheTrimmedNicknameToTheProductProfileAndStoresIt() = runBlocking {
        val profile = repository().updateDisplayName("  Lin ")

        assertEquals("Lin", profile.displayName)
        val patch = requests.first()
        assertEquals("PATCH", patch.method())
        assertTrue(patch.uri().toString().endsWith("/mobile/v1/products/pelvania/profile"))
        // The Bearer token is taken from the stored session's access token.
        assertEquals("Bearer token-1", patch.headers()["Authorization"])
        assertEquals("""{"nickname":"Lin"}""", patch.body())
        // The update is read back with a GET before the session is saved.
        assertEquals("GET", requests[1].method())
        assertEquals("Lin", stored?.displayName)
    }

    @Test
    fun clearAvatarSendsAnExplicitNullMediaKeyAndKeepsTheName() = runBlocking {
        repository().clearAvatar()

        assertEquals("PATCH", requests.first().method())
        // Clearing keeps the current nickname "Old" and sends avatar_media_key as an explicit JSON
        // null.
        assertEquals("""{"nickname":"Old","avatar_media_key":null}""", requests.first().body())
    }

    /**
     * The expected exception still propagates after the finally block has asserted that nothing
     * was sent.
     */
    @Test(expected = IllegalStateException::class)
    fun editNameWithoutASessionFailsBeforeAnyRequest() {
        stored = null
        try {
            runBlocking { repository().updateDisplayName("Lin") }
        } finally {
            assertTrue(requests.isEmpty())
        }
    }
}
