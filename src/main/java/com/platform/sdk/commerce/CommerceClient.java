/*
 * Wraps the commerce endpoints under /mobile/v1/products/{productId}/commerce for a config whose
 * product id is pelvania. Each public method checks its arguments with bounded, oneOf and similar
 * helpers, builds an escaped JSON body by hand, and sends it through execute or
 * executeWithIdempotency. Those attach authenticated JSON headers from the token and attestation
 * providers and require one exact HTTP status. Response bodies are then checked key by key with
 * exact, allowed or compatible before being mapped into CommerceModels records; a mismatch becomes
 * a 502 INVALID_BILLING_RESPONSE exception. createOrder and quoteMembershipPurchase read the
 * catalog that catalog stores, so catalog must succeed first.
 */
package com.platform.sdk.commerce;

import com.platform.sdk.core.PlatformAccessTokenProvider;
import com.platform.sdk.core.PlatformAppAttestationProvider;
import com.platform.sdk.core.PlatformHttpClient;
import com.platform.sdk.core.PlatformJson;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformRequestHeaders;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformSdkException;
import com.platform.sdk.core.PlatformUrlEncoding;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class CommerceClient {
    /**
     * Supplies the product id used in every path and in the product_id echo checks, the client id
     * used by the Apple checks, and resolveBffPath, which turns relative paths into request
     * targets.
     */
    private final PlatformSdkConfig config;
    private final PlatformHttpClient http;
    /**
     * headers calls accessToken() once per request, so every call sends whatever token the
     * provider returns at that moment.
     */
    private final PlatformAccessTokenProvider tokens;
    private final PlatformAppAttestationProvider attestation;
    /**
     * Written only by catalog, which sets it to null before its request and assigns it only after
     * the whole response has parsed. requirePurchasableMembershipOffer reads it, so purchases need
     * a fully valid catalog from this instance. It is volatile so a catalog stored on one thread
     * is visible to purchase calls on another.
     */
    private volatile CommerceModels.Catalog latestCatalog;

    public CommerceClient(PlatformSdkConfig config,
                          PlatformHttpClient http,
                          PlatformAccessTokenProvider tokens,
                          PlatformAppAttestationProvider attestation) {
        this.config = Objects.requireNonNull(config, "config");
        // Runs before the remaining null checks, so a non-pelvania config is refused even when
        // http, tokens or attestation are null.
        if (!"pelvania".equals(config.productId())) {
            // Only the config product id is checked here; the client id is not, so iOS-only
            // operations check it again on each call through requireAppleClient or
            // membershipPaymentChannel.
            throw new IllegalArgumentException("Shared CommerceClient is Pelvania-only; Phone must use PhoneCommerceClient");
        }
        this.http = Objects.requireNonNull(http, "http");
        this.tokens = Objects.requireNonNull(tokens, "tokens");
        this.attestation = Objects.requireNonNull(attestation, "attestation");
    }

    public String productId() {
        return config.productId();
    }

    /**
     * Accepts only region "CN". The response is checked with compatible, so unknown harmless keys
     * are tolerated. It may hold at most 1000 products, and its product_id must equal the
     * configured one. Each product goes through parseProduct, so one product with an inconsistent
     * SKU, tier, price or mapping makes the whole call throw.
     */
    public CommerceModels.Catalog catalog(String countryRegion) {
        requiredChinaRegion(countryRegion);
        // Clearing first means a failed request or an invalid body leaves no catalog at all, so
        // later purchase checks throw IllegalStateException instead of using an earlier catalog.
        latestCatalog = null;
        PlatformResponse response = execute(
                "GET", basePath() + "/catalog?country_region=" + PlatformUrlEncoding.formComponent(countryRegion),
                "commerce.catalog.read", "", 200);
        String json = response.body();
        compatible(json, "product_id", "products");
        String responseProductId = productId(json);
        List<CommerceModels.Product> products = new ArrayList<>();
        // More than 1000 entries in products makes objects throw the invalid-response exception
        // before any product is parsed.
        for (String item : objects(json, "products", 1000)) products.add(parseProduct(item));
        CommerceModels.Catalog catalog = new CommerceModels.Catalog(responseProductId, products);
        // Assigned only after every product passed validation, so a partly valid catalog is never
        // stored.
        latestCatalog = catalog;
        return catalog;
    }

    /**
     * Every check runs locally before any network call. The key must be 8 to 128 characters, the
     * SKU 1 to 128, the channel one of the four offer channels, and the region CN. Then the stored
     * catalog must hold a single_month product for that SKU with an available CN price and an
     * available mapping for the channel.
     */
    public CommerceModels.OrderResult createOrder(
            String legacySkuId, String channel, String countryRegion, String idempotencyKey) {
        String key = idempotencyKey(idempotencyKey);
        String skuId = bounded(legacySkuId, "skuId", 1, 128);
        // offerChannel is the response-side validator, so an unknown caller channel here throws
        // the 502 invalid-response exception, not IllegalArgumentException.
        String normalizedChannel = offerChannel(channel);
        String region = requiredChinaRegion(countryRegion);
        requirePurchasableMembershipOffer(skuId, normalizedChannel, region);
        // The channel is passed again through orderChannel, which accepts only apple_iap, wechat
        // and alipay. So hardware_qr passes offerChannel and the catalog check but then throws
        // IllegalArgumentException here. The key is sent both in the body and, through
        // executeWithIdempotency, as a header.
        String body = "{\"sku_id\":\"" + esc(skuId)
                + "\",\"channel\":\"" + esc(orderChannel(normalizedChannel))
                + "\",\"country_region\":\"" + esc(region)
                + "\",\"idempotency_key\":\"" + esc(key) + "\"}";
        // Order creation expects 201; a 200 or any other status is turned into an exception by
        // safeError.
        PlatformResponse response = executeWithIdempotency(
                "POST", basePath() + "/orders", "commerce.order.create", body, key, 201);
        return parseOrderResult(response.body());
    }

    /**
     * The order id is bounded to 1 to 128 characters and path-segment encoded. The response may
     * hold only order and an optional idempotent key, and the idempotent value is not read.
     */
    public CommerceModels.Order getOrder(String orderId) {
        PlatformResponse response = execute(
                "GET", basePath() + "/orders/" + PlatformUrlEncoding.pathSegment(bounded(orderId, "orderId", 1, 128)),
                "commerce.order.read", "", 200);
        String json = response.body();
        allowed(json, new String[]{"order"}, new String[]{"idempotent"});
        return parseOrder(PlatformJson.requiredObject(json, "order"));
    }

    /**
     * The key and the quote id are both limited to 8 to 128 characters, and the quote id must also
     * start with a letter or digit and use only letters, digits and . _ : -. The body carries only
     * quote_id; the key travels only in the Idempotency-Key header.
     */
    public CommerceModels.OrderResult createPelvaniaAlipayOrder(String quoteId, String idempotencyKey) {
        String key = alipayIdempotencyKey(idempotencyKey);
        String selectedQuoteId = alipayIdentifier(quoteId, "quoteId", 8, 128);
        PlatformResponse response = executeWithIdempotency(
                "POST", basePath() + "/alipay/orders", "commerce.alipay.order.create",
                "{\"quote_id\":\"" + esc(selectedQuoteId) + "\"}", key, 201);
        CommerceModels.OrderResult result = parseAlipayOrderResult(response.body());
        // The server must echo the quote that was sent, for example a response order carrying
        // another quote id throws even though it parsed.
        if (!selectedQuoteId.equals(result.order().quoteId())) throw invalidResponse();
        return result;
    }

    /**
     * The order id is checked with the same identifier pattern as other Alipay ids. The ":prepare"
     * suffix is appended after path-segment encoding, and the POST body is empty.
     */
    public CommerceModels.PaymentPreparation preparePelvaniaAlipayOrder(
            String orderId, String idempotencyKey) {
        String key = alipayIdempotencyKey(idempotencyKey);
        String selectedOrderId = alipayIdentifier(orderId, "orderId", 8, 128);
        PlatformResponse response = executeWithIdempotency(
                "POST", basePath() + "/alipay/orders/"
                        + PlatformUrlEncoding.pathSegment(selectedOrderId) + ":prepare",
                "commerce.alipay.payment.prepare", "", key, 200);
        CommerceModels.PaymentPreparation preparation = parseAlipayPrepareResponse(response.body());
        // parseAlipayPrepareResponse always builds an order from the body, so the null test only
        // guards the record. The main check is that the prepared order is the one requested.
        if (preparation.order() == null
                || !selectedOrderId.equals(preparation.order().orderId())) {
            throw invalidResponse();
        }
        return preparation;
    }

    /**
     * A null payment is allowed, since an order may not have one yet. When a payment is present,
     * both it and the order must carry the requested order id.
     */
    public CommerceModels.AlipayOrderStatus getPelvaniaAlipayOrderStatus(String orderId) {
        String selectedOrderId = alipayIdentifier(orderId, "orderId", 8, 128);
        PlatformResponse response = execute(
                "GET", basePath() + "/alipay/orders/" + PlatformUrlEncoding.pathSegment(selectedOrderId),
                "commerce.alipay.order.read", "", 200);
        CommerceModels.AlipayOrderStatus status = parseAlipayOrderStatus(response.body());
        if (status.order() == null || !selectedOrderId.equals(status.order().orderId())) {
            throw invalidResponse();
        }
        // parseAlipayOrderStatus already matched the payment's order id to the order's, so
        // together with the previous check all three ids agree.
        if (status.payment() != null
                && !selectedOrderId.equals(status.payment().orderId())) {
            throw invalidResponse();
        }
        return status;
    }

    /**
     * Uses the generic payments:prepare endpoint with no app account token and no client binding
     * check, unlike the Apple variant.
     */
    public CommerceModels.PaymentPreparation prepareWeChatPayment(String orderId,
                                                                 String idempotencyKey) {
        return preparePayment(orderId, "wechat", null, idempotencyKey);
    }

    public CommerceModels.PaymentPreparation prepareAlipayPayment(String orderId,
                                                                 String idempotencyKey) {
        return preparePayment(orderId, "alipay", null, idempotencyKey);
    }

    /**
     * requireAppleClient runs before any argument check, so a non-iOS client fails with
     * IllegalStateException even when the arguments are also invalid. The account token must be 16
     * to 128 characters.
     */
    public CommerceModels.PaymentPreparation prepareApplePayment(String orderId,
                                                                String appAccountToken,
                                                                String idempotencyKey) {
        requireAppleClient();
        return preparePayment(orderId, "apple_iap",
                bounded(appAccountToken, "appAccountToken", 16, 128), idempotencyKey);
    }

    /**
     * The signed transaction may be 16 to 983040 characters long and is checked before the key.
     * Arguments that fail bounded throw IllegalArgumentException naming the argument.
     */
    public CommerceModels.Verification verifyAppleTransaction(String signedTransaction,
                                                             String appAccountToken,
                                                             String idempotencyKey) {
        requireAppleClient();
        String signed = bounded(signedTransaction, "signedTransaction", 16, 983040);
        String key = idempotencyKey(idempotencyKey);
        String body = appleBody("signed_transaction", signed,
                bounded(appAccountToken, "appAccountToken", 16, 128), key);
        PlatformResponse response = executeWithIdempotency(
                "POST", basePath() + "/iap/apple/transactions:verify",
                "commerce.apple.verify", body, key, 200);
        return parseVerification(response.body());
    }

    /**
     * The transaction id may be 1 to 256 characters. The response must hold exactly count and
     * restored. count must equal the number of parsed entries, so count 2 with three restored
     * objects throws the invalid-response exception.
     */
    public CommerceModels.RestoreResult restoreAppleTransactions(String transactionId,
                                                               String appAccountToken,
                                                               String idempotencyKey) {
        requireAppleClient();
        String key = idempotencyKey(idempotencyKey);
        String body = appleBody("transaction_id",
                bounded(transactionId, "transactionId", 1, 256),
                bounded(appAccountToken, "appAccountToken", 16, 128), key);
        PlatformResponse response = executeWithIdempotency(
                "POST", basePath() + "/iap/apple:restore",
                "commerce.apple.restore", body, key, 200);
        String json = response.body();
        exact(json, "count", "restored");
        List<CommerceModels.Verification> restored = new ArrayList<>();
        for (String item : objects(json, "restored", 1000)) restored.add(parseVerification(item));
        // nonNegative also rejects a negative count before the size comparison.
        if (nonNegative(json, "count") != restored.size()) throw invalidResponse();
        return new CommerceModels.RestoreResult(restored);
    }

    /**
     * A plain GET without an idempotency key. parseSubscription requires exactly four top-level
     * keys.
     */
    public CommerceModels.Subscription subscription() {
        return parseSubscription(execute(
                "GET", basePath() + "/subscription", "commerce.subscription.read", "", 200).body());
    }

    /**
     * The reason must be 1 to 256 characters without CR or LF, and the key goes both in the body
     * and the header.
     */
    public CommerceModels.Subscription cancelSubscription(String reason, String idempotencyKey) {
        String key = idempotencyKey(idempotencyKey);
        String body = "{\"idempotency_key\":\"" + esc(key)
                + "\",\"reason\":\"" + esc(bounded(reason, "reason", 1, 256)) + "\"}";
        PlatformResponse response = executeWithIdempotency(
                "POST", basePath() + "/subscription:cancel",
                "commerce.subscription.cancel", body, key, 200);
        return parseSubscription(response.body());
    }

    /**
     * Unlike quoteMembershipPurchase, this neither consults the stored catalog nor sends channel
     * or region; only the target SKU and key are posted.
     */
    public CommerceModels.MembershipQuote quoteMembershipChange(
            String targetSkuId, String idempotencyKey) {
        String key = idempotencyKey(idempotencyKey);
        String body = "{\"target_sku_id\":\""
                + esc(bounded(targetSkuId, "targetSkuId", 1, 128))
                + "\",\"idempotency_key\":\"" + esc(key) + "\"}";
        return parseMembershipQuote(executeWithIdempotency(
                "POST", basePath() + "/membership:quote",
                "commerce.membership.quote", body, key, 200).body());
    }

    /**
     * Runs the same local catalog check as createOrder. Unlike createOrder, the channel is sent as
     * offerChannel returned it, so hardware_qr can be quoted when the catalog offers it. The body
     * fixes operation to purchase, while the parsed quote's operation must be one of the five
     * values parseMembershipQuote accepts.
     */
    public CommerceModels.MembershipQuote quoteMembershipPurchase(
            String targetSkuId, String channel, String countryRegion, String idempotencyKey) {
        String key = idempotencyKey(idempotencyKey);
        String selectedSkuId = bounded(targetSkuId, "targetSkuId", 1, 128);
        String selectedChannel = offerChannel(channel);
        String selectedRegion = requiredChinaRegion(countryRegion);
        requirePurchasableMembershipOffer(selectedSkuId, selectedChannel, selectedRegion);
        String body = "{\"target_sku_id\":\"" + esc(selectedSkuId)
                + "\",\"idempotency_key\":\"" + esc(key)
                + "\",\"operation\":\"purchase\",\"channel\":\"" + esc(selectedChannel)
                + "\",\"country_region\":\"" + esc(selectedRegion) + "\"}";
        return parseMembershipQuote(executeWithIdempotency(
                "POST", basePath() + "/membership-offers:quote",
                "commerce.membership.quote", body, key, 200).body());
    }

    /**
     * The quote id must be 8 to 128 characters. The payment channel is limited to apple_iap,
     * wechat and alipay, and apple_iap also needs a client id ending in -ios.
     */
    public CommerceModels.OrderResult createMembershipChangeOrder(
            String quoteId, String paymentChannel, String idempotencyKey) {
        String key = idempotencyKey(idempotencyKey);
        String body = "{\"quote_id\":\""
                + esc(bounded(quoteId, "quoteId", 8, 128))
                + "\",\"payment_channel\":\""
                + esc(membershipPaymentChannel(paymentChannel))
                + "\",\"idempotency_key\":\"" + esc(key) + "\"}";
        return parseOrderResult(executeWithIdempotency(
                "POST", basePath() + "/membership:change",
                "commerce.membership.change", body, key, 201).body());
    }

    /**
     * A plain GET; the snapshot may carry a null active tier and a null auto_renewal object.
     */
    public CommerceModels.MembershipSnapshot membership() {
        return parseMembershipSnapshot(execute(
                "GET", basePath() + "/membership", "commerce.membership.read", "", 200).body());
    }

    /**
     * The key is the only body field and is repeated in the Idempotency-Key header.
     */
    public CommerceModels.MembershipSnapshot cancelMembershipAutoRenewal(String idempotencyKey) {
        String key = idempotencyKey(idempotencyKey);
        String body = "{\"idempotency_key\":\"" + esc(key) + "\"}";
        return parseMembershipSnapshot(executeWithIdempotency(
                "POST", basePath() + "/membership/auto-renew:cancel",
                "commerce.membership.auto_renew.cancel", body, key, 200).body());
    }

    /**
     * The product check comes first, then the key (8 to 128), then the SKU, which may only be one
     * of the two month-pass SKUs. relation_id must be 8 to 128 characters.
     */
    public CommerceModels.MembershipQuote quotePelvaniaMembershipGift(
            String relationId, String targetSkuId, String idempotencyKey) {
        requirePelvaniaProduct();
        String key = idempotencyKey(idempotencyKey);
        String skuId = pelvaniaGiftMonthPassSku(targetSkuId);
        String body = "{\"relation_id\":\""
                + esc(bounded(relationId, "relationId", 8, 128))
                + "\",\"target_sku_id\":\"" + esc(skuId)
                + "\",\"idempotency_key\":\"" + esc(key) + "\"}";
        return parseMembershipQuote(executeWithIdempotency(
                "POST", basePath() + "/membership/gifts:quote",
                "commerce.membership.gift.quote", body, key, 200).body());
    }

    /**
     * Shares the checks of createMembershipChangeOrder but posts to the gifts endpoint and expects
     * 201.
     */
    public CommerceModels.OrderResult createPelvaniaMembershipGiftOrder(
            String quoteId, String paymentChannel, String idempotencyKey) {
        requirePelvaniaProduct();
        String key = idempotencyKey(idempotencyKey);
        String body = "{\"quote_id\":\""
                + esc(bounded(quoteId, "quoteId", 8, 128))
                + "\",\"payment_channel\":\""
                + esc(membershipPaymentChannel(paymentChannel))
                + "\",\"idempotency_key\":\"" + esc(key) + "\"}";
        return parseOrderResult(executeWithIdempotency(
                "POST", basePath() + "/membership/gifts",
                "commerce.membership.gift.purchase", body, key, 201).body());
    }

    /**
     * Throws IllegalStateException for a non-pelvania config, while the gift methods use
     * IllegalArgumentException for the same condition.
     */
    public CommerceModels.PelvaniaWalletSummary pelvaniaWallet() {
        requirePelvaniaProductForWallet();
        return parsePelvaniaWallet(execute("GET", basePath() + "/wallet",
                "commerce.wallet.read", "", 200).body());
    }

    /**
     * historyType must be consumption or recharge, and pageSize must be 1 to 100, otherwise
     * IllegalArgumentException. A null pageToken leaves the page_token parameter out; a present
     * token must be 1 to 512 characters.
     */
    public CommerceModels.WalletHistoryPage walletHistory(
            String historyType, int pageSize, String pageToken) {
        String selectedType = oneOf(historyType, "historyType", "consumption", "recharge");
        if (pageSize < 1 || pageSize > 100) {
            throw new IllegalArgumentException("pageSize is invalid");
        }
        StringBuilder path = new StringBuilder(basePath())
                .append("/wallet/history?history_type=")
                .append(PlatformUrlEncoding.formComponent(selectedType))
                .append("&page_size=").append(pageSize);
        if (pageToken != null) {
            path.append("&page_token=")
                    .append(PlatformUrlEncoding.formComponent(
                            bounded(pageToken, "pageToken", 1, 512)));
        }
        CommerceModels.WalletHistoryPage page = parseWalletHistory(
                execute("GET", path.toString(), "commerce.wallet.history.read", "", 200).body());
        // The response must echo both requested values. For example, asking for page size 20 and
        // getting page_size 50 throws, as does asking for recharge and getting consumption.
        if (!selectedType.equals(page.historyType()) || page.pageSize() != pageSize) {
            throw invalidResponse();
        }
        return page;
    }

    /**
     * Shared by the three prepare*Payment methods. The key is checked before the order id, so an
     * invalid key is reported first.
     */
    private CommerceModels.PaymentPreparation preparePayment(String orderId, String channel,
                                                             String accountToken,
                                                             String idempotencyKey) {
        String key = idempotencyKey(idempotencyKey);
        // channel is appended without esc, because the only callers pass the fixed literals
        // wechat, alipay or apple_iap.
        StringBuilder body = new StringBuilder("{\"order_id\":\"")
                .append(esc(bounded(orderId, "orderId", 1, 128)))
                .append("\",\"channel\":\"").append(channel).append("\"");
        // The app_account_token key is omitted entirely when accountToken is null, which is the
        // case for WeChat and Alipay.
        if (accountToken != null) body.append(",\"app_account_token\":\"").append(esc(accountToken)).append("\"");
        body.append(",\"idempotency_key\":\"").append(esc(key)).append("\"}");
        PlatformResponse response = executeWithIdempotency(
                "POST", basePath() + "/payments:prepare", "commerce.payment.prepare",
                body.toString(), key, 200);
        // The requested channel is passed on so the parser can require the payment and the payload
        // to match it.
        return parsePaymentPreparation(response.body(), channel);
    }

    /**
     * payment and idempotent are required, and at most the three payload keys may appear besides
     * them. The payment's channel must equal the requested channel.
     */
    private CommerceModels.PaymentPreparation parsePaymentPreparation(String json, String channel) {
        allowed(json, new String[]{"payment", "idempotent"},
                new String[]{"storekit_request", "wechat_pay_request", "alipay_order_string"});
        CommerceModels.Payment payment = parsePayment(PlatformJson.requiredObject(json, "payment"));
        if (!channel.equals(payment.channel())) throw invalidResponse();
        String storeKitJson = PlatformJson.objectField(json, "storekit_request");
        String weChatJson = PlatformJson.objectField(json, "wechat_pay_request");
        String alipayOrderString = PlatformJson.stringField(json, "alipay_order_string");
        // Exactly one payload may be present. For example, a response holding both
        // storekit_request and wechat_pay_request counts 2 and throws, and one holding none counts
        // 0 and throws.
        int exactRequestCount = (storeKitJson == null ? 0 : 1)
                + (weChatJson == null ? 0 : 1)
                + (alipayOrderString == null ? 0 : 1);
        if (exactRequestCount != 1) throw invalidResponse();
        CommerceModels.StoreKitRequest storeKit = null;
        CommerceModels.WeChatPayRequest wechat = null;
        // The payload must also belong to the requested channel. An apple_iap request answered
        // with only wechat_pay_request passes the count check but throws here because storeKitJson
        // is null.
        if ("apple_iap".equals(channel)) {
            if (storeKitJson == null) throw invalidResponse();
            exact(storeKitJson, "bundle_id", "product_id");
            storeKit = new CommerceModels.StoreKitRequest(required(storeKitJson, "bundle_id", 256), required(storeKitJson, "product_id", 256));
        } else if ("wechat".equals(channel)) {
            if (weChatJson == null) throw invalidResponse();
            exact(weChatJson, "app_id", "partner_id", "prepay_id", "package_value", "nonce_str", "timestamp", "signature");
            String packageValue = required(weChatJson, "package_value", 32);
            // Only the literal "Sign=WXPay" is accepted for package_value.
            if (!"Sign=WXPay".equals(packageValue)) throw invalidResponse();
            String timestamp = required(weChatJson, "timestamp", 10);
            // The timestamp must be exactly ten ASCII digits, for example "1234567890"; nine or
            // eleven digits, or a sign, throw.
            if (!timestamp.matches("\\d{10}")) throw invalidResponse();
            wechat = new CommerceModels.WeChatPayRequest(required(weChatJson, "app_id", 64),
                    required(weChatJson, "partner_id", 64), required(weChatJson, "prepay_id", 128),
                    packageValue, required(weChatJson, "nonce_str", 64),
                    timestamp, required(weChatJson, "signature", 512));
        } else if ("alipay".equals(channel)) {
            // The alipay branch only checks the length, 64 to 4096 characters. A string outside
            // that range throws IllegalArgumentException from bounded, not the 502
            // invalid-response exception.
            bounded(alipayOrderString, "alipayOrderString", 64, 4096);
        } else {
            throw invalidResponse();
        }
        // idempotent is required here, unlike parseOrderResult, and the payload field that does
        // not apply to the channel stays null.
        return new CommerceModels.PaymentPreparation(
                payment, PlatformJson.requiredBoolean(json, "idempotent"), storeKit, wechat,
                alipayOrderString);
    }

    /**
     * Uses compatible, so extra keys that do not look sensitive and are not arrays are tolerated.
     * The listed keys must all be present; prices and channel_mappings each allow at most 100
     * entries.
     */
    private CommerceModels.Product parseProduct(String json) {
        compatible(json, "sku_id", "sku_name", "sku_type", "billing_period",
                "duration", "entitlement_type", "membership_tier", "purchase_mode",
                "membership_period_days", "credit_allowance", "catalog_revision",
                "prices", "channel_mappings");
        List<CommerceModels.Price> prices = new ArrayList<>();
        for (String item : objects(json, "prices", 100)) {
            compatible(item, "price_id", "channel", "country_region", "currency",
                    "price_amount", "price_kind", "price_version", "price_stage",
                    "platform", "purchase_available", "unavailable_reason",
                    "discount_lineage");
            // Read before building the Price, so requireAvailabilityConsistency can reject a
            // contradictory pair before anything else in the entry is parsed.
            boolean purchaseAvailable = PlatformJson.requiredBoolean(
                    item, "purchase_available");
            String unavailableReason = nullableString(
                    item, "unavailable_reason", 64);
            requireAvailabilityConsistency(purchaseAvailable, unavailableReason);
            // The price channel goes through offerChannel and the platform through offerPlatform,
            // both limited to fixed sets. currency must be exactly CNY, and the amount must match
            // the amount pattern.
            prices.add(new CommerceModels.Price(required(item, "price_id", 128),
                    offerChannel(required(item, "channel", 32)),
                    required(item, "country_region", 16),
                    exactValue(item, "currency", "CNY"),
                    amount(item, "price_amount"), commercePriceKind(item, "price_kind"),
                    required(item, "price_version", 128), required(item, "price_stage", 64),
                    offerPlatform(item, "platform"), purchaseAvailable,
                    unavailableReason,
                    parseDiscountLineage(item, "discount_lineage")));
        }
        List<CommerceModels.ChannelMapping> mappings = new ArrayList<>();
        for (String item : objects(json, "channel_mappings", 100)) {
            compatible(item, "channel", "platform", "channel_product_id",
                    "purchase_available", "unavailable_reason");
            boolean purchaseAvailable = PlatformJson.requiredBoolean(
                    item, "purchase_available");
            String unavailableReason = nullableString(
                    item, "unavailable_reason", 64);
            requireAvailabilityConsistency(purchaseAvailable, unavailableReason);
            mappings.add(new CommerceModels.ChannelMapping(
                    offerChannel(required(item, "channel", 32)),
                    offerPlatform(item, "platform"),
                    required(item, "channel_product_id", 256), purchaseAvailable,
                    unavailableReason));
        }
        // sku_type, entitlement_type, membership_tier and purchase_mode are each limited to two
        // values here. validateMembershipProduct then requires that they agree with one another
        // and with the SKU.
        CommerceModels.Product product = new CommerceModels.Product(
                required(json, "sku_id", 128), required(json, "sku_name", 256),
                responseOneOf(required(json, "sku_type", 64), "sku type",
                        "subscription", "time_limited_pass"),
                required(json, "billing_period", 64),
                nullableString(json, "duration", 32),
                responseOneOf(required(json, "entitlement_type", 128), "entitlement type",
                        "PELVANIA_STANDARD", "PELVANIA_PRO"),
                responseOneOf(required(json, "membership_tier", 64), "membership tier",
                        "pelvania_standard", "pelvania_pro"),
                responseOneOf(required(json, "purchase_mode", 32), "purchase mode",
                        "continuous_monthly", "single_month"),
                membershipPeriodDays(json), creditAllowance(json),
                required(json, "catalog_revision", 128), prices, mappings);
        validateMembershipProduct(product);
        return product;
    }

    /**
     * idempotent is optional and is read only when the key is present, so an absent key yields
     * false.
     */
    private CommerceModels.OrderResult parseOrderResult(String json) {
        allowed(json, new String[]{"order"}, new String[]{"idempotent"});
        // The objectKeys test comes first, so requiredBoolean is not called when the key is
        // absent.
        boolean idempotent = PlatformJson.objectKeys(json).contains("idempotent") && PlatformJson.requiredBoolean(json, "idempotent");
        return new CommerceModels.OrderResult(
                parseOrder(PlatformJson.requiredObject(json, "order")), idempotent);
    }

    /**
     * The created Alipay order response must hold exactly order, payment and idempotent, and
     * payment must be JSON null at creation time.
     */
    private CommerceModels.OrderResult parseAlipayOrderResult(String json) {
        exact(json, "order", "payment", "idempotent");
        if (!PlatformJson.isNullField(json, "payment")) throw invalidResponse();
        return new CommerceModels.OrderResult(
                parseAlipayOrder(PlatformJson.requiredObject(json, "order")),
                PlatformJson.requiredBoolean(json, "idempotent"));
    }

    /**
     * Requires exactly four keys. Order and payment are cross-checked by
     * validateAlipayOrderPayment, and the order string goes through alipayOrderString, which
     * allows up to 8192 characters, unlike the 4096 limit in parsePaymentPreparation.
     */
    private CommerceModels.PaymentPreparation parseAlipayPrepareResponse(String json) {
        exact(json, "order", "payment", "idempotent", "alipay_order_string");
        CommerceModels.Order order = parseAlipayOrder(PlatformJson.requiredObject(json, "order"));
        CommerceModels.Payment payment = parseAlipayPayment(PlatformJson.requiredObject(json, "payment"));
        validateAlipayOrderPayment(order, payment);
        return new CommerceModels.PaymentPreparation(
                order, payment, PlatformJson.requiredBoolean(json, "idempotent"),
                null, null, alipayOrderString(json, "alipay_order_string"));
    }

    /**
     * Requires exactly order and payment. The payment is parsed and cross-checked only when it is
     * not JSON null.
     */
    private CommerceModels.AlipayOrderStatus parseAlipayOrderStatus(String json) {
        exact(json, "order", "payment");
        CommerceModels.Order order = parseAlipayOrder(PlatformJson.requiredObject(json, "order"));
        CommerceModels.Payment payment = null;
        if (!PlatformJson.isNullField(json, "payment")) {
            payment = parseAlipayPayment(PlatformJson.requiredObject(json, "payment"));
            validateAlipayOrderPayment(order, payment);
        }
        return new CommerceModels.AlipayOrderStatus(order, payment);
    }

    /**
     * Requires exactly this key set, so one extra or missing key throws. The SKU, tier, day count
     * and allowance are then checked against one another.
     */
    private CommerceModels.Order parseAlipayOrder(String json) {
        exact(json, "order_id", "product_id", "quote_id", "sku_id",
                "membership_tier", "purchase_mode", "period_days",
                "period_allowance_milli_points", "amount", "currency",
                "catalog_revision", "benefit_policy_revision", "channel",
                "status", "created_at", "paid_at", "expires_at");
        String skuId = responseOneOf(required(json, "sku_id", 128), "Alipay SKU",
                "PELVANIA_STANDARD_MONTH_PASS", "PELVANIA_PRO_MONTH_PASS");
        String tier = responseOneOf(required(json, "membership_tier", 64),
                "membership tier", "pelvania_standard", "pelvania_pro");
        long allowance = nonNegative(json, "period_allowance_milli_points");
        long days = nonNegative(json, "period_days");
        // tier is already one of the two known values, so the else branch means pelvania_pro.
        // Standard must be PELVANIA_STANDARD_MONTH_PASS with 1,000,000 allowance; Pro must be
        // PELVANIA_PRO_MONTH_PASS with 2,000,000. Both need 30 days.
        long expectedAllowance = "pelvania_standard".equals(tier) ? 1_000_000L : 2_000_000L;
        String expectedSku = "pelvania_standard".equals(tier)
                ? "PELVANIA_STANDARD_MONTH_PASS" : "PELVANIA_PRO_MONTH_PASS";
        // Rejects a mismatch between tier and SKU; for example tier pelvania_pro with
        // PELVANIA_STANDARD_MONTH_PASS fails even though both values are individually known.
        if (!expectedSku.equals(skuId) || days != 30L
                || allowance != expectedAllowance) {
            throw invalidResponse();
        }
        // order_id and quote_id are also checked against the identifier pattern, which throws
        // IllegalArgumentException rather than the 502 exception. The price kind is passed as
        // null, the amount needs exactly two decimals, and paid_at and expires_at may be JSON null
        // but must otherwise parse as instants.
        return new CommerceModels.Order(
                alipayIdentifier(required(json, "order_id", 128), "orderId", 8, 128),
                productId(json), skuId, alipayAmount(json, "amount"),
                exactValue(json, "currency", "CNY"), null,
                responseOneOf(required(json, "status", 32), "Alipay order status",
                        "created", "payment_pending", "paid", "failed",
                        "closed", "refunded"),
                alipayIdentifier(required(json, "quote_id", 128), "quoteId", 8, 128),
                tier, exactValue(json, "purchase_mode", "single_month"),
                (int) days, allowance,
                alipayRevision(json, "catalog_revision"),
                alipayRevision(json, "benefit_policy_revision"),
                exactValue(json, "channel", "alipay"),
                isoString(json, "created_at"),
                nullableIsoString(json, "paid_at"),
                nullableIsoString(json, "expires_at"));
    }

    /**
     * Requires exactly eight keys. The payment's channel must be alipay, its currency CNY, and its
     * status one of four values. paid_at may be null, but created_at must be a parsable instant.
     */
    private CommerceModels.Payment parseAlipayPayment(String json) {
        exact(json, "payment_id", "order_id", "channel", "amount", "currency",
                "status", "paid_at", "created_at");
        return new CommerceModels.Payment(
                alipayIdentifier(required(json, "payment_id", 128), "paymentId", 8, 128),
                alipayIdentifier(required(json, "order_id", 128), "orderId", 8, 128),
                exactValue(json, "channel", "alipay"),
                alipayAmount(json, "amount"), exactValue(json, "currency", "CNY"),
                responseOneOf(required(json, "status", 32), "Alipay payment status",
                        "pending", "succeeded", "failed", "canceled"),
                nullableIsoString(json, "paid_at"), isoString(json, "created_at"));
    }

    /**
     * Amounts are compared as strings, which works because alipayAmount forces exactly two
     * decimals on both, so "30.00" on one side and "30.0" on the other cannot both have passed.
     */
    private static void validateAlipayOrderPayment(CommerceModels.Order order,
                                                   CommerceModels.Payment payment) {
        if (!order.orderId().equals(payment.orderId())
                || !"alipay".equals(order.channel())
                || !order.amount().equals(payment.amount())
                || !order.currency().equals(payment.currency())) {
            throw invalidResponse();
        }
    }

    /**
     * The keys price_id and purchase_mode must be present, but only the listed fields are read
     * into the Order. The optional membership_tier, paid_at and expired_at are accepted and
     * ignored. currency is limited to 1 to 3 characters, not fixed to CNY.
     */
    private CommerceModels.Order parseOrder(String json) {
        allowed(json, new String[]{"order_id", "product_id", "sku_id", "amount",
                        "currency", "price_id", "price_kind", "purchase_mode", "status", "created_at"},
                new String[]{"membership_tier", "paid_at", "expired_at"});
        return new CommerceModels.Order(
                required(json, "order_id", 128), productId(json),
                required(json, "sku_id", 128), amount(json, "amount"),
                required(json, "currency", 3), required(json, "price_kind", 64),
                required(json, "status", 32));
    }

    /**
     * order and payment are each parsed only when objectField finds an object; otherwise the
     * record gets null.
     */
    private CommerceModels.Verification parseVerification(String json) {
        allowed(json, new String[]{"status", "idempotent"}, new String[]{"order", "payment"});
        String order = PlatformJson.objectField(json, "order");
        String payment = PlatformJson.objectField(json, "payment");
        return new CommerceModels.Verification(required(json, "status", 64),
                PlatformJson.requiredBoolean(json, "idempotent"),
                order == null ? null : parseOrder(order),
                payment == null ? null : parsePayment(payment));
    }

    /**
     * paid_at is allowed but not read. The channel must be apple_iap, wechat or alipay, while
     * status and currency are only length-checked.
     */
    private CommerceModels.Payment parsePayment(String json) {
        allowed(json, new String[]{"payment_id", "order_id", "channel", "amount",
                        "currency", "status", "created_at"}, new String[]{"paid_at"});
        return new CommerceModels.Payment(
                required(json, "payment_id", 128), required(json, "order_id", 128),
                payChannel(json, "channel"), amount(json, "amount"),
                required(json, "currency", 3), required(json, "status", 32));
    }

    /**
     * Requires exactly four keys, and current and next may each be null. A present current needs a
     * known membership SKU. A present next needs a continuous SKU, so a month-pass SKU in next
     * throws.
     */
    private CommerceModels.Subscription parseSubscription(String json) {
        exact(json, "product_id", "status", "current", "next");
        String current = nullableObject(json, "current");
        String nextJson = nullableObject(json, "next");
        CommerceModels.SubscriptionPeriod period = null;
        if (current != null) {
            exact(current, "sku_id", "membership_tier", "period_start",
                    "period_end", "auto_renew_status");
            // The tier and period strings are only length-checked; they are not compared to the
            // SKU.
            period = new CommerceModels.SubscriptionPeriod(
                    membershipSku(current, "sku_id"),
                    membershipTier(current, "membership_tier"),
                    required(current, "period_start", 64),
                    required(current, "period_end", 64),
                    PlatformJson.requiredBoolean(current, "auto_renew_status"));
        }
        CommerceModels.SubscriptionNext next = null;
        if (nextJson != null) {
            exact(nextJson, "sku_id", "renewal_at");
            next = new CommerceModels.SubscriptionNext(
                    continuousSku(nextJson, "sku_id"),
                    required(nextJson, "renewal_at", 64));
        }
        return new CommerceModels.Subscription(
                productId(json), responseOneOf(required(json, "status", 32), "subscription status",
                        "none", "active", "cancel_pending", "canceled", "expired", "revoked"),
                period, next);
    }

    /**
     * The top level, charge_now and effect are each checked with compatible, so their listed keys
     * are required and harmless extras are tolerated. renewal may be null.
     */
    private CommerceModels.MembershipQuote parseMembershipQuote(String json) {
        compatible(json, "product_id", "quote_id", "quote_expires_at", "target_sku_id",
                "price_version", "target_price_kind", "target_discount_lineage",
                "first_purchase_eligible", "first_purchase_price_kind", "operation",
                "purchase_available", "unavailable_reason", "purchase_mode",
                "membership_period_days", "credit_allowance", "catalog_revision",
                "charge_now", "renewal", "effect");
        String chargeJson = PlatformJson.requiredObject(json, "charge_now");
        compatible(chargeJson, "amount", "currency", "reason", "price_kind",
                "discount_lineage");
        String effectJson = PlatformJson.requiredObject(json, "effect");
        compatible(effectJson, "membership_tier", "inventory_delta_days",
                "effective_at", "projected_membership_expires_at");
        String renewalJson = nullableObject(json, "renewal");
        CommerceModels.MembershipRenewal renewal = null;
        if (renewalJson != null) {
            compatible(renewalJson, "sku_id", "amount", "currency", "next_charge_at",
                    "status", "price_kind");
            // The renewal currency must be CNY. next_charge_at may be null, and status is limited
            // to three values. The renewal SKU is only length-checked here and is required to be
            // continuous later in validateMembershipQuote.
            renewal = new CommerceModels.MembershipRenewal(required(renewalJson, "sku_id", 128),
                    amount(renewalJson, "amount"), exactValue(renewalJson, "currency", "CNY"),
                    nullableString(renewalJson, "next_charge_at", 64),
                    responseOneOf(required(renewalJson, "status", 32), "renewal status",
                            "pending_activation", "active", "payment_retry"),
                    commercePriceKind(renewalJson, "price_kind"));
        }
        // The quote itself carries the same availability pair as catalog entries and obeys the
        // same rule.
        boolean purchaseAvailable = PlatformJson.requiredBoolean(json, "purchase_available");
        String unavailableReason = nullableString(json, "unavailable_reason", 64);
        requireAvailabilityConsistency(purchaseAvailable, unavailableReason);
        CommerceModels.MembershipQuote quote = new CommerceModels.MembershipQuote(
                productId(json), required(json, "quote_id", 128),
                required(json, "quote_expires_at", 64), required(json, "target_sku_id", 128),
                required(json, "price_version", 128), commercePriceKind(json, "target_price_kind"),
                parseDiscountLineage(json, "target_discount_lineage"),
                PlatformJson.requiredBoolean(json, "first_purchase_eligible"),
                commercePriceKind(json, "first_purchase_price_kind"),
                responseOneOf(required(json, "operation", 64), "membership operation",
                        "purchase_month_pass", "start_auto_renewal",
                        "upgrade_auto_renewal", "downgrade_auto_renewal",
                        "gift_purchase"), purchaseAvailable, unavailableReason,
                responseOneOf(required(json, "purchase_mode", 32), "purchase mode",
                        "continuous_monthly", "single_month"),
                membershipPeriodDays(json), creditAllowance(json),
                required(json, "catalog_revision", 128),
                new CommerceModels.MembershipCharge(amount(chargeJson, "amount"),
                        exactValue(chargeJson, "currency", "CNY"),
                        responseOneOf(required(chargeJson, "reason", 64), "charge reason",
                                "full_price", "prorated_upgrade", "scheduled_after_inventory",
                                "no_charge"), commercePriceKind(chargeJson, "price_kind"),
                parseDiscountLineage(chargeJson, "discount_lineage")),
                renewal, new CommerceModels.MembershipEffect(
                membershipTier(effectJson, "membership_tier"),
                nonNegative(effectJson, "inventory_delta_days"),
                required(effectJson, "effective_at", 64),
                nullableString(effectJson, "projected_membership_expires_at", 64)));
        // Runs after the whole record is built, so malformed fields throw before the cross-field
        // checks run.
        validateMembershipQuote(quote);
        return quote;
    }

    /**
     * Requires exactly four top-level keys; active_tier and overall_membership_expires_at may be
     * null. auto_renewal, when present, needs exactly five keys, a CNY currency and one of five
     * statuses.
     */
    private CommerceModels.MembershipSnapshot parseMembershipSnapshot(String json) {
        exact(json, "product_id", "active_tier", "overall_membership_expires_at",
                "auto_renewal");
        String renewalJson = nullableObject(json, "auto_renewal");
        CommerceModels.MembershipAutoRenewal renewal = null;
        if (renewalJson != null) {
            exact(renewalJson, "status", "sku_id", "next_charge_at",
                    "amount", "currency");
            renewal = new CommerceModels.MembershipAutoRenewal(
                    responseOneOf(required(renewalJson, "status", 32),
                            "auto renewal status", "pending_activation", "active",
                            "cancel_pending", "cancelled", "payment_retry"),
                    required(renewalJson, "sku_id", 128),
                    nullableString(renewalJson, "next_charge_at", 64),
                    amount(renewalJson, "amount"),
                    exactValue(renewalJson, "currency", "CNY"));
        }
        return new CommerceModels.MembershipSnapshot(
                productId(json), nullableMembershipTier(json, "active_tier"),
                nullableString(json, "overall_membership_expires_at", 64),
                renewal);
    }

    /**
     * product_id and credit_pool_code must equal fixed literals rather than the config value. The
     * daily allowance counts must be non-negative, resets_at may be null, and the threshold must
     * be 1 to 100.
     */
    private CommerceModels.PelvaniaWalletSummary parsePelvaniaWallet(String json) {
        exact(json, "product_id", "credit_pool_code", "daily_allowance",
                "low_balance_threshold_percent", "low_balance", "updated_at");
        String dailyJson = PlatformJson.requiredObject(json, "daily_allowance");
        exact(dailyJson, "allocated_credits", "available_credits",
                "reserved_credits", "resets_at");
        CommerceModels.PelvaniaDailyAllowance daily =
                new CommerceModels.PelvaniaDailyAllowance(
                        nonNegative(dailyJson, "allocated_credits"),
                        nonNegative(dailyJson, "available_credits"),
                        nonNegative(dailyJson, "reserved_credits"),
                        nullableIsoString(dailyJson, "resets_at"));
        return new CommerceModels.PelvaniaWalletSummary(
                exactValue(json, "product_id", "pelvania"),
                exactValue(json, "credit_pool_code", "pelvania_credits"), daily,
                thresholdPercent(json, "low_balance_threshold_percent"),
                PlatformJson.requiredBoolean(json, "low_balance"),
                isoString(json, "updated_at"));
    }

    /**
     * Requires exactly five keys. The retention period is tied to the type: 180 for consumption
     * and 365 for recharge, so recharge with 180 throws.
     */
    private CommerceModels.WalletHistoryPage parseWalletHistory(String json) {
        exact(json, "history_type", "retention_days", "page_size", "items", "next_page_token");
        String historyType = responseOneOf(required(json, "history_type", 32),
                "history type", "consumption", "recharge");
        long retentionDays = nonNegative(json, "retention_days");
        if (retentionDays != ("consumption".equals(historyType) ? 180L : 365L)) {
            throw invalidResponse();
        }
        long pageSize = nonNegative(json, "page_size");
        // The page size is range-checked here, and walletHistory later compares it to the request.
        if (pageSize < 1L || pageSize > 100L) throw invalidResponse();
        List<CommerceModels.WalletHistoryItem> items = new ArrayList<>();
        // Each item is parsed with the page's type, so a page mixing consumption and recharge
        // items throws.
        for (String item : objects(json, "items", 100)) {
            items.add(parseWalletHistoryItem(item, historyType));
        }
        return new CommerceModels.WalletHistoryPage(
                historyType, retentionDays, pageSize, items,
                nullableString(json, "next_page_token", 512));
    }

    /**
     * Requires exactly nine keys. The item type must equal the page type, all four breakdown
     * counts must be non-negative, and trace must hold exactly request_id and trace_id, each
     * possibly null.
     */
    private CommerceModels.WalletHistoryItem parseWalletHistoryItem(
            String json, String expectedHistoryType) {
        exact(json, "ledger_id", "history_type", "occurred_at",
                "delta_credits", "reason_code", "capability", "app_id",
                "source_breakdown", "trace");
        String historyType = responseOneOf(required(json, "history_type", 32),
                "history type", "consumption", "recharge");
        if (!expectedHistoryType.equals(historyType)) throw invalidResponse();
        String breakdownJson = PlatformJson.requiredObject(json, "source_breakdown");
        exact(breakdownJson, "gift_llm", "gift_meeting", "subscription_shared",
                "topup_shared");
        CommerceModels.WalletSourceBreakdown breakdown =
                new CommerceModels.WalletSourceBreakdown(
                        nonNegative(breakdownJson, "gift_llm"),
                        nonNegative(breakdownJson, "gift_meeting"),
                        nonNegative(breakdownJson, "subscription_shared"),
                        nonNegative(breakdownJson, "topup_shared"));
        String traceJson = PlatformJson.requiredObject(json, "trace");
        exact(traceJson, "request_id", "trace_id");
        return new CommerceModels.WalletHistoryItem(
                required(json, "ledger_id", 128), historyType,
                required(json, "occurred_at", 64),
                PlatformJson.requiredLong(json, "delta_credits"),
                required(json, "reason_code", 128),
                nullableString(json, "capability", 128),
                nullableString(json, "app_id", 128), breakdown,
                nullableString(traceJson, "request_id", 128),
                nullableString(traceJson, "trace_id", 128));
    }

    /**
     * Requests without a key; the headers map comes fresh from headers, so nothing is shared
     * between calls.
     */
    private PlatformResponse execute(String method, String path, String operation, String body, int expectedStatus) {
        Map<String, String> headers = headers(operation);
        return execute(method, path, headers, body, expectedStatus);
    }

    private PlatformResponse executeWithIdempotency(String method, String path, String operation,
                                                    String body, String key, int expectedStatus) {
        Map<String, String> headers = headers(operation);
        // Added after the authenticated headers are built, so the header value is the same bounded
        // key that the body carries.
        headers.put("Idempotency-Key", key);
        return execute(method, path, headers, body, expectedStatus);
    }

    /**
     * Any status other than the expected one throws, so a 200 where 201 is expected is treated as
     * a failure. The body is parsed only by callers after this check.
     */
    private PlatformResponse execute(String method, String path, Map<String, String> headers,
                                     String body, int expectedStatus) {
        PlatformResponse response = http.execute(new PlatformRequest(
                method, config.resolveBffPath(path), headers, body));
        if (response.statusCode() != expectedStatus) throw safeError(response);
        return response;
    }

    /**
     * Builds authenticated JSON headers from the config, a fresh access token, the attestation
     * provider and the operation name, which each call passes as a fixed literal.
     */
    private Map<String, String> headers(String operation) {
        return PlatformRequestHeaders.authenticatedJson(
                config, tokens.accessToken(), attestation, operation);
    }

    /**
     * Throws IllegalStateException when the client id does not end in -ios.
     * membershipPaymentChannel tests the same suffix but throws IllegalArgumentException.
     */
    private void requireAppleClient() {
        if (!config.clientId().endsWith("-ios")) {
            throw new IllegalStateException("Apple IAP operations require a Pelvania iOS client binding");
        }
    }

    /**
     * The product id is path-segment encoded; every endpoint in this class is relative to this
     * prefix.
     */
    private String basePath() {
        return "/mobile/v1/products/"
                + PlatformUrlEncoding.pathSegment(config.productId()) + "/commerce";
    }

    /**
     * Every response product_id read through this must equal the configured product id, or the
     * call throws.
     */
    private String productId(String json) {
        String value = required(json, "product_id", 128);
        if (!config.productId().equals(value)) throw invalidResponse();
        return value;
    }

    /**
     * The field name is inserted unescaped, and callers pass only the literals signed_transaction
     * and transaction_id; the three values are escaped.
     */
    private static String appleBody(String field, String value, String accountToken, String key) {
        return "{\"" + field + "\":\"" + esc(value)
                + "\",\"app_account_token\":\"" + esc(accountToken)
                + "\",\"idempotency_key\":\"" + esc(key) + "\"}";
    }

    /**
     * Turns an unexpected status into an exception. The body must hold an error object with
     * exactly code and message, plus optional request_id and trace_id. Any RuntimeException during
     * that parsing falls back to a generic error; for example, a 503 with a non-JSON body gives
     * code COMMERCE_HTTP_503 and message "Commerce request failed".
     */
    private static PlatformSdkException safeError(PlatformResponse response) {
        try {
            allowed(response.body(), new String[]{"error"}, new String[]{"request_id", "trace_id"});
            String error = PlatformJson.requiredObject(response.body(), "error");
            exact(error, "code", "message");
            return new PlatformSdkException(
                    response.statusCode(), required(error, "code", 128), required(error, "message", 512),
                    nullableString(response.body(), "request_id", 128, ""),
                    nullableString(response.body(), "trace_id", 128, ""));
        } catch (RuntimeException ignored) {
            return new PlatformSdkException(response.statusCode(), "COMMERCE_HTTP_" + response.statusCode(),
                    "Commerce request failed", "", "");
        }
    }

    private static String payChannel(String json, String field) {
        return responseOneOf(required(json, field, 32), "payment channel",
                "apple_iap", "wechat", "alipay");
    }

    /**
     * Only standard and first_purchase are accepted wherever a price kind is parsed.
     */
    private static String commercePriceKind(String json, String field) {
        return responseOneOf(required(json, field, 32), "commerce price kind",
                "standard", "first_purchase");
    }

    /**
     * A JSON null gives null, which means no discount. A value that is not an object throws. An
     * object must hold kind first_purchase and eligibility
     * no_successful_pelvania_membership_purchase, while extra non-sensitive keys are tolerated.
     */
    private static CommerceModels.DiscountLineage parseDiscountLineage(
            String json, String field) {
        if (PlatformJson.isNullField(json, field)) return null;
        String nested = PlatformJson.objectField(json, field);
        if (nested == null) throw invalidResponse();
        compatible(nested, "kind", "eligibility");
        if (!"first_purchase".equals(required(nested, "kind", 32))
                || !"no_successful_pelvania_membership_purchase".equals(
                required(nested, "eligibility", 128))) {
            throw invalidResponse();
        }
        return new CommerceModels.DiscountLineage(
                "first_purchase", "no_successful_pelvania_membership_purchase");
    }

    /**
     * Caller-side check, so a bad value throws IllegalArgumentException; hardware_qr is not in
     * this set.
     */
    private String orderChannel(String channel) {
        return oneOf(channel, "channel", "apple_iap", "wechat", "alipay");
    }

    /**
     * Uses responseOneOf, so it throws the 502 invalid-response exception even when given caller
     * input.
     */
    private static String offerChannel(String channel) {
        return responseOneOf(channel, "offer channel",
                "apple_iap", "wechat", "alipay", "hardware_qr");
    }

    /**
     * Exact, case-sensitive match: "cn" or " CN" throw IllegalArgumentException.
     */
    private static String requiredChinaRegion(String region) {
        if (!"CN".equals(region)) {
            throw new IllegalArgumentException("countryRegion must be CN");
        }
        return region;
    }

    /**
     * Reads the volatile field once into a local, so the whole check sees one catalog even if
     * catalog runs concurrently and clears the field. The first product with the SKU and the first
     * price for the channel and region are used.
     */
    private void requirePurchasableMembershipOffer(
            String targetSkuId, String channel, String countryRegion) {
        CommerceModels.Catalog catalog = latestCatalog;
        if (catalog == null) {
            throw new IllegalStateException(
                    "A current catalog is required before purchase dispatch");
        }
        CommerceModels.Product selectedProduct = null;
        for (CommerceModels.Product candidate : catalog.products()) {
            if (targetSkuId.equals(candidate.skuId())) {
                selectedProduct = candidate;
                break;
            }
        }
        // Only single_month products are purchasable here, so a continuous SKU throws even when it
        // has available prices.
        if (selectedProduct == null
                || !"single_month".equals(selectedProduct.purchaseMode())) {
            throw new IllegalArgumentException(
                    "The selected membership offer is not purchasable");
        }
        CommerceModels.Price selectedPrice = null;
        for (CommerceModels.Price candidate : selectedProduct.prices()) {
            if (channel.equals(candidate.channel())
                    && countryRegion.equals(candidate.countryRegion())) {
                selectedPrice = candidate;
                break;
            }
        }
        // A missing CN price for the channel and an unavailable one both give the same
        // IllegalStateException.
        if (selectedPrice == null || !selectedPrice.purchaseAvailable()) {
            throw new IllegalStateException("The selected membership offer is unavailable");
        }
        boolean channelAvailable = false;
        // Any available mapping for the channel is enough; the mapping's platform was already
        // checked by validateMembershipProduct.
        for (CommerceModels.ChannelMapping mapping : selectedProduct.channelMappings()) {
            if (channel.equals(mapping.channel()) && mapping.purchaseAvailable()) {
                channelAvailable = true;
                break;
            }
        }
        if (!channelAvailable) {
            throw new IllegalStateException("The selected membership channel is unavailable");
        }
    }

    private static String offerPlatform(String json, String field) {
        return responseOneOf(required(json, field, 32), "offer platform",
                "android", "ios", "embedded_android");
    }

    /**
     * The only accepted period is 30 days, and the cast to int cannot overflow after that check.
     */
    private static int membershipPeriodDays(String json) {
        long days = nonNegative(json, "membership_period_days");
        if (days != 30L) throw invalidResponse();
        return (int) days;
    }

    private static long creditAllowance(String json) {
        long allowance = nonNegative(json, "credit_allowance");
        // Only 1000 or 2000 are accepted; validateMembershipProduct and validateMembershipQuote
        // then tie the value to the SKU tier.
        if (allowance != 1000L && allowance != 2000L) throw invalidResponse();
        return allowance;
    }

    private static void requireAvailabilityConsistency(
            boolean purchaseAvailable, String unavailableReason) {
        // An available entry must have a null reason and an unavailable one a non-null reason. For
        // example, purchase_available true with reason "sold_out" throws, as does false with a
        // null reason.
        if (purchaseAvailable != (unavailableReason == null)) {
            throw invalidResponse();
        }
    }

    /**
     * Expectations are derived from the SKU name. For PELVANIA_PRO_MONTH_PASS that means
     * continuous=false and standard=false, which requires: sku_type time_limited_pass, duration
     * "P30D", PELVANIA_PRO, pelvania_pro, single_month, and 2000 credits. A _MONTHLY_CONTINUOUS SKU
     * instead needs subscription, a null duration and continuous_monthly. A product with no prices
     * or no mappings is rejected.
     */
    private static void validateMembershipProduct(CommerceModels.Product product) {
        // Checks the set of four SKUs first, so the endsWith and startsWith tests below only ever
        // see one of those names.
        String skuId = requireMembershipSku(product.skuId());
        boolean continuous = skuId.endsWith("_MONTHLY_CONTINUOUS");
        boolean standard = skuId.startsWith("PELVANIA_STANDARD_");
        if (!Objects.equals(product.skuType(),
                continuous ? "subscription" : "time_limited_pass")
                || !"natural_30_days".equals(product.billingPeriod())
                || !Objects.equals(product.duration(), continuous ? null : "P30D")
                || !Objects.equals(product.entitlementType(),
                standard ? "PELVANIA_STANDARD" : "PELVANIA_PRO")
                || !Objects.equals(product.membershipTier(),
                standard ? "pelvania_standard" : "pelvania_pro")
                || !Objects.equals(product.purchaseMode(),
                continuous ? "continuous_monthly" : "single_month")
                || product.membershipPeriodDays() != 30
                || product.creditAllowance() != (standard ? 1000 : 2000)
                || product.prices().isEmpty() || product.channelMappings().isEmpty()) {
            throw invalidResponse();
        }
        // Every price must be for CN and must use the stage that matches the SKU kind. Its
        // price_version must equal the product's catalog_revision, and a discount lineage must be
        // present exactly when price_kind is first_purchase.
        for (CommerceModels.Price price : product.prices()) {
            if (!"CN".equals(price.countryRegion())
                    || !Objects.equals(price.priceStage(),
                    continuous ? "continuous" : "single_month")
                    || !product.catalogRevision().equals(price.priceVersion())
                    || "first_purchase".equals(price.priceKind())
                    != (price.discountLineage() != null)) {
                throw invalidResponse();
            }
            // Called after the checks above, so a price with the wrong stage is reported before a
            // wrong platform.
            requireChannelPlatform(price.channel(), price.platform());
        }
        for (CommerceModels.ChannelMapping mapping : product.channelMappings()) {
            requireChannelPlatform(mapping.channel(), mapping.platform());
        }
    }

    /**
     * Applies the SKU-derived rules of validateMembershipProduct to a quote. The purchase mode, 30
     * days and tier-matched allowance must agree with the target SKU, and price_version must equal
     * catalog_revision. A first_purchase price kind needs a lineage and any other kind forbids
     * one.
     */
    private static void validateMembershipQuote(CommerceModels.MembershipQuote quote) {
        String targetSkuId = requireMembershipSku(quote.targetSkuId());
        boolean continuous = targetSkuId.endsWith("_MONTHLY_CONTINUOUS");
        boolean standard = targetSkuId.startsWith("PELVANIA_STANDARD_");
        if (!Objects.equals(quote.purchaseMode(),
                continuous ? "continuous_monthly" : "single_month")
                || quote.membershipPeriodDays() != 30
                || quote.creditAllowance() != (standard ? 1000 : 2000)
                || !quote.catalogRevision().equals(quote.priceVersion())
                || "first_purchase".equals(quote.targetPriceKind())
                != (quote.targetDiscountLineage() != null)) {
            throw invalidResponse();
        }
        if (quote.renewal() != null) {
            // A renewal must name a continuous SKU; a month-pass SKU there throws.
            requireContinuousMembershipSku(quote.renewal().skuId());
        }
    }

    /**
     * Each channel is pinned to one platform: apple_iap to ios, hardware_qr to embedded_android,
     * and alipay and wechat to android. For example, wechat on ios throws. Channels outside these
     * four are not checked here; offerChannel has already excluded them.
     */
    private static void requireChannelPlatform(String channel, String platform) {
        if (("apple_iap".equals(channel) && !"ios".equals(platform))
                || ("hardware_qr".equals(channel)
                && !"embedded_android".equals(platform))
                || (("alipay".equals(channel) || "wechat".equals(channel))
                && !"android".equals(platform))) {
            throw invalidResponse();
        }
    }

    /**
     * Normalises through orderChannel, then refuses apple_iap for a client id that does not end in
     * -ios.
     */
    private String membershipPaymentChannel(String channel) {
        String normalized = orderChannel(channel);
        if ("apple_iap".equals(normalized) && !config.clientId().endsWith("-ios")) {
            throw new IllegalArgumentException(
                    "Membership Apple IAP requires a canonical iOS client binding");
        }
        return normalized;
    }

    private void requirePelvaniaProduct() {
        if (!"pelvania".equals(config.productId())) {
            throw new IllegalArgumentException("Membership gifting is available only for Pelvania");
        }
    }

    private void requirePelvaniaProductForWallet() {
        if (!"pelvania".equals(config.productId())) {
            throw new IllegalStateException("Pelvania wallet requires a Pelvania CommerceClient");
        }
    }

    /**
     * Length-checks first (1 to 128) and then accepts only the two month-pass SKUs, so continuous
     * SKUs cannot be gifted.
     */
    private static String pelvaniaGiftMonthPassSku(String targetSkuId) {
        String skuId = bounded(targetSkuId, "targetSkuId", 1, 128);
        if (!"PELVANIA_STANDARD_MONTH_PASS".equals(skuId)
                && !"PELVANIA_PRO_MONTH_PASS".equals(skuId)) {
            throw new IllegalArgumentException(
                    "Pelvania membership gifts support only Standard or Pro month passes");
        }
        return skuId;
    }

    /**
     * The four SKUs accepted anywhere a membership SKU is validated. The validators derive the
     * kind from the _MONTHLY_CONTINUOUS suffix and the tier from the PELVANIA_STANDARD_ prefix.
     */
    private static final Set<String> PELVANIA_MEMBERSHIP_SKUS = Set.of(
            "PELVANIA_STANDARD_MONTHLY_CONTINUOUS",
            "PELVANIA_STANDARD_MONTH_PASS",
            "PELVANIA_PRO_MONTHLY_CONTINUOUS",
            "PELVANIA_PRO_MONTH_PASS");

    private static String membershipSku(String json, String field) {
        return requireMembershipSku(required(json, field, 128));
    }

    /**
     * Passes only the two _MONTHLY_CONTINUOUS SKUs.
     */
    private static String continuousSku(String json, String field) {
        return requireContinuousMembershipSku(membershipSku(json, field));
    }

    private static String requireMembershipSku(String skuId) {
        if (!PELVANIA_MEMBERSHIP_SKUS.contains(skuId)) throw invalidResponse();
        return skuId;
    }

    private static String requireContinuousMembershipSku(String skuId) {
        requireMembershipSku(skuId);
        if (!skuId.endsWith("_MONTHLY_CONTINUOUS")) throw invalidResponse();
        return skuId;
    }

    /**
     * Only a 1 to 128 character check; the tier text is not compared with a set of values.
     */
    private static String membershipTier(String json, String field) {
        return required(json, field, 128);
    }

    private static String nullableMembershipTier(String json, String field) {
        return nullableString(json, field, 128);
    }

    /**
     * A JSON null gives Java null; anything else must be a string of 1 to max characters.
     */
    private static String nullableString(String json, String field, int max) {
        return PlatformJson.isNullField(json, field) ? null : required(json, field, max);
    }

    /**
     * An absent or null field gives the fallback instead of throwing, which is why safeError can
     * use it for its optional ids.
     */
    private static String nullableString(String json, String field, int max, String fallback) {
        return PlatformJson.objectKeys(json).contains(field) && !PlatformJson.isNullField(json, field)
                ? required(json, field, max) : fallback;
    }

    /**
     * A JSON null gives Java null, and a present value that is not an object throws the
     * invalid-response exception.
     */
    private static String nullableObject(String json, String field) {
        if (PlatformJson.isNullField(json, field)) return null;
        String value = PlatformJson.objectField(json, field);
        if (value == null) throw invalidResponse();
        return value;
    }

    /**
     * Up to 12 integer digits and an optional 1 to 4 digit fraction. For example, "12", "12.5" and
     * "12.3456" pass, while "12.", "-1", "1e3" and "12.34567" throw.
     */
    private static String amount(String json, String field) {
        String value = required(json, field, 32);
        if (!value.matches("\\d{1,12}(?:\\.\\d{1,4})?")) throw invalidResponse();
        return value;
    }

    /**
     * Requires exactly two decimals: "30.00" passes, while "30" and "30.0" throw.
     */
    private static String alipayAmount(String json, String field) {
        String value = required(json, field, 32);
        if (!value.matches("\\d{1,12}\\.[0-9]{2}")) throw invalidResponse();
        return value;
    }

    /**
     * The field name serves as the argument name, so a bad value throws IllegalArgumentException
     * mentioning, for example, "catalog_revision is invalid".
     */
    private static String alipayRevision(String json, String field) {
        return alipayIdentifier(required(json, field, 128), field, 1, 128);
    }

    /**
     * The value must be a string of 64 to 8192 characters, and values starting with "mock:" are
     * refused with the invalid-response exception.
     */
    private static String alipayOrderString(String json, String field) {
        String value = PlatformJson.requiredString(json, field);
        value = bounded(value, "alipayOrderString", 64, 8192);
        if (value.startsWith("mock:") || value.startsWith("mock://")) {
            throw invalidResponse();
        }
        return value;
    }

    private static String alipayIdempotencyKey(String key) {
        return bounded(key, "idempotencyKey", 8, 128);
    }

    /**
     * The value must start with a letter or digit and continue with letters, digits or . _ : -.
     * For example, "ord_12345" passes, and "_ord12345" or "ord 12345" throw
     * IllegalArgumentException.
     */
    private static String alipayIdentifier(
            String value, String name, int min, int max) {
        String selected = bounded(value, name, min, max);
        if (!selected.matches("[A-Za-z0-9][A-Za-z0-9._:-]*")) {
            throw new IllegalArgumentException(name + " is invalid");
        }
        return selected;
    }

    /**
     * Throws when the field is not a JSON integer, through requiredLong, or is below zero.
     */
    private static long nonNegative(String json, String field) {
        long value = PlatformJson.requiredLong(json, field);
        if (value < 0L) throw invalidResponse();
        return value;
    }

    /**
     * Accepts 1 to 100 inclusive, so 0 or 101 throws.
     */
    private static long thresholdPercent(String json, String field) {
        long value = PlatformJson.requiredLong(json, field);
        if (value < 1L || value > 100L) throw invalidResponse();
        return value;
    }

    /**
     * Validates with Instant.parse but returns the original text unchanged, so callers keep the
     * server's formatting.
     */
    private static String isoString(String json, String field) {
        String value = required(json, field, 64);
        try {
            Instant.parse(value);
        } catch (DateTimeParseException error) {
            throw invalidResponse();
        }
        return value;
    }

    private static String nullableIsoString(String json, String field) {
        return PlatformJson.isNullField(json, field) ? null : isoString(json, field);
    }

    /**
     * The length limit is at least 32 so that the short expected literals are never cut off by the
     * bounds check.
     */
    private static String exactValue(String json, String field, String expected) {
        String value = required(json, field, Math.max(32, expected.length()));
        if (!expected.equals(value)) throw invalidResponse();
        return value;
    }

    /**
     * A missing or non-string field is handled by requiredString. An empty, over-long, CR- or
     * LF-containing value throws IllegalArgumentException named after the field, not the 502
     * invalid-response exception.
     */
    private static String required(String json, String field, int max) {
        return bounded(PlatformJson.requiredString(json, field), field, 1, max);
    }

    /**
     * 8 to 128 characters with no CR or LF; the same rule is used for every caller-supplied key.
     */
    private static String idempotencyKey(String value) {
        return bounded(value, "idempotencyKey", 8, 128);
    }

    /**
     * The key count must equal the number of listed fields and each listed field must appear, so
     * one extra or missing key throws.
     */
    private static void exact(String json, String... fields) {
        List<String> keys = PlatformJson.objectKeys(json);
        if (keys.size() != fields.length) throw invalidResponse();
        for (String field : fields) if (!keys.contains(field)) throw invalidResponse();
    }

    /**
     * Every required key must be present, and every key present must be in the required or
     * optional list; there is no limit on key count beyond that.
     */
    private static void allowed(String json, String[] required, String[] optional) {
        List<String> keys = PlatformJson.objectKeys(json);
        for (String field : required) if (!keys.contains(field)) throw invalidResponse();
        for (String key : keys) {
            boolean known = false;
            for (String field : required) if (field.equals(key)) known = true;
            for (String field : optional) if (field.equals(key)) known = true;
            if (!known) throw invalidResponse();
        }
    }

    // Extra fields are tolerated unless they look sensitive, hide sensitive nested keys, or hold arrays.
    private static void compatible(String json, String... allowed) {
        List<String> keys = PlatformJson.objectKeys(json);
        // Every listed key must be present even though extras are tolerated.
        for (String field : allowed) if (!keys.contains(field)) throw invalidResponse();
        Set<String> allowedSet = Set.of(allowed);
        for (String key : keys) {
            if (allowedSet.contains(key)) continue;
            if (sensitiveOfferField(key)) throw invalidResponse();
            // A non-object extra is rejected only when it holds an array; an object extra is
            // scanned at every depth for sensitive key names.
            String nested = PlatformJson.objectField(json, key);
            if (nested == null) {
                if (isArrayField(json, key)) throw invalidResponse();
                continue;
            }
            for (String nestedKey : PlatformJson.objectKeysDeep(nested)) {
                if (sensitiveOfferField(nestedKey)) throw invalidResponse();
            }
        }
    }

    /**
     * Searches the raw JSON text for the escaped key in quotes followed by optional whitespace, a
     * colon and an opening bracket.
     */
    private static boolean isArrayField(String json, String key) {
        String escaped = PlatformJson.escape(key);
        return java.util.regex.Pattern.compile(
                "\\\"" + java.util.regex.Pattern.quote(escaped)
                        + "\\\"\\s*:\\s*\\[").matcher(json).find();
    }

    /**
     * A case-insensitive substring test: for example, "unitPriceHint" matches price and
     * "Account_Hint" matches account, so either key as an extra makes compatible throw.
     */
    private static boolean sensitiveOfferField(String key) {
        String name = key.toLowerCase();
        for (String term : new String[]{"account", "identity", "product", "scope",
                "provider", "supplier", "token", "secret", "credential",
                "raw_", "cost", "price", "amount", "currency", "credit",
                "payload", "signed_url", "object_key", "object_url"}) {
            if (name.contains(term)) return true;
        }
        return false;
    }

    /**
     * The array is read in full before the size check, and a longer array throws the
     * invalid-response exception.
     */
    private static List<String> objects(String json, String field, int max) {
        List<String> values = PlatformJson.objectArray(json, field);
        if (values.size() > max) throw invalidResponse();
        return values;
    }

    /**
     * Rejects null, lengths outside min to max counted in UTF-16 chars, and any CR or LF. Because
     * idempotency keys pass through here before being set as a header, they cannot carry line
     * breaks.
     */
    private static String bounded(String value, String name, int min, int max) {
        if (value == null || value.length() < min || value.length() > max
                || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
            throw new IllegalArgumentException(name + " is invalid");
        }
        return value;
    }

    /**
     * Exact, case-sensitive match for caller input; a miss throws IllegalArgumentException naming
     * the argument.
     */
    private static String oneOf(String value, String name, String... allowed) {
        for (String option : allowed) if (option.equals(value)) return value;
        throw new IllegalArgumentException(name + " is invalid");
    }

    /**
     * Same as oneOf but for server data, so a miss throws the 502 invalid-response exception.
     */
    private static String responseOneOf(String value, String name, String... allowed) {
        for (String option : allowed) if (option.equals(value)) return value;
        throw invalidResponse();
    }

    private static String esc(String value) {
        return PlatformJson.escape(value);
    }

    /**
     * Builds a new exception on each call; callers throw it, and safeError's fallback uses the
     * same empty request and trace ids.
     */
    private static PlatformSdkException invalidResponse() {
        return new PlatformSdkException(502, "INVALID_BILLING_RESPONSE", "Billing response is invalid", "", "");
    }
}
