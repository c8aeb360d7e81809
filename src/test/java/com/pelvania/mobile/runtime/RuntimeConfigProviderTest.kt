/*
 * Tests how the runtime config provider derives backend origins. A local backend system property
 * redirects every origin, the realtime URL and the LiveKit URL to one machine. Release-like
 * settings reject debug overrides, loopback origins and a plain ws realtime URL with
 * IllegalStateException.
 */
package com.pelvania.mobile.runtime

import com.pelvania.mobile.PELVANIA_LOCAL_BACKEND_PROPERTY
import com.pelvania.mobile.pelvaniaRuntimeConfigProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RuntimeConfigProviderTest {
    @Test
    fun localBackendSettingPointsEveryOriginAtThisMachine() {
        // The property is cleared in finally so later tests in the same JVM do not inherit it.
        System.setProperty(PELVANIA_LOCAL_BACKEND_PROPERTY, "https://127.0.0.1:8443/")
        val config = try {
            pelvaniaRuntimeConfigProvider().read()
        } finally {
            System.clearProperty(PELVANIA_LOCAL_BACKEND_PROPERTY)
        }
        // The trailing slash is dropped from each HTTP origin, and the realtime origin switches to
        // wss with /realtime appended.
        assertEquals(
            BackendOrigins(
                "https://127.0.0.1:8443",
                "https://127.0.0.1:8443",
                "https://127.0.0.1:8443",
                "wss://127.0.0.1:8443/realtime",
            ),
            config.backendOrigins,
        )
        assertEquals("wss://127.0.0.1:8443", config.livekitUrl)
        assertEquals("127.0.0.1", config.wsAuthorityHost)
        assertEquals("", config.rtcIceUrls)
    }

    @Test
    fun releaseLikeBuildRefusesDebugRoutesAndLoopbackOrigins() {
        val debugLocal = assertThrows(IllegalStateException::class.java) {
            RuntimeConfigProvider(debugLocalBackendEnabled = true, debugLocalApiUrl = "https://127.0.0.1").read()
        }
        assertEquals("debug local backend override is debug-only", debugLocal.message)
        val loopback = assertThrows(IllegalStateException::class.java) {
            RuntimeConfigProvider(apiUrl = "https://localhost:9").read()
        }
        // The message names the ecs_integration profile, the one in force when no profile is
        // passed.
        assertEquals("ecs_integration pelvaniaApiOrigin must not use loopback", loopback.message)
        val plainWs = assertThrows(IllegalStateException::class.java) {
            RuntimeConfigProvider(backendEnvironmentProfile = "production", wsUrl = "ws://rt.app.example").read()
        }
        // Only the end of the message is fixed, since its start names the profile.
        assertTrue(plainWs.message!!.endsWith("aiRealtimeOrigin must use wss"))
    }
}
