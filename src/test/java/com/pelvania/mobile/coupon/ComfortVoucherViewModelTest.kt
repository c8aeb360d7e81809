/*
 * Runs the voucher screen's load, create and use jobs through the view model, the repository and
 * the real API client against a loopback backend. The test then checks the exact sequence of
 * request lines, the idempotency header, and the final screen state. The view model runs its work
 * on Dispatchers.IO and is awaited through the jobs it returns.
 */
package com.pelvania.mobile.coupon

import android.app.Application
import com.pelvania.mobile.testing.LoopbackBackend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The voucher screen's jobs through ComfortVoucherViewModel, the repository and the API client. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ComfortVoucherViewModelTest {
    private val inventory = """{"spaceId":"s1","availableCoupons":[{"couponId":"c1","threadId":"t1","title":"抱抱券","reason":"累了",
        "grantedAt":"2026-12-01T08:00:00Z","grantorAccountId":"you"}],"history":[]}"""
    /**
     * Any GET returns the inventory, a path ending in /use returns a use result, and any other
     * request returns a create result.
     */
    private val backend = LoopbackBackend { r ->
        when {
            r.method == "GET" -> inventory
            r.path.endsWith("/use") -> """{"coupon":{"couponId":"c1"},"useCard":{"cardId":"u1","threadId":"t1"}}"""
            else -> """{"coupon":{"couponId":"c2"},"awardCard":{"cardId":"a1","threadId":"t1"}}"""
        }
    }
    /**
     * A fixed key factory makes the Idempotency-Key predictable for the header check.
     */
    private val viewModel = ComfortVoucherViewModel(
        ComfortVoucherRepository(
            currentSessionReader = { backend.session },
            getJsonCall = { session, path -> backend.apiClient.getAuthorizedJson(session, path) },
            postJsonCall = { session, path, body, headers -> backend.apiClient.postAuthorizedJson(session, path, body, headers) },
        ),
        Dispatchers.IO,
        idempotencyKeyFactory = { "comfort-coupon-0001" },
    )

    @Test
    fun aVoucherIsWrittenSentAndAReceivedOneUsedInItsThread() = runBlocking {
        backend.use {
            viewModel.load().join()
            assertEquals(listOf("c1"), viewModel.state.value.snapshot.availableCoupons.map { it.couponId })
            viewModel.openSendDialog()
            viewModel.updateSendTitleDraft(" ")
            viewModel.createCoupon().join()
            // An empty title is refused before any request.
            assertEquals(1, backend.requests.size)
            // The surrounding spaces are trimmed before sending, as the expected POST body shows.
            viewModel.updateSendTitleDraft(" 抱抱券 ")
            viewModel.updateSendReasonDraft("今天辛苦了")
            viewModel.createCoupon().join()
            // The use request carries the voucher's threadId, t1, taken from the loaded inventory.
            viewModel.useCoupon("c1").join()

            assertEquals(
                listOf(
                    "GET /comfort-coupons",
                    """POST /comfort-coupons {"title":"抱抱券","reason":"今天辛苦了"}""", "GET /comfort-coupons",
                    """POST /comfort-coupons/c1/use {"threadId":"t1"}""", "GET /comfort-coupons",
                ),
                backend.lines.map { it.replace("/mobile/v1/products/pelvania", "") },
            )
            // Request 3 is the use POST (0 initial GET, 1 create, 2 reload). Header names are read
            // in lower case.
            assertEquals("comfort-coupon-0001", backend.requests[3].headers["idempotency-key"])
            val state = viewModel.state.value
            assertEquals(listOf(false, false, null, null), listOf(state.showSendDialog, state.actionBusy, state.pendingUseCouponId, state.errorMessage))
        }
    }
}
