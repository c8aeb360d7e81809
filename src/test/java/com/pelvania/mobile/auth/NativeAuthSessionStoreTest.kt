/*
 * Saves a session through NativeAuthSessionStore and reads it back through a separate store
 * instance. Both instances sit on a SessionMirrorStore that uses a shared-preferences file and a
 * SecurePlatformTokenStore over an in-memory keystore. The test then clears the session and checks
 * that a third instance finds nothing.
 */
package com.pelvania.mobile.auth

import android.app.Application
import android.content.Context
import com.pelvania.mobile.session.SessionMirrorStore
import com.platform.sdk.core.PlatformSecureStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NativeAuthSessionStoreTest {
    @Test
    fun aSavedSessionIsReadBackByTheNextStartUntilItIsCleared() {
        val context = RuntimeEnvironment.getApplication()
        // The 40-character access token should come back unchanged after it passes through the
        // secure token store.
        val session = NativeAuthSessionSnapshot(
            baseUrl = "https://account.test", accessToken = "t".repeat(40), refreshToken = "", accountId = "a1",
            endpointId = "e1", expiresAt = "2030-01-01T00:00:00Z", refreshExpiresAt = "", authStage = NativeAuthStage.COMPLETE,
            rawJson = "{}", authProvider = PLATFORM_NATIVE_AUTH_PROVIDER, sessionClass = "mobile", installationId = "i1", sessionId = "s1",
        )
        // The device keystore is not there under Robolectric; a map stands in for it.
        val keystore = object : PlatformSecureStore {
            private val values = mutableMapOf<String, String>()
            override fun read(key: String): String? = values[key]
            override fun write(key: String, value: String) { values[key] = value }
            override fun delete(key: String) { values.remove(key) }
        }
        // Each call builds a new store over the same preferences file and the same keystore
        // object, so only those two layers can carry the data from one instance to the next.
        fun store() = NativeAuthSessionStore(SessionMirrorStore(
            context.getSharedPreferences("session-test", Context.MODE_PRIVATE), secureTokenStore = SecurePlatformTokenStore(keystore),
        ))
        store().save(session)

        // This instance did not do the save, so it can only see what reached storage.
        val next = store()
        val read = next.read()
        assertEquals(listOf("a1", "t".repeat(40), "e1"), listOf(read?.accountId, read?.accessToken, read?.endpointId))
        next.clear()
        // A third, new instance reads null, so clearing reached the shared storage and not just
        // the instance that cleared it.
        assertNull(store().read())
    }
}
