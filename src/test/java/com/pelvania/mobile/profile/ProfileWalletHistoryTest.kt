/*
 * Reads one recharge page of wallet history through SdkPelvaniaCommerceGateway into
 * ProfileSettingsViewModel state. The backend runs over HTTPS and answers every request with the
 * same page. Its URL is published as a system property, so the runtime config points the SDK at
 * it.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.commerce.PelvaniaCommerceRepository
import com.pelvania.mobile.commerce.SdkPelvaniaCommerceGateway
import com.pelvania.mobile.PELVANIA_LOCAL_BACKEND_PROPERTY
import com.pelvania.mobile.pelvaniaRuntimeConfigProvider
import com.pelvania.mobile.testing.LoopbackBackend
import com.platform.sdk.core.PlatformAppAttestationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileWalletHistoryTest {
    /**
     * The page has one recharge item of 300 credits, all of it in topup_shared.
     */
    private val backend = LoopbackBackend("acc-1", https = true) {
        """{"history_type":"recharge","retention_days":365,"page_size":20,"next_page_token":null,"items":[""" +
            """{"ledger_id":"l-1","history_type":"recharge","occurred_at":"2026-01-02T00:00:00Z","delta_credits":300,""" +
            """"reason_code":"topup","capability":null,"app_id":null,"source_breakdown":{"gift_llm":0,"gift_meeting":0,""" +
            """"subscription_shared":0,"topup_shared":300},"trace":{"request_id":null,"trace_id":null}}]}"""
    }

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
    fun rechargeHistoryIsReadFromTheCommerceBffIntoTheWalletPage() = runBlocking {
        val session = backend.session
        val config = pelvaniaRuntimeConfigProvider().read()
        val commerce = PelvaniaCommerceRepository(
            currentSessionReader = { session },
            gatewayFactory = { SdkPelvaniaCommerceGateway(config, "installation-1", it.accessToken, PlatformAppAttestationProvider { "attested" }, null) },
        )
        val viewModel = ProfileSettingsViewModel(
            ProfileSettingsRepository(currentSessionReader = { session }, getWalletHistoryCall = RefreshWalletHistoryAction(commerce)::invoke),
            Dispatchers.Unconfined,
        )

        viewModel.refreshWalletHistory("recharge").join()

        // Exactly one request is sent.
        val request = backend.requests.single()
        // The query carries history_type=recharge and page_size=20.
        assertEquals("GET /mobile/v1/products/pelvania/commerce/wallet/history?history_type=recharge&page_size=20", "$request")
        // The header name is read in lowercase.
        assertEquals("Bearer tok", request.headers["authorization"])
        // delta_credits 300 arrives as the Long 300.
        assertEquals(listOf(300L), viewModel.state.value.walletHistoryPage?.items?.map { it.deltaCredits })
    }
}
