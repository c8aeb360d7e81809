// Stand-in for the payment provider's billing service (the app payment SDKs that take a prepared
// WeChat Pay or Alipay payment), which cannot be had here. It takes the prepared payment and
// answers unpaid; the order's real status always comes from the commerce backend.
package billing

object BillingService {
    const val UNPAID = "unpaid"

    fun pay(channel: String, orderId: String): String = UNPAID
}
