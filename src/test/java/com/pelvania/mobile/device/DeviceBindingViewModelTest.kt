/*
 * Tests the device-binding view model through its repository and a real API client against a
 * loopback backend for account acc-1. Each test builds a fresh view model on
 * Dispatchers.Unconfined and awaits the jobs it returns, then inspects the recorded requests and
 * the resulting state. The backend is closed after every test.
 */
package com.pelvania.mobile.device

import android.content.Context
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.testing.LoopbackBackend
import com.pelvania.mobile.mirror.AppMirrorStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceBindingViewModelTest {
    /**
     * Any /devices request gets a list of one online device, and every other path gets a pairing
     * challenge response.
     */
    private val backend = LoopbackBackend("acc-1") { r ->
        if (r.path == "/devices") {
            """[{"id":"dev-1","accountId":"acc-1","type":"pet","platform":"esp32","displayName":"Mochi",""" +
                """"websocketStatus":"online","createdAt":"t","updatedAt":"t","hardwareModel":"m1"}]"""
        } else {
            """{"challengeId":"ch-1","endpointId":"dev-1","device":{"id":"dev-1"},"expiresAt":"2099-01-01T00:00:00Z"}"""
        }
    }

    @After
    fun stop() = backend.close()

    private fun viewModel(): DeviceBindingViewModel {
        val context = RuntimeEnvironment.getApplication()
        val repository = DeviceBindingRepository(
            NativeAuthApiClient(baseUrlProvider = { backend.url }, endpointIdProvider = { "ep-1" }),
            backend.sessionStore(context),
            AppMirrorStore(context.getSharedPreferences("mirror", Context.MODE_PRIVATE), { "acc-1" }),
        )
        // With Unconfined, each job starts in the calling thread, and join waits for it to finish.
        return DeviceBindingViewModel(repository, dispatcher = Dispatchers.Unconfined)
    }

    @Test
    fun scannedQrCodeIsPreviewedAndSignedInDevicesAreListed() = runBlocking {
        val viewModel = viewModel()
        // The spaces around the scanned code are trimmed, as the request body checked below shows.
        viewModel.previewScannedPairingCode(" PAIR-42 ").join()
        viewModel.refreshBoundDevices().join()

        assertEquals("POST /devices/pairing-preview", backend.requests[0].let { "${it.method} ${it.path}" })
        assertEquals("""{"pairingCode":"PAIR-42"}""", backend.requests[0].body)
        // The device list is requested last, after the preview.
        assertEquals("GET /devices", backend.requests.last().let { "${it.method} ${it.path}" })
        val state = viewModel.state.value
        assertEquals("ch-1", state.preview?.challengeId)
        assertEquals(listOf("Mochi"), state.boundDevices.map { it.displayName })
    }

    @Test
    fun anEmptyScanReportsAnErrorWithoutARequest() = runBlocking {
        val viewModel = viewModel()
        viewModel.previewScannedPairingCode("  ").join()

        // A blank code sets an error message and sends no request at all.
        assertEquals("暂时没能识别二维码里的绑定码。", viewModel.state.value.errorMessage)
        assertEquals(emptyList<LoopbackBackend.Request>(), backend.requests)
    }
}
