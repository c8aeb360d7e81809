/*
 * Tests the membership purchase path of PelvaniaCommerceRepository against a fake gateway built
 * from lambdas. The repository reads the session through currentSessionReader and builds a gateway
 * for it. The first test checks that an unauthenticated failure leads to a refresh, a save through
 * sessionSaver and a retry. The fields stored, calls and orderSkuId are the shared state that the
 * fake reads and that the tests inspect or change between calls.
 */
package com.pelvania.mobile.commerce

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthStage
import com.platform.sdk.core.PlatformSdkException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PelvaniaCommerceRepositoryTest {
    /**
     * Only the access token varies between sessions, so calls and stored show which session each
     * request used.
     */
    private fun session(token: String) = NativeAuthSessionSnapshot(
        baseUrl = "http://127.0.0.1", accessToken = token, refreshToken = "r", accountId = "acc-1", endpointId = "ep-1",
        expiresAt = "", refreshExpiresAt = "", authStage = NativeAuthStage.COMPLETE, rawJson = "{}",
    )

    private val calls = mutableListOf<String>()
    /**
     * Starts with the one token that the fake gateway rejects.
     */
    private var stored: NativeAuthSessionSnapshot? = session("old")
    /**
     * The SKU that the fake puts on every order it returns; changing it lets a test get back an
     * order for a different SKU.
     */
    private var orderSkuId = "PELVANIA_PRO_MONTH_PASS"

    /**
     * Closes over the session the repository chose, so each recorded call shows the token it ran
     * with.
     */
    private val gateway = { snapshot: NativeAuthSessionSnapshot ->
        object : PelvaniaCommerceGateway {
            // A call to either of these fails the test through error.
            override fun overview(countryRegion: String) = error("unused")
            override fun wallet() = error("unused")
            // Orders fetched by id always come back paid.
            override fun order(orderId: String) = order(orderId, "paid")
            override fun prepareMembershipPurchase(skuId: String, channel: String, idempotencyKeyStem: String): PelvaniaCommercePaymentPreparationSnapshot {
                calls += "${snapshot.accessToken} $skuId $channel $idempotencyKeyStem"
                // A 401 with the code UNAUTHENTICATED, raised only for the stale token.
                if (snapshot.accessToken == "old") throw PlatformSdkException(401, "UNAUTHENTICATED", "expired", "", "")
                val order = order("order-1", "pending")
                return PelvaniaCommercePaymentPreparationSnapshot(
                    quote = null,
                    order = order,
                    payment = PelvaniaCommercePaymentSnapshot("pay-1", "order-1", "wechat", "30.00", "CNY", "unpaid"),
                    idempotent = false,
                    weChatPayRequest = null,
                    alipayOrderString = null,
                )
            }
        }
    }

    private fun order(orderId: String, status: String) =
        PelvaniaCommerceOrderSnapshot(orderId, "pelvania", orderSkuId, "30.00", "CNY", "standard", status)

    private fun repository() = PelvaniaCommerceRepository(
        currentSessionReader = { stored },
        sessionSaver = { stored = it },
        refreshSessionCall = { session("fresh") },
        gatewayFactory = gateway,
        idempotencyKeyStemProvider = { "stem-1" },
    )

    @Test
    fun preparePaymentRefreshesAnExpiredSessionAndRetriesWithTheSameKeys() = runBlocking {
        // The SKU is padded and the channel is mixed-case; the recorded calls show the SKU trimmed
        // and the channel lowered to wechat.
        val preparation = repository().prepareMembershipPurchase(" PELVANIA_PRO_MONTH_PASS ", "WeChat")

        assertEquals("order-1", preparation.order.orderId)
        // There are exactly two calls with the same SKU, channel and idempotency stem, first with
        // the old token and then with the refreshed one.
        assertEquals(
            listOf("old PELVANIA_PRO_MONTH_PASS wechat stem-1", "fresh PELVANIA_PRO_MONTH_PASS wechat stem-1"),
            calls,
        )
        assertEquals("fresh", stored?.accessToken)
        // A second repository reads the freshly saved session, and the order id is given padded
        // here as well.
        assertEquals("paid", repository().refreshOrder(" order-1 ").status)
    }

    @Test
    fun purchaseRulesRejectUnknownChannelsAndOrdersForAnotherSku() {
        // Starts from a working token, so each failure below comes from the purchase rules rather
        // than from auth.
        stored = session("fresh")
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { repository().prepareMembershipPurchase("PELVANIA_PRO_MONTH_PASS", "paypal") }
        }
        // The unknown channel is rejected before the gateway is ever called.
        assertTrue(calls.isEmpty())
        // From here on the gateway answers with an order whose SKU differs from the one requested,
        // which must also be rejected.
        orderSkuId = "PELVANIA_STANDARD_MONTH_PASS"
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { repository().prepareMembershipPurchase("PELVANIA_PRO_MONTH_PASS", "wechat") }
        }
    }
}
