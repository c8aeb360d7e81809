/*
 * Runs an avatar change end to end. buildAvatarCropFile crops a picked bitmap, and
 * ProfileSettingsViewModel.saveAvatar hands the file to UploadAvatarAndUpdateAction. That action
 * uploads through the LoopbackBackend and then patches the product profile through a
 * PlatformHttpClient lambda. The backend URL is published as a system property before each test
 * and cleared after it, so pelvaniaRuntimeConfigProvider resolves to it. The session lives in one
 * local var that both the gateway's saver and the repository read and write.
 */
package com.pelvania.mobile.profile

import android.graphics.Bitmap
import androidx.compose.ui.unit.IntSize
import com.pelvania.mobile.PELVANIA_LOCAL_BACKEND_PROPERTY
import com.pelvania.mobile.pelvaniaRuntimeConfigProvider
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.testing.LoopbackBackend
import com.platform.sdk.core.PlatformHttpClient
import com.platform.sdk.core.PlatformResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProfileAvatarCropUploadTest {
    /**
     * Upload intents get media key k1 and an upload URL on this same server. Every other path,
     * including the PUT and the complete call, gets "{}".
     */
    private val backend: LoopbackBackend = LoopbackBackend("acc-1") { r ->
        if (r.path == "/media/upload-intents") """{"mediaKey":"k1","uploadUrl":"${backendUrl()}/upload/k1"}""" else "{}"
    }
    /**
     * backendUrl() is a function, so the lambda reads the property when a request arrives rather
     * than during construction.
     */
    private fun backendUrl(): String = backend.url

    @Before
    fun pointAtBackend() {
        System.setProperty(PELVANIA_LOCAL_BACKEND_PROPERTY, backend.url)
    }

    @After
    fun stop() {
        System.clearProperty(PELVANIA_LOCAL_BACKEND_PROPERTY)
        backend.close()
    }

    @Test
    fun aCroppedAvatarIsUploadedThenSetAsTheProfileAvatar() = runBlocking {
        val patches = mutableListOf<String>()
        // Records each PATCH body and answers every request with a 200 complete profile whose
        // avatar_media_key is k1.
        val http = PlatformHttpClient { request ->
            if (request.method() == "PATCH") patches += request.body()
            PlatformResponse(200, """{"account_id":"acc-1","product_id":"pelvania","profile_status":"complete","profile":""" +
                """{"nickname":"Lin","avatar_media_key":"k1","profile_version":"2","updated_at":"2026-01-01T00:00:00Z"}}""")
        }
        val productProfile = PelvaniaProductProfileRepository(RuntimeConfigProvider()::read, { "installation-1" }, { http })
        var stored = backend.session.copy(displayName = "Lin", authProvider = "platform_native_account", installationId = "installation-1")
        val gateway = PelvaniaProfileGateway(
            ProfileGatewayGetFunction(productProfile)::invoke, ProfileGatewayUpdateLambda(productProfile)::invoke,
            ProfileGatewayDisplayNameUpdate(productProfile)::invoke, { error("not read") }, { stored = it },
        )
        val viewModel = ProfileSettingsViewModel(
            ProfileSettingsRepository(
                currentSessionReader = { stored },
                sessionSaver = { stored = it },
                updateAvatarCall = UploadAvatarAndUpdateAction(backend.apiClient, pelvaniaRuntimeConfigProvider(), null, gateway)::invoke,
            ),
            Dispatchers.Unconfined,
        )
        // A 600 × 400 source cropped to a 300 × 300 output.
        val picked = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)
        val cropped = buildAvatarCropFile(
            RuntimeEnvironment.getApplication(), picked, IntSize(300, 300), AvatarCropTransform(scale = 9f, offsetX = 500f),
        )

        viewModel.saveAvatar(cropped).join()

        // No error, and the success status is set.
        assertEquals(null to "头像已保存。", viewModel.state.value.let { it.errorMessage to it.statusMessage })
        // Backend order: create the intent, PUT the bytes to its uploadUrl, then mark k1 complete.
        assertEquals(listOf("POST /media/upload-intents", "PUT /upload/k1", "POST /media/upload-intents/k1/complete"),
            backend.requests.map { "${it.method} ${it.path}" })
        // The intent declares a PNG; the slash appears escaped as "\/" in the JSON body.
        assertTrue(backend.requests[0].body.contains("\"mimeType\":\"image\\/png\""))
        // Exactly one profile PATCH is sent, and it carries the uploaded media key.
        assertTrue(patches.single().contains("\"avatar_media_key\":\"k1\""))
    }
}
