/*
 * Exercises the membership purchase flow of ProfileSettingsViewModel, with repository lambdas in
 * place of network calls. Preparation always returns an unpaid payment on the requested channel
 * for an order whose status comes from a mutable field. Order refresh returns that same order, and
 * the overview call always throws. A separate test checks which channel
 * membershipCenterPaymentChannel picks from an overview.
 */
package com.pelvania.mobile.profile

import billing.BillingService
import com.pelvania.mobile.commerce.PelvaniaCommerceOrderSnapshot
import com.pelvania.mobile.commerce.PelvaniaCommerceOverview
import com.pelvania.mobile.commerce.PelvaniaCommercePriceOption
import com.pelvania.mobile.commerce.PelvaniaCommerceProduct
import com.pelvania.mobile.commerce.PelvaniaCommerceSubscriptionSnapshot
import com.pelvania.mobile.commerce.PelvaniaCommerceWalletSnapshot
import com.pelvania.mobile.commerce.PelvaniaCommercePaymentPreparationSnapshot
import com.pelvania.mobile.commerce.PelvaniaCommercePaymentSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ProfileMembershipOrderTest {
    /**
     * Tests change this between refreshes.
     */
    private var orderStatus = "pending"
    /**
     * A getter, so each call builds a snapshot with the current orderStatus.
     */
    private val order get() = PelvaniaCommerceOrderSnapshot("order-1", "pelvania", "PRO_MONTH", "30.00", "CNY", "standard", orderStatus)

    private val viewModel = ProfileSettingsViewModel(
        ProfileSettingsRepository(
            prepareMembershipPurchaseCall = { _, channel ->
                PelvaniaCommercePaymentPreparationSnapshot(null, order, PelvaniaCommercePaymentSnapshot("pay-1", "order-1", channel, "30.00", "CNY", "unpaid"), false, null, null)
            },
            getMembershipOrderCall = { order },
            getMembershipOverviewCall = { error("overview offline") },
        ),
        Dispatchers.Unconfined,
    )

    @Test
    fun preparedPaymentStaysPendingWhileTheProviderAnswersUnpaidThenFollowsTheOrderStatus() = runBlocking {
        // A SKU padded with spaces still yields a preparation.
        viewModel.prepareMembershipPurchase(" PRO_MONTH ", "wechat").join()
        val preparation = viewModel.state.value.membershipPurchasePreparation!!
        // BillingService answers UNPAID for this channel and order.
        assertEquals(BillingService.UNPAID, BillingService.pay(preparation.payment.channel, preparation.order.orderId))

        viewModel.refreshMembershipOrder("order-1").join()
        // An unpaid payment leaves the refreshed order pending.
        assertEquals("pending", viewModel.state.value.membershipOrder?.status)

        orderStatus = "paid"
        viewModel.refreshMembershipOrder("order-1").join()
        assertEquals("支付已确认，但会员权益暂未同步，请稍后刷新。", viewModel.state.value.membershipErrorMessage)
    }

    @Test
    fun aClosedOrderDropsThePreparationAndABlankSkuIsRejected() = runBlocking {
        // Called without a channel, so the view model's default applies.
        viewModel.prepareMembershipPurchase("PRO_MONTH").join()
        orderStatus = "closed"
        viewModel.refreshMembershipOrder("order-1").join()
        // A closed order clears the stored preparation.
        assertNull(viewModel.state.value.membershipPurchasePreparation)
        // The message is built with membershipOrderStatusLabel, so it follows whatever label is
        // given to "closed".
        assertEquals("订单${membershipOrderStatusLabel("closed")}，未开通新的会员权益。", viewModel.state.value.membershipErrorMessage)

        // A blank SKU is rejected with the choose-a-plan message.
        viewModel.prepareMembershipPurchase("  ").join()
        assertEquals("请选择会员套餐后再继续。", viewModel.state.value.membershipErrorMessage)
    }

    @Test
    fun thePurchaseUsesTheFirstOfferedChannelInTheCentersOrder() {
        fun price(channel: String) = PelvaniaCommercePriceOption(channel, "CN", "CNY", "30.00", "list")
        val overview = PelvaniaCommerceOverview(
            listOf(PelvaniaCommerceProduct("PRO_MONTH", "Pro", "subscription", "pro", null, listOf(price("paypal"), price("alipay"), price("wechat")))),
            PelvaniaCommerceSubscriptionSnapshot("pelvania", "active", null, null, null, false, null, null),
            PelvaniaCommerceWalletSnapshot("pelvania", "pool", null, null, 0, 0, ""),
            0,
        )
        // The answer is wechat, not paypal, which is listed first, so the order of the center's
        // channels decides and not the order in the listing.
        assertEquals("wechat", membershipCenterPaymentChannel(overview, "PRO_MONTH"))
        // A SKU with no product gives null.
        assertNull(membershipCenterPaymentChannel(overview, "STANDARD_MONTH"))
    }
}
