/*
 * Tests the registration-profile path of AuthSessionViewModel, running under Robolectric. A real
 * PelvaniaProductProfileRepository is used, over an HTTP client that records each request and
 * always answers with the same complete profile for nickname "Lin". The tests check the PATCH
 * body, the displayName saved from the answer, the inputs refused before any request, and that a
 * failed nickname save leaves a notice in the state.
 */
package com.pelvania.mobile.auth

import com.pelvania.mobile.profile.PelvaniaProductProfileRepository
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.platform.sdk.core.PlatformHttpClient
import com.platform.sdk.core.PlatformRequest
import com.platform.sdk.core.PlatformResponse
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegistrationProfileTest {
    private val requests = mutableListOf<PlatformRequest>()
    private var stored: NativeAuthSessionSnapshot? = null
    /**
     * A COMPLETE session; the refusal test changes its stage to PASSWORD_SETUP.
     */
    private val session = NativeAuthSessionSnapshot(
        baseUrl = "https://account.test", accessToken = "token-1", refreshToken = "", accountId = "a1",
        endpointId = "e1", expiresAt = "", refreshExpiresAt = "", authStage = NativeAuthStage.COMPLETE,
        rawJson = "{}", authProvider = PLATFORM_NATIVE_AUTH_PROVIDER, installationId = "installation-1",
    )
    /**
     * The last argument builds the HTTP client; that client logs each request and replies with one
     * fixed profile JSON whatever was sent.
     */
    private val products = PelvaniaProductProfileRepository(RuntimeConfigProvider()::read, { "installation-1" }, {
        PlatformHttpClient { request ->
            requests += request
            PlatformResponse(200, """{"account_id":"a1","product_id":"pelvania","profile_status":"complete","profile":""" +
                """{"nickname":"Lin","sex":"female","birth_date":"1998-05-20","profile_version":"1","updated_at":"2026-01-01T00:00:00Z"}}""")
        }
    })
    /**
     * The update and read calls both go through `products`, so a save is followed by the profile
     * the server returned.
     */
    private val viewModel = AuthSessionViewModel(AuthSessionRepository(
        currentSessionReader = { stored }, sessionSaver = { stored = it },
        updatePelvaniaProductProfileCall = { s, name, avatar, sex, birthDate -> products.update(s, name, avatar, sex, birthDate) },
        getPelvaniaProductProfileCall = products::get,
    ))

    @Test
    fun theProfileSendsNameGenderAndBirthdayToTheProductProfileAndKeepsTheAnswer() = runBlocking {
        // The nickname is passed with spaces around it.
        viewModel.saveRegistrationProfile(session, "  Lin ", "female", "1998-05-20")
        assertEquals("PATCH", requests.first().method())
        // The body holds the trimmed nickname and exactly these three keys, in this order.
        assertEquals("""{"nickname":"Lin","sex":"female","birth_date":"1998-05-20"}""", requests.first().body())
        // The displayName comes from the answer's nickname and is written to the saved session.
        assertEquals("Lin", stored?.displayName)
    }

    @Test
    fun aFutureBirthdayAnUnknownGenderOrASessionStillWithoutPasswordIsRefusedBeforeAnyRequest() {
        assertThrows(IllegalArgumentException::class.java) {
            // A birthday in year 2999 lies in the future.
            runBlocking { viewModel.saveRegistrationProfile(session, "Lin", "female", "2999-01-01") }
        }
        assertThrows(IllegalArgumentException::class.java) {
            // "Male" with a capital letter is refused, while "female" is accepted elsewhere.
            runBlocking { viewModel.saveRegistrationProfile(session, "Lin", "Male", null) }
        }
        // A new account's profile is saved only once its password is set (completeRegistrationSession).
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { viewModel.saveRegistrationProfile(session.copy(authStage = NativeAuthStage.PASSWORD_SETUP), "Lin", "female", null) }
        }
        // None of the three refusals reached the server.
        assertEquals(emptyList<PlatformRequest>(), requests)
    }

    /** A nickname whose save fails (here offline) tells the user instead of looking saved. */
    @Test
    fun aNicknameThatFailsToSaveShowsANotice() {
        stored = session
        // A view model whose update call always throws IOException.
        val offline = AuthSessionViewModel(AuthSessionRepository(
            currentSessionReader = { stored }, sessionSaver = { stored = it },
            updatePelvaniaProductProfileCall = { _, _, _, _, _ -> throw java.io.IOException("offline") },
        ))
        // Called without runBlocking, and the notice is expected right after the call returns.
        offline.commitNickname("Lin")
        assertNotNull(offline.state.value.noticeMessage)
    }
}
