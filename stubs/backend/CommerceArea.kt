package backend

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonElement

/**
 * Commerce on the product BFF: the membership catalog (the four SKUs the app accepts), quotes,
 * orders, payment preparation, the subscription and the credit wallet with its history, all kept per
 * account from what the app did. The payment provider is a plain stand-in: a prepared payment stays
 * unpaid (as the app's billing stand-in answers) until the provider's notification
 * `POST /billing/notify {order_id,status:"succeeded"}` arrives; only then does the order turn paid
 * and the membership start. Other areas record credit use with [consume].
 */
class CommerceArea(private val backend: Backend) : Area {
    private class Sku(val id: String, val name: String, val amount: String) {
        val continuous = id.endsWith("_MONTHLY_CONTINUOUS")
        val standard = id.startsWith("PELVANIA_STANDARD_")
        val tier = if (standard) "pelvania_standard" else "pelvania_pro"
        val credits = if (standard) 1000L else 2000L
    }

    private class Order(val id: String, val accountId: String, val sku: Sku, val createdAt: Instant) {
        var status = "payment_pending"
        var paymentId: String? = null
        var channel = "wechat"
    }

    private class Subscription(val sku: Sku, val start: Instant, val end: Instant) {
        var status = "active"
        var autoRenew = sku.continuous
    }

    private class Entry(val id: String, val type: String, val at: Instant, val delta: Long, val reason: String, val capability: String?)

    private val skus = listOf(
        Sku("PELVANIA_STANDARD_MONTHLY_CONTINUOUS", "标准会员连续包月", "9.9"),
        Sku("PELVANIA_STANDARD_MONTH_PASS", "标准会员月卡", "15"),
        Sku("PELVANIA_PRO_MONTHLY_CONTINUOUS", "Pro 会员连续包月", "18.9"),
        Sku("PELVANIA_PRO_MONTH_PASS", "Pro 会员月卡", "25"),
    )
    private val quotes = mutableMapOf<String, Pair<String, Sku>>()
    private val orders = mutableMapOf<String, Order>()
    private val subscriptions = mutableMapOf<String, Subscription>()
    private val ledgers = mutableMapOf<String, MutableList<Entry>>()

    /** Records [credits] spent by [accountId] on [capability] (a consumption entry). */
    fun consume(accountId: String, capability: String, credits: Long) {
        ledgers.getOrPut(accountId) { mutableListOf() } += Entry("led_" + Backend.randomToken(16), "consumption", now(), -credits, "capability_usage", capability)
    }

    override fun register(routes: Routes) {
        val base = "/mobile/v1/products/pelvania/commerce"
        routes.get("$base/catalog") { call ->
            call.requireAttestation("commerce.catalog.read")
            if (call.query["country_region"] != "CN") fail(400, "REGION_UNSUPPORTED", "country_region must be CN")
            json("product_id" to "pelvania", "products" to skus.map(::productJson))
        }
        routes.get("$base/subscription") { call -> call.requireAttestation("commerce.subscription.read"); subscriptionJson(call.accountId) }
        routes.get("$base/wallet") { call -> walletJson(call.accountId) }
        routes.get("$base/wallet/history") { call -> call.requireAttestation("commerce.wallet.history.read"); history(call) }
        routes.post("$base/membership:quote") { call ->
            call.requireAttestation("commerce.membership.quote")
            val sku = skus.firstOrNull { it.id == call.string("target_sku_id") } ?: fail(400, "SKU_UNKNOWN", "no such SKU")
            val quoteId = "quo_" + Backend.randomToken(20)
            quotes[quoteId] = call.accountId to sku
            quoteJson(quoteId, sku, subscriptions[call.accountId])
        }
        routes.post("$base/membership:change") { call ->
            call.requireAttestation("commerce.membership.change")
            val (owner, sku) = quotes.remove(call.string("quote_id"))?.takeIf { it.first == call.accountId } ?: fail(404, "QUOTE_NOT_FOUND", "quote is unknown or used")
            val order = Order("ord_" + Backend.randomToken(20), owner, sku, now()).also { orders[it.id] = it }
            order.channel = call.string("payment_channel")
            Reply(201, json("order" to orderJson(order), "idempotent" to false))
        }
        routes.post("$base/payments:prepare") { call ->
            call.requireAttestation("commerce.payment.prepare")
            val order = orderOf(call, call.string("order_id"))
            val channel = call.string("channel")
            if (order.status != "payment_pending") fail(409, "ORDER_NOT_PAYABLE", "order is ${order.status}")
            val paymentId = order.paymentId ?: ("pay_" + Backend.randomToken(20)).also { order.paymentId = it; order.channel = channel }
            val payment = json("payment_id" to paymentId, "order_id" to order.id, "channel" to channel, "amount" to order.sku.amount,
                "currency" to "CNY", "status" to "pending", "created_at" to now().toString())
            // The app_id and partner_id are fixed strings and the signature is a random token,
            // unlike a real WeChat Pay app payment request, which carries the merchant's own IDs
            // and a signature computed over the request fields that WeChat checks when the app
            // opens the payment.
            if (channel == "wechat") json("payment" to payment, "idempotent" to false, "wechat_pay_request" to json(
                "app_id" to "wx-standin", "partner_id" to "standin-partner", "prepay_id" to "prepay_" + paymentId, "package_value" to "Sign=WXPay",
                "nonce_str" to Backend.randomToken(16), "timestamp" to now().epochSecond.toString(), "signature" to Backend.randomToken(32)))
            else json("payment" to payment, "idempotent" to false, "alipay_order_string" to "app_id=standin&biz_content=" + "x".repeat(48) + "&out_trade_no=$paymentId")
        }
        routes.get("$base/orders/{id}") { call ->
            call.requireAttestation("commerce.order.read")
            json("order" to orderJson(orderOf(call, call.params.getValue("id"))))
        }
        routes.post("$base/subscription:cancel") { call ->
            call.requireAttestation("commerce.subscription.cancel")
            val subscription = subscriptions[call.accountId]?.takeIf { it.autoRenew } ?: fail(409, "AUTO_RENEW_NOT_ACTIVE", "当前没有开启自动续费的订阅")
            subscription.autoRenew = false
            subscription.status = "cancel_pending"
            subscriptionJson(call.accountId)
        }
        // The payment provider's notification (the provider stand-in): a succeeded payment pays its order.
        routes.post("/billing/notify") { call ->
            val order = orders[call.string("order_id")]?.takeIf { it.paymentId != null } ?: fail(404, "PAYMENT_NOT_FOUND", "no payment for this order")
            // The posted status is taken as it stands, with no signature on the notification to
            // verify, unlike WeChat Pay and Alipay, which sign their payment notifications so that
            // the receiver can check them before it treats an order as paid.
            if (call.string("status") == "succeeded" && order.status == "payment_pending") pay(order)
            json("order_id" to order.id, "status" to order.status)
        }
    }

    private fun pay(order: Order) {
        order.status = "paid"
        val now = now()
        subscriptions[order.accountId] = Subscription(order.sku, now, now.plus(30, ChronoUnit.DAYS))
        ledgers.getOrPut(order.accountId) { mutableListOf() } += Entry("led_" + Backend.randomToken(16), "recharge", now, order.sku.credits, "membership_purchase", null)
    }

    private fun orderOf(call: Call, id: String) = orders[id]?.takeIf { it.accountId == call.accountId } ?: fail(404, "ORDER_NOT_FOUND", "no such order")

    private fun productJson(sku: Sku) = json(
        "sku_id" to sku.id, "sku_name" to sku.name, "sku_type" to if (sku.continuous) "subscription" else "time_limited_pass",
        "billing_period" to "natural_30_days", "duration" to if (sku.continuous) null else "P30D",
        "entitlement_type" to if (sku.standard) "PELVANIA_STANDARD" else "PELVANIA_PRO", "membership_tier" to sku.tier,
        "purchase_mode" to if (sku.continuous) "continuous_monthly" else "single_month", "membership_period_days" to 30,
        "credit_allowance" to sku.credits, "catalog_revision" to REVISION,
        "prices" to listOf("wechat", "alipay").map { channel ->
            json("price_id" to "prc_${sku.id.lowercase()}_$channel", "channel" to channel, "country_region" to "CN", "currency" to "CNY",
                "price_amount" to sku.amount, "price_kind" to "standard", "price_version" to REVISION,
                "price_stage" to if (sku.continuous) "continuous" else "single_month", "platform" to "android",
                "purchase_available" to true, "unavailable_reason" to null, "discount_lineage" to null)
        },
        "channel_mappings" to listOf("wechat", "alipay").map { channel ->
            json("channel" to channel, "platform" to "android", "channel_product_id" to "${channel}_${sku.id.lowercase()}", "purchase_available" to true, "unavailable_reason" to null)
        },
    )

    private fun quoteJson(quoteId: String, sku: Sku, current: Subscription?): JsonElement {
        val now = now()
        val operation = when {
            !sku.continuous -> "purchase_month_pass"
            current?.autoRenew == true && current.sku.standard && !sku.standard -> "upgrade_auto_renewal"
            current?.autoRenew == true && !current.sku.standard && sku.standard -> "downgrade_auto_renewal"
            else -> "start_auto_renewal"
        }
        return json(
            "product_id" to "pelvania", "quote_id" to quoteId, "quote_expires_at" to now.plusSeconds(900).toString(), "target_sku_id" to sku.id,
            "price_version" to REVISION, "target_price_kind" to "standard", "target_discount_lineage" to null, "first_purchase_eligible" to false,
            "first_purchase_price_kind" to "standard", "operation" to operation, "purchase_available" to true, "unavailable_reason" to null,
            "purchase_mode" to if (sku.continuous) "continuous_monthly" else "single_month", "membership_period_days" to 30,
            "credit_allowance" to sku.credits, "catalog_revision" to REVISION,
            "charge_now" to json("amount" to sku.amount, "currency" to "CNY", "reason" to "full_price", "price_kind" to "standard", "discount_lineage" to null),
            "renewal" to if (sku.continuous) json("sku_id" to sku.id, "amount" to sku.amount, "currency" to "CNY",
                "next_charge_at" to now.plus(30, ChronoUnit.DAYS).toString(), "status" to "pending_activation", "price_kind" to "standard") else null,
            "effect" to json("membership_tier" to sku.tier, "inventory_delta_days" to 30, "effective_at" to now.toString(),
                "projected_membership_expires_at" to now.plus(30, ChronoUnit.DAYS).toString()),
        )
    }

    private fun orderJson(order: Order) = json(
        "order_id" to order.id, "product_id" to "pelvania", "sku_id" to order.sku.id, "amount" to order.sku.amount, "currency" to "CNY",
        "price_id" to "prc_${order.sku.id.lowercase()}_${order.channel}", "price_kind" to "standard",
        "purchase_mode" to if (order.sku.continuous) "continuous_monthly" else "single_month", "status" to order.status,
        "created_at" to order.createdAt.toString(),
    )

    private fun subscriptionJson(accountId: String) = subscriptions[accountId].let { sub ->
        json(
            "product_id" to "pelvania", "status" to (sub?.status ?: "none"),
            "current" to sub?.let {
                json("sku_id" to it.sku.id, "membership_tier" to it.sku.tier, "period_start" to it.start.toString(), "period_end" to it.end.toString(), "auto_renew_status" to it.autoRenew)
            },
            "next" to sub?.takeIf { it.autoRenew }?.let { json("sku_id" to it.sku.id, "renewal_at" to it.end.toString()) },
        )
    }

    /** The credits [accountId] has left: its membership's allowance less what it used since the membership started. */
    fun availableCredits(accountId: String): Long {
        val sub = subscriptions[accountId]
        val used = -ledgers[accountId].orEmpty().filter { it.type == "consumption" && (sub == null || it.at >= sub.start) }.sumOf { it.delta }
        return ((sub?.sku?.credits ?: 0L) - used).coerceAtLeast(0)
    }

    private fun walletJson(accountId: String): JsonElement {
        val sub = subscriptions[accountId]
        val allocated = sub?.sku?.credits ?: 0L
        val available = availableCredits(accountId)
        return json(
            "product_id" to "pelvania", "credit_pool_code" to "pelvania_credits",
            "daily_allowance" to json("allocated_credits" to allocated, "available_credits" to available, "reserved_credits" to 0, "resets_at" to sub?.end?.toString()),
            "low_balance_threshold_percent" to 10, "low_balance" to (allocated > 0 && available * 10 < allocated),
            "updated_at" to now().toString(),
        )
    }

    private fun history(call: Call): JsonElement {
        val type = call.query["history_type"]?.takeIf { it == "consumption" || it == "recharge" } ?: fail(400, "INVALID_REQUEST", "history_type is invalid")
        val size = call.query["page_size"]?.toIntOrNull()?.takeIf { it in 1..100 } ?: fail(400, "INVALID_REQUEST", "page_size must be 1..100")
        val from = call.query["page_token"]?.let { it.toIntOrNull() ?: fail(400, "INVALID_REQUEST", "page_token is invalid") } ?: 0
        val entries = ledgers[call.accountId].orEmpty().filter { it.type == type }.sortedByDescending { it.at }
        val page = entries.drop(from).take(size)
        return json(
            "history_type" to type, "retention_days" to if (type == "consumption") 180 else 365, "page_size" to size,
            "items" to page.map {
                json("ledger_id" to it.id, "history_type" to it.type, "occurred_at" to it.at.toString(), "delta_credits" to it.delta,
                    "reason_code" to it.reason, "capability" to it.capability, "app_id" to "pelvania-android",
                    "source_breakdown" to json("gift_llm" to 0, "gift_meeting" to 0, "subscription_shared" to maxOf(it.delta, -it.delta), "topup_shared" to 0),
                    "trace" to json("request_id" to null, "trace_id" to null))
            },
            "next_page_token" to if (from + size < entries.size) (from + size).toString() else null,
        )
    }

    companion object {
        const val REVISION = "catalog-2025-01"
    }
}
