/*
 * Implements the commerce gateway on top of a LingbanProductClient built from the runtime config,
 * installation ID and one fixed access token. The platform config and HTTP client are created once
 * and shared by that product client and by wallet(), which sends its own GET through a
 * NativeSessionBffClient and parses the body locally. Operations that change state take an
 * idempotency key stem and add a fixed suffix for each remote call. This makes keys distinct
 * across the steps of one operation.
 */
package com.pelvania.mobile.commerce

import com.pelvania.mobile.auth.PelvaniaPlatformHttpClient
import com.pelvania.mobile.auth.NativeSessionBffClient
import com.pelvania.mobile.debug.NativeDebugSession
import com.pelvania.mobile.runtime.PelvaniaProductPlatformConfig
import com.pelvania.mobile.runtime.RuntimeConfig
import com.platform.sdk.commerce.CommerceModels
import com.platform.sdk.core.PlatformAccessTokenProvider
import com.platform.sdk.core.PlatformAppAttestationProvider
import com.platform.sdk.core.PlatformHttpClient
import com.platform.sdk.core.PlatformSdkConfig
import com.platform.sdk.lingban.LingbanNativeAccountSessionProvider
import com.platform.sdk.lingban.LingbanProductClient

internal class SdkPelvaniaCommerceGateway(
    runtimeConfig: RuntimeConfig,
    installationId: String,
    private val accessToken: String,
    attestationProvider: PlatformAppAttestationProvider,
    debugCaPem: ByteArray?,
) : PelvaniaCommerceGateway {
    private val platformConfig: PlatformSdkConfig = PelvaniaProductPlatformConfig.build(runtimeConfig, installationId)
    private val platformHttpClient: PelvaniaPlatformHttpClient =
        PelvaniaPlatformHttpClient(runtimeConfig::platformBffAuthorityHost, debugCaPem)
    private val client: LingbanProductClient = LingbanProductClient(
        platformConfig,
        platformHttpClient as PlatformHttpClient,
        object : LingbanNativeAccountSessionProvider {
            // Returns the constructor token on every call, so the token stays the same for this
            // gateway's whole lifetime.
            override fun currentAccessTokens(): PlatformAccessTokenProvider =
                PlatformAccessTokenProvider { accessToken }
        },
        // Debug access tokens are sent without app attestation.
        if (NativeDebugSession.isDebugAccessToken(accessToken)) {
            PlatformAppAttestationProvider.NONE
        } else {
            attestationProvider
        },
    )

    /**
     * Makes three remote requests in a row: the regional catalog, the current subscription, and
     * the wallet through wallet()'s separate HTTP call. Any failure aborts the whole overview, and
     * the last field is always 0L.
     */
    override fun overview(countryRegion: String): PelvaniaCommerceOverview {
        val catalog: CommerceModels.Catalog = client.commerce().catalog(countryRegion)
        return PelvaniaCommerceOverview(
            catalog.toSnapshotProducts(),
            client.subscription().toSnapshot(),
            wallet(),
            0L,
        )
    }

    override fun wallet(): PelvaniaCommerceWalletSnapshot {
        // Builds a new BFF client for each call, reusing the shared config and HTTP client, and
        // sends the same fixed access token directly.
        val response = NativeSessionBffClient(platformConfig, platformHttpClient as PlatformHttpClient)
            .execute(
                method = "GET",
                path = "/mobile/v1/products/pelvania/commerce/wallet",
                accessToken = accessToken,
            )
        return parsePelvaniaNativeWallet(response.body())
    }

    override fun order(orderId: String): PelvaniaCommerceOrderSnapshot {
        return client.commerce().getOrder(orderId).toSnapshot()
    }

    override fun cancelSubscription(
        reason: String,
        idempotencyKeyStem: String,
    ): PelvaniaCommerceSubscriptionSnapshot {
        // A stem of "abc" gives the key "abc-request".
        return client.cancelSubscription(
            reason,
            "$idempotencyKeyStem-request",
        ).toSnapshot()
    }

    override fun walletHistory(
        historyType: String,
        pageSize: Int,
        pageToken: String?,
    ): PelvaniaCommerceWalletHistoryPageSnapshot {
        // A null pageToken is passed through unchanged.
        return client.commerce().walletHistory(historyType, pageSize, pageToken).toSnapshot()
    }

    override fun prepareMembershipPurchase(
        skuId: String,
        channel: String,
        idempotencyKeyStem: String,
    ): PelvaniaCommercePaymentPreparationSnapshot {
        // Quote, then change membership into an order, then prepare the channel payment for that order.
        val quote = client.quoteMembershipChange(
            skuId,
            "$idempotencyKeyStem-quote",
        ).toSnapshot()
        // Needs the quote's ID, so it must run after the quote. The payment step below needs this
        // order's ID in the same way.
        val order = client.changeMembership(
            quote.quoteId,
            channel,
            "$idempotencyKeyStem-change",
        ).order().toSnapshot()
        // The channel is checked only here, after the quote and change calls have already been
        // sent. With stem "k1" and "wechat", the keys are "k1-quote", "k1-change" and "k1-wechat".
        val payment = when (channel) {
            "wechat" -> client.commerce().prepareWeChatPayment(
                order.orderId,
                "$idempotencyKeyStem-wechat",
            ).toPayload()
            "alipay" -> client.commerce().prepareAlipayPayment(
                order.orderId,
                "$idempotencyKeyStem-alipay",
            ).toPayload()
            else -> throw IllegalArgumentException("Unsupported Pelvania payment channel")
        }
        return PelvaniaCommercePaymentPreparationSnapshot(
            quote = quote,
            order = order,
            payment = payment.payment,
            idempotent = payment.idempotent,
            weChatPayRequest = payment.weChatPayRequest,
            alipayOrderString = payment.alipayOrderString,
        )
    }
}
