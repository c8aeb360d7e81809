/*
 * Groups the read-only value types that describe commerce results: wallet history, catalog
 * products and prices, orders, payments, subscriptions and membership quotes. Each nested class
 * takes every value through a package-private constructor, stores it in a final field and hands it
 * back through an accessor, so only code in this package can build instances and callers can only
 * read them. List-valued fields pass through the shared immutable helper, so the returned lists
 * cannot be changed and do not follow later edits to the list the builder passed in. The types
 * nest: Verification, PaymentPreparation, OrderResult and AlipayOrderStatus wrap Order and
 * Payment, Product carries Price and ChannelMapping lists, and Price, MembershipQuote and
 * MembershipCharge share DiscountLineage. No constructor checks or parses its input, and none of
 * the classes overrides equals or hashCode, so instances compare by identity.
 */
package com.platform.sdk.commerce;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Public commerce value objects. */
public final class CommerceModels {
    /**
     * The private constructor keeps the outer class from being instantiated; it only serves as a
     * namespace for the nested types.
     */
    private CommerceModels() {}

    /**
     * Copies the list into a new ArrayList and wraps that copy as unmodifiable. Elements,
     * including nulls, keep their order. A null list makes the ArrayList constructor throw
     * NullPointerException, so any constructor that uses this helper rejects a null list. For
     * example, if a page is built from a three-item list that the caller then clears, items()
     * still returns the three items, and calling add on it throws UnsupportedOperationException.
     */
    private static <T> List<T> immutable(List<T> list) {
        return Collections.unmodifiableList(new ArrayList<T>(list));
    }

    /**
     * Carries seven string values for a WeChat Pay request exactly as given. Nothing here builds,
     * checks or recomputes the signature; it is stored as received alongside the other values.
     */
    public static final class WeChatPayRequest {
        private final String appId;
        private final String partnerId;
        private final String prepayId;
        private final String packageValue;
        private final String nonce;
        private final String timestamp;
        private final String signature;

        /**
         * All seven parameters are Strings, so swapping two arguments at a call site still
         * compiles and silently mislabels the values; keep call sites in this parameter order.
         */
        WeChatPayRequest(
                String appId,
                String partnerId,
                String prepayId,
                String packageValue,
                String nonce,
                String timestamp,
                String signature) {
            this.appId = appId;
            this.partnerId = partnerId;
            this.prepayId = prepayId;
            this.packageValue = packageValue;
            this.nonce = nonce;
            this.timestamp = timestamp;
            this.signature = signature;
        }

        public String appId() { return appId; }

        public String partnerId() { return partnerId; }

        public String prepayId() { return prepayId; }

        public String packageValue() { return packageValue; }

        public String nonce() { return nonce; }

        public String timestamp() { return timestamp; }

        public String signature() { return signature; }
    }

    /**
     * Holds four separate long counts with no total field and no sign check. A caller that needs a
     * combined figure must add them itself; nothing here ties them to any other amount.
     */
    public static final class WalletSourceBreakdown {
        private final long giftLlm;
        private final long giftMeeting;
        private final long subscriptionShared;
        private final long topupShared;

        /**
         * All four parameters are longs, so the positional order giftLlm, giftMeeting,
         * subscriptionShared, topupShared is the only thing that keeps the values under the right
         * names.
         */
        WalletSourceBreakdown(long giftLlm, long giftMeeting, long subscriptionShared, long topupShared) {
            this.giftLlm = giftLlm;
            this.giftMeeting = giftMeeting;
            this.subscriptionShared = subscriptionShared;
            this.topupShared = topupShared;
        }

        public long giftLlm() { return giftLlm; }

        public long giftMeeting() { return giftMeeting; }

        public long subscriptionShared() { return subscriptionShared; }

        public long topupShared() { return topupShared; }
    }

    /**
     * One page of wallet history. pageSize is stored independently of items, so items().size() is
     * not forced to match it. nextPageToken is returned exactly as passed, with no interpretation
     * of null or empty values.
     */
    public static final class WalletHistoryPage {
        private final String historyType;
        private final long retentionDays;
        private final long pageSize;
        private final List<WalletHistoryItem> items;
        private final String nextPageToken;

        WalletHistoryPage(
                String historyType,
                long retentionDays,
                long pageSize,
                List<WalletHistoryItem> items,
                String nextPageToken) {
            this.historyType = historyType;
            this.retentionDays = retentionDays;
            this.pageSize = pageSize;
            // Routed through immutable, so a null items list fails here with NullPointerException,
            // and the page keeps its own snapshot of the entries.
            this.items = immutable(items);
            this.nextPageToken = nextPageToken;
        }

        public String historyType() { return historyType; }

        public long retentionDays() { return retentionDays; }

        public long pageSize() { return pageSize; }

        public List<WalletHistoryItem> items() { return items; }

        public String nextPageToken() { return nextPageToken; }
    }

    /**
     * One wallet ledger entry. deltaCredits is a signed long that is stored unchanged, and
     * occurredAt stays a string with no date parsing. sourceBreakdown is not checked, so it can be
     * null if the builder passes null.
     */
    public static final class WalletHistoryItem {
        private final String ledgerId;
        private final String historyType;
        private final String occurredAt;
        private final long deltaCredits;
        private final String reasonCode;
        private final String capability;
        private final String appId;
        private final WalletSourceBreakdown sourceBreakdown;
        private final String requestId;
        private final String traceId;

        /**
         * Takes ten positional arguments, eight of them Strings; swapping appId, requestId or
         * traceId would compile, so keep call sites in this order.
         */
        WalletHistoryItem(
                String ledgerId,
                String historyType,
                String occurredAt,
                long deltaCredits,
                String reasonCode,
                String capability,
                String appId,
                WalletSourceBreakdown sourceBreakdown,
                String requestId,
                String traceId) {
            this.ledgerId = ledgerId;
            this.historyType = historyType;
            this.occurredAt = occurredAt;
            this.deltaCredits = deltaCredits;
            this.reasonCode = reasonCode;
            this.capability = capability;
            this.appId = appId;
            this.sourceBreakdown = sourceBreakdown;
            this.requestId = requestId;
            this.traceId = traceId;
        }

        public String ledgerId() { return ledgerId; }

        public String historyType() { return historyType; }

        public String occurredAt() { return occurredAt; }

        public long deltaCredits() { return deltaCredits; }

        public String reasonCode() { return reasonCode; }

        public String capability() { return capability; }

        public String appId() { return appId; }

        public WalletSourceBreakdown sourceBreakdown() { return sourceBreakdown; }

        public String requestId() { return requestId; }

        public String traceId() { return traceId; }
    }

    /** Purchase verification result with its order and payment. */
    public static final class Verification {
        /**
         * status is kept as a raw string with no enumeration; order and payment are references to
         * the nested value objects and may be null, since the constructor does not check them.
         */
        private final String status;
        /**
         * Stored as given; this class gives the flag no meaning beyond reporting it back.
         */
        private final boolean idempotent;
        private final Order order;
        private final Payment payment;

        Verification(String status, boolean idempotent, Order order, Payment payment) {
            this.status = status;
            this.idempotent = idempotent;
            this.order = order;
            this.payment = payment;
        }

        public String status() { return status; }

        public boolean idempotent() { return idempotent; }

        public Order order() { return order; }

        public Payment payment() { return payment; }
    }

    /**
     * A subscription period whose start and end are plain strings; nothing compares them, so no
     * start-before-end rule is enforced here.
     */
    public static final class SubscriptionPeriod {
        private final String skuId;
        private final String membershipTier;
        private final String periodStart;
        private final String periodEnd;
        private final boolean autoRenew;
        /**
         * Positional arguments: skuId, membershipTier, periodStart and periodEnd are all Strings,
         * so their order matters at every call site.
         */
        SubscriptionPeriod(
                String skuId, String membershipTier, String periodStart, String periodEnd, boolean autoRenew) {
            this.skuId = skuId;
            this.membershipTier = membershipTier;
            this.periodStart = periodStart;
            this.periodEnd = periodEnd;
            this.autoRenew = autoRenew;
        }

        public String skuId() { return skuId; }
        public String membershipTier() { return membershipTier; }

        public String periodStart() { return periodStart; }

        public String periodEnd() { return periodEnd; }

        public boolean autoRenew() { return autoRenew; }
    }

    /**
     * Holds the next renewal as two strings, with renewalAt left unparsed.
     */
    public static final class SubscriptionNext {
        private final String skuId;
        private final String renewalAt;

        SubscriptionNext(String skuId, String renewalAt) {
            this.skuId = skuId;
            this.renewalAt = renewalAt;
        }

        public String skuId() { return skuId; }

        public String renewalAt() { return renewalAt; }
    }

    /**
     * current and next are stored without null checks, so either accessor can return null when the
     * builder had no period or renewal to supply.
     */
    public static final class Subscription {
        private final String productId;
        private final String status;
        private final SubscriptionPeriod current;
        private final SubscriptionNext next;

        Subscription(String productId, String status, SubscriptionPeriod current, SubscriptionNext next) {
            this.productId = productId;
            this.status = status;
            this.current = current;
            this.next = next;
        }

        public String productId() { return productId; }

        public String status() { return status; }

        public SubscriptionPeriod current() { return current; }

        public SubscriptionNext next() { return next; }
    }

    /**
     * Carries the bundle and product identifiers for a StoreKit purchase as two strings, both
     * unchecked.
     */
    public static final class StoreKitRequest {
        private final String bundleId;
        private final String productId;

        StoreKitRequest(String bundleId, String productId) {
            this.bundleId = bundleId;
            this.productId = productId;
        }

        public String bundleId() { return bundleId; }

        public String productId() { return productId; }
    }

    /**
     * Wraps the list of restored verifications; the list is copied once at construction, so the
     * result cannot change afterwards.
     */
    public static final class RestoreResult {
        private final List<Verification> restored;

        RestoreResult(List<Verification> restored) {
            // A null list throws NullPointerException through immutable, so an empty restore has
            // to be passed as an empty list.
            this.restored = immutable(restored);
        }

        /**
         * Derived from the stored copy rather than kept as its own field, so it always agrees with
         * restored(). For example, a result built from two verifications reports 2 even if the
         * source list later gains a third.
         */
        public int count() { return restored.size(); }

        public List<Verification> restored() { return restored; }
    }

    /** A catalog product with its prices and channel mappings. */
    public static final class Product {
        /**
         * Catalog entry fields; every descriptive value is a String and none is validated.
         */
        private final String skuId;
        private final String skuName;
        private final String skuType;
        private final String billingPeriod;

        private final String duration;
        private final String entitlementType;
        private final String membershipTier;
        private final String purchaseMode;
        /**
         * membershipPeriodDays is an int while creditAllowance is a long; both are stored exactly
         * as given, with no unit conversion.
         */
        private final int membershipPeriodDays;
        private final long creditAllowance;
        private final String catalogRevision;
        private final List<Price> prices;
        private final List<ChannelMapping> mappings;
        /**
         * Thirteen positional arguments. Both prices and mappings go through immutable, so either
         * list being null throws NullPointerException, and each product keeps its own copies.
         */
        Product(
                String skuId,
                String skuName,
                String skuType,
                String billingPeriod,
                String duration,
                String entitlementType,
                String membershipTier,
                String purchaseMode,
                int membershipPeriodDays,
                long creditAllowance,
                String catalogRevision,
                List<Price> prices,
                List<ChannelMapping> mappings) {
            this.skuId = skuId;
            this.skuName = skuName;
            this.skuType = skuType;
            this.billingPeriod = billingPeriod;
            this.duration = duration;
            this.entitlementType = entitlementType;
            this.membershipTier = membershipTier;
            this.purchaseMode = purchaseMode;
            this.membershipPeriodDays = membershipPeriodDays;
            this.creditAllowance = creditAllowance;
            this.catalogRevision = catalogRevision;
            // Copies are made in field order, so a null prices list fails before mappings is
            // examined.
            this.prices = immutable(prices);
            this.mappings = immutable(mappings);
        }

        public String skuId() { return skuId; }
        public String skuName() { return skuName; }
        public String skuType() { return skuType; }
        public String billingPeriod() { return billingPeriod; }
        public String duration() { return duration; }
        public String entitlementType() { return entitlementType; }
        public String membershipTier() { return membershipTier; }
        public String purchaseMode() { return purchaseMode; }
        public int membershipPeriodDays() { return membershipPeriodDays; }
        public long creditAllowance() { return creditAllowance; }
        public String catalogRevision() { return catalogRevision; }

        public List<Price> prices() { return prices; }

        /**
         * The accessor name differs from the field name mappings; it returns the same immutable
         * copy made in the constructor.
         */
        public List<ChannelMapping> channelMappings() { return mappings; }
    }

    /**
     * One price row. amount is a String, so the figure keeps its exact text and is never rounded
     * or reformatted here.
     */
    public static final class Price {
        private final String priceId;
        private final String channel;
        private final String countryRegion;
        private final String currency;
        private final String amount;
        private final String priceKind;

        private final String priceVersion;
        private final String priceStage;
        private final String platform;
        /**
         * purchaseAvailable and unavailableReason are stored independently; nothing requires a
         * reason to be present only when purchase is unavailable.
         */
        private final boolean purchaseAvailable;
        private final String unavailableReason;
        private final DiscountLineage discountLineage;

        /**
         * Twelve positional arguments, ten of them Strings; discountLineage is not checked and may
         * be null.
         */
        Price(
                String priceId,
                String channel,
                String countryRegion,
                String currency,
                String amount,
                String priceKind,
                String priceVersion,
                String priceStage,
                String platform,
                boolean purchaseAvailable,
                String unavailableReason,
                DiscountLineage discountLineage) {
            this.priceId = priceId;
            this.channel = channel;
            this.countryRegion = countryRegion;
            this.currency = currency;
            this.amount = amount;
            this.priceKind = priceKind;
            this.priceVersion = priceVersion;
            this.priceStage = priceStage;
            this.platform = platform;
            this.purchaseAvailable = purchaseAvailable;
            this.unavailableReason = unavailableReason;
            this.discountLineage = discountLineage;
        }

        public String priceId() { return priceId; }
        public String channel() { return channel; }

        public String countryRegion() { return countryRegion; }

        public String currency() { return currency; }

        public String amount() { return amount; }
        public String priceKind() { return priceKind; }

        public String priceVersion() { return priceVersion; }
        public String priceStage() { return priceStage; }
        public String platform() { return platform; }

        public boolean purchaseAvailable() { return purchaseAvailable; }

        public String unavailableReason() { return unavailableReason; }

        public DiscountLineage discountLineage() { return discountLineage; }
    }

    /** Payment session exposed through the SDK. */
    public static final class PaymentPreparation {
        /**
         * Groups an order, a payment and up to three channel-specific requests. Nothing enforces
         * that exactly one of storeKitRequest, weChatPayRequest and alipayOrderString is set; each
         * is simply stored.
         */
        private final Order order;
        private final Payment payment;
        private final boolean idempotent;
        private final StoreKitRequest storeKitRequest;
        private final WeChatPayRequest weChatPayRequest;
        private final String alipayOrderString;

        /**
         * The shorter constructor has no order parameter; it forwards to the full constructor with
         * order set to null.
         */
        PaymentPreparation(
                Payment payment,
                boolean idempotent,
                StoreKitRequest storeKitRequest,
                WeChatPayRequest weChatPayRequest,
                String alipayOrderString) {
            // Because of this delegation, order() returns null for every preparation built without
            // an order.
            this(null, payment, idempotent, storeKitRequest, weChatPayRequest, alipayOrderString);
        }

        PaymentPreparation(
                Order order,
                Payment payment,
                boolean idempotent,
                StoreKitRequest storeKitRequest,
                WeChatPayRequest weChatPayRequest,
                String alipayOrderString) {
            this.order = order;
            this.payment = payment;
            this.idempotent = idempotent;
            this.storeKitRequest = storeKitRequest;
            this.weChatPayRequest = weChatPayRequest;
            this.alipayOrderString = alipayOrderString;
        }

        public Order order() { return order; }

        public Payment payment() { return payment; }

        public boolean idempotent() { return idempotent; }

        public StoreKitRequest storeKitRequest() { return storeKitRequest; }

        public WeChatPayRequest weChatPayRequest() { return weChatPayRequest; }

        public String alipayOrderString() { return alipayOrderString; }
    }

    /**
     * Payment record whose amount, currency and timestamps are kept as raw strings.
     */
    public static final class Payment {
        private final String paymentId;
        private final String orderId;
        private final String channel;
        private final String amount;
        private final String currency;
        private final String status;
        private final String paidAt;
        private final String createdAt;
        /**
         * The six-argument form forwards to the eight-argument one with paidAt and createdAt set
         * to null, so those accessors return null for payments built this way.
         */
        Payment(
                String paymentId,
                String orderId,
                String channel,
                String amount,
                String currency,
                String status) {
            this(paymentId, orderId, channel, amount, currency, status, null, null);
        }

        Payment(
                String paymentId,
                String orderId,
                String channel,
                String amount,
                String currency,
                String status,
                String paidAt,
                String createdAt) {
            this.paymentId = paymentId;
            this.orderId = orderId;
            this.channel = channel;
            this.amount = amount;
            this.currency = currency;
            this.status = status;
            this.paidAt = paidAt;
            this.createdAt = createdAt;
        }

        public String paymentId() { return paymentId; }

        public String orderId() { return orderId; }

        public String channel() { return channel; }

        public String amount() { return amount; }

        public String currency() { return currency; }

        public String status() { return status; }

        public String paidAt() { return paidAt; }
        public String createdAt() { return createdAt; }
    }

    /**
     * Pairs an order with the idempotent flag reported for the operation; both are stored as
     * passed.
     */
    public static final class OrderResult {
        private final Order order;
        private final boolean idempotent;

        OrderResult(Order order, boolean idempotent) {
            this.order = order;
            this.idempotent = idempotent;
        }

        public Order order() { return order; }

        public boolean idempotent() { return idempotent; }
    }

    /**
     * Order record. Amounts and timestamps are strings; periodDays and periodAllowanceMilliPoints
     * are the only numeric fields.
     */
    public static final class Order {
        private final String orderId;
        private final String productId;
        private final String skuId;
        private final String amount;
        private final String currency;
        private final String priceKind;
        private final String status;
        private final String quoteId;
        private final String membershipTier;
        private final String purchaseMode;
        private final int periodDays;
        private final long periodAllowanceMilliPoints;
        private final String catalogRevision;
        private final String benefitPolicyRevision;
        private final String channel;
        private final String createdAt;
        private final String paidAt;
        private final String expiresAt;
        /**
         * The short form covers only the first seven values and fills the rest with defaults.
         */
        Order(
                String orderId,
                String productId,
                String skuId,
                String amount,
                String currency,
                String priceKind,
                String status) {
            // Trace of the filler arguments: three nulls fill quoteId, membershipTier and
            // purchaseMode; 0 and 0L fill periodDays and periodAllowanceMilliPoints; six nulls
            // fill catalogRevision, benefitPolicyRevision, channel, createdAt, paidAt and
            // expiresAt. That makes 18 arguments, matching the full constructor. A zero period
            // read back may therefore come from this default rather than from data.
            this(orderId, productId, skuId, amount, currency, priceKind, status, null, null, null,
                    0, 0L, null, null, null, null, null, null);
        }

        /**
         * Eighteen positional arguments, sixteen of them Strings, so a misordered call usually
         * still compiles; keep the order shown here.
         */
        Order(
                String orderId,
                String productId,
                String skuId,
                String amount,
                String currency,
                String priceKind,
                String status,
                String quoteId,
                String membershipTier,
                String purchaseMode,
                int periodDays,
                long periodAllowanceMilliPoints,
                String catalogRevision,
                String benefitPolicyRevision,
                String channel,
                String createdAt,
                String paidAt,
                String expiresAt) {
            this.orderId = orderId;
            this.productId = productId;
            this.skuId = skuId;
            this.amount = amount;
            this.currency = currency;
            this.priceKind = priceKind;
            this.status = status;
            this.quoteId = quoteId;
            this.membershipTier = membershipTier;
            this.purchaseMode = purchaseMode;
            this.periodDays = periodDays;
            this.periodAllowanceMilliPoints = periodAllowanceMilliPoints;
            this.catalogRevision = catalogRevision;
            this.benefitPolicyRevision = benefitPolicyRevision;
            this.channel = channel;
            this.createdAt = createdAt;
            this.paidAt = paidAt;
            this.expiresAt = expiresAt;
        }

        public String orderId() { return orderId; }
        public String productId() { return productId; }
        public String skuId() { return skuId; }
        public String amount() { return amount; }
        public String currency() { return currency; }

        public String priceKind() { return priceKind; }

        public String status() { return status; }

        public String quoteId() { return quoteId; }
        public String membershipTier() { return membershipTier; }

        public String purchaseMode() { return purchaseMode; }

        public int periodDays() { return periodDays; }

        public long periodAllowanceMilliPoints() { return periodAllowanceMilliPoints; }

        public String catalogRevision() { return catalogRevision; }

        public String benefitPolicyRevision() { return benefitPolicyRevision; }

        public String channel() { return channel; }
        public String createdAt() { return createdAt; }
        public String paidAt() { return paidAt; }
        public String expiresAt() { return expiresAt; }
    }

    /** Current membership snapshot. */
    public static final class MembershipSnapshot {
        /**
         * A snapshot of membership state; overallMembershipExpiresAt is an unparsed string, and
         * autoRenewal may be null since nothing checks it.
         */
        private final String productId;
        private final String activeTier;
        private final String overallMembershipExpiresAt;
        private final MembershipAutoRenewal autoRenewal;

        MembershipSnapshot(String productId, String activeTier,
                String overallMembershipExpiresAt, MembershipAutoRenewal autoRenewal) {
            this.productId = productId;
            this.activeTier = activeTier;
            this.overallMembershipExpiresAt = overallMembershipExpiresAt;
            this.autoRenewal = autoRenewal;
        }

        public String productId() { return productId; }
        public String activeTier() { return activeTier; }
        public String overallMembershipExpiresAt() { return overallMembershipExpiresAt; }
        public MembershipAutoRenewal autoRenewal() { return autoRenewal; }
    }

    /** Next membership renewal. */
    public static final class MembershipRenewal {
        /**
         * Renewal details, all kept as strings with no date or amount parsing.
         */
        private final String skuId;
        private final String amount;
        private final String currency;
        private final String nextChargeAt;
        private final String status;
        private final String priceKind;

        MembershipRenewal(String skuId, String amount, String currency, String nextChargeAt,
                String status, String priceKind) {
            this.skuId = skuId;
            this.amount = amount;
            this.currency = currency;
            this.nextChargeAt = nextChargeAt;
            this.status = status;
            this.priceKind = priceKind;
        }

        public String skuId() { return skuId; }
        public String amount() { return amount; }
        public String currency() { return currency; }
        public String nextChargeAt() { return nextChargeAt; }
        public String status() { return status; }
        public String priceKind() { return priceKind; }
    }

    /** Membership price quote with its charge, renewal and effect. */
    public static final class MembershipQuote {
        /**
         * Nineteen quote fields, copied as given. targetPriceKind and firstPurchasePriceKind are
         * kept side by side, and nothing here picks between them based on firstPurchaseEligible.
         */
        private final String productId;
        private final String quoteId;
        private final String quoteExpiresAt;
        private final String targetSkuId;
        private final String priceVersion;
        private final String targetPriceKind;
        private final DiscountLineage targetDiscountLineage;
        private final boolean firstPurchaseEligible;
        private final String firstPurchasePriceKind;
        private final String operation;
        /**
         * As with Price, purchaseAvailable and unavailableReason are independent values with no
         * consistency check.
         */
        private final boolean purchaseAvailable;
        private final String unavailableReason;
        private final String purchaseMode;
        private final int membershipPeriodDays;
        private final long creditAllowance;
        private final String catalogRevision;
        /**
         * The nested chargeNow, renewal and effect objects are stored by reference and may each be
         * null.
         */
        private final MembershipCharge chargeNow;
        private final MembershipRenewal renewal;
        private final MembershipEffect effect;

        /**
         * Nineteen positional parameters that mix Strings, booleans, an int, a long and nested
         * types. Adjacent Strings such as quoteId and quoteExpiresAt can be swapped without a
         * compile error.
         */
        MembershipQuote(String productId, String quoteId, String quoteExpiresAt,
                String targetSkuId, String priceVersion, String targetPriceKind,
                DiscountLineage targetDiscountLineage, boolean firstPurchaseEligible,
                String firstPurchasePriceKind, String operation, boolean purchaseAvailable,
                String unavailableReason, String purchaseMode, int membershipPeriodDays,
                long creditAllowance, String catalogRevision, MembershipCharge chargeNow,
                MembershipRenewal renewal, MembershipEffect effect) {
            this.productId = productId;
            this.quoteId = quoteId;
            this.quoteExpiresAt = quoteExpiresAt;
            this.targetSkuId = targetSkuId;
            this.priceVersion = priceVersion;
            this.targetPriceKind = targetPriceKind;
            this.targetDiscountLineage = targetDiscountLineage;
            this.firstPurchaseEligible = firstPurchaseEligible;
            this.firstPurchasePriceKind = firstPurchasePriceKind;
            this.operation = operation;
            this.purchaseAvailable = purchaseAvailable;
            this.unavailableReason = unavailableReason;
            this.purchaseMode = purchaseMode;
            this.membershipPeriodDays = membershipPeriodDays;
            this.creditAllowance = creditAllowance;
            this.catalogRevision = catalogRevision;
            this.chargeNow = chargeNow;
            this.renewal = renewal;
            this.effect = effect;
        }

        public String productId() { return productId; }
        public String quoteId() { return quoteId; }
        public String quoteExpiresAt() { return quoteExpiresAt; }
        public String targetSkuId() { return targetSkuId; }
        public String priceVersion() { return priceVersion; }
        public String targetPriceKind() { return targetPriceKind; }
        public DiscountLineage targetDiscountLineage() { return targetDiscountLineage; }
        public boolean firstPurchaseEligible() { return firstPurchaseEligible; }
        public String firstPurchasePriceKind() { return firstPurchasePriceKind; }
        public String operation() { return operation; }
        public boolean purchaseAvailable() { return purchaseAvailable; }
        public String unavailableReason() { return unavailableReason; }
        public String purchaseMode() { return purchaseMode; }
        public int membershipPeriodDays() { return membershipPeriodDays; }
        public long creditAllowance() { return creditAllowance; }
        public String catalogRevision() { return catalogRevision; }
        public MembershipCharge chargeNow() { return chargeNow; }
        public MembershipRenewal renewal() { return renewal; }
        public MembershipEffect effect() { return effect; }
    }

    /**
     * Projected effect of a quote. inventoryDeltaDays is a signed long that is stored unchanged,
     * and the two time values stay strings.
     */
    public static final class MembershipEffect {
        private final String membershipTier;
        private final long inventoryDeltaDays;
        private final String effectiveAt;
        private final String projectedMembershipExpiresAt;

        MembershipEffect(String membershipTier, long inventoryDeltaDays,
                String effectiveAt, String projectedMembershipExpiresAt) {
            this.membershipTier = membershipTier;
            this.inventoryDeltaDays = inventoryDeltaDays;
            this.effectiveAt = effectiveAt;
            this.projectedMembershipExpiresAt = projectedMembershipExpiresAt;
        }

        public String membershipTier() { return membershipTier; }
        public long inventoryDeltaDays() { return inventoryDeltaDays; }
        public String effectiveAt() { return effectiveAt; }
        public String projectedMembershipExpiresAt() { return projectedMembershipExpiresAt; }
    }

    /**
     * The amount due now, with its reason, price kind and optional discount lineage, all stored as
     * given.
     */
    public static final class MembershipCharge {
        private final String amount;
        private final String currency;
        private final String reason;
        private final String priceKind;
        private final DiscountLineage discountLineage;

        MembershipCharge(String amount, String currency, String reason, String priceKind,
                DiscountLineage discountLineage) {
            this.amount = amount;
            this.currency = currency;
            this.reason = reason;
            this.priceKind = priceKind;
            this.discountLineage = discountLineage;
        }

        public String amount() { return amount; }
        public String currency() { return currency; }
        public String reason() { return reason; }
        public String priceKind() { return priceKind; }
        public DiscountLineage discountLineage() { return discountLineage; }
    }

    /**
     * Shares several field names with MembershipRenewal but is a separate type with no conversion
     * between the two; fields are raw strings.
     */
    public static final class MembershipAutoRenewal {
        private final String status;
        private final String skuId;
        private final String nextChargeAt;
        private final String amount;
        private final String currency;

        MembershipAutoRenewal(String status, String skuId, String nextChargeAt,
                String amount, String currency) {
            this.status = status;
            this.skuId = skuId;
            this.nextChargeAt = nextChargeAt;
            this.amount = amount;
            this.currency = currency;
        }

        public String status() { return status; }
        public String skuId() { return skuId; }
        public String nextChargeAt() { return nextChargeAt; }
        public String amount() { return amount; }
        public String currency() { return currency; }
    }

    /**
     * lowBalance is stored as passed and is not computed from lowBalanceThresholdPercent or the
     * daily allowance, so the flag and the numbers can disagree if the builder supplies them that
     * way.
     */
    public static final class PelvaniaWalletSummary {
        private final String productId;
        private final String creditPoolCode;
        private final PelvaniaDailyAllowance dailyAllowance;
        private final long lowBalanceThresholdPercent;
        private final boolean lowBalance;
        private final String updatedAt;
        /**
         * Six positional arguments; dailyAllowance is not checked, so dailyAllowance() can return
         * null.
         */
        PelvaniaWalletSummary(
                String productId,
                String creditPoolCode,
                PelvaniaDailyAllowance dailyAllowance,
                long lowBalanceThresholdPercent,
                boolean lowBalance,
                String updatedAt) {
            this.productId = productId;
            this.creditPoolCode = creditPoolCode;
            this.dailyAllowance = dailyAllowance;
            this.lowBalanceThresholdPercent = lowBalanceThresholdPercent;
            this.lowBalance = lowBalance;
            this.updatedAt = updatedAt;
        }

        public String productId() { return productId; }
        public String creditPoolCode() { return creditPoolCode; }
        public PelvaniaDailyAllowance dailyAllowance() { return dailyAllowance; }
        public long lowBalanceThresholdPercent() { return lowBalanceThresholdPercent; }

        public boolean lowBalance() { return lowBalance; }

        public String updatedAt() { return updatedAt; }
    }

    /**
     * Three separate credit counts and a reset time. No relation among allocated, available and
     * reserved is checked or derived here.
     */
    public static final class PelvaniaDailyAllowance {
        private final long allocatedCredits;
        private final long availableCredits;
        private final long reservedCredits;
        private final String resetsAt;
        /**
         * The three long parameters share a type, so the order allocatedCredits, availableCredits,
         * reservedCredits must be kept at call sites.
         */
        PelvaniaDailyAllowance(
                long allocatedCredits,
                long availableCredits,
                long reservedCredits,
                String resetsAt) {
            this.allocatedCredits = allocatedCredits;
            this.availableCredits = availableCredits;
            this.reservedCredits = reservedCredits;
            this.resetsAt = resetsAt;
        }

        public long allocatedCredits() { return allocatedCredits; }

        public long availableCredits() { return availableCredits; }

        public long reservedCredits() { return reservedCredits; }

        public String resetsAt() { return resetsAt; }
    }

    /**
     * A two-string label shared by Price, MembershipQuote and MembershipCharge; neither value is
     * interpreted here.
     */
    public static final class DiscountLineage {
        private final String kind;
        private final String eligibility;
        DiscountLineage(String kind, String eligibility) {
            this.kind = kind;
            this.eligibility = eligibility;
        }

        public String kind() { return kind; }

        public String eligibility() { return eligibility; }
    }

    /**
     * Maps one channel and platform to a product identifier, with the same unchecked availability
     * pair as Price.
     */
    public static final class ChannelMapping {
        private final String channel;
        private final String platform;
        private final String productId;
        private final boolean purchaseAvailable;
        private final String unavailableReason;
        ChannelMapping(
                String channel,
                String platform,
                String productId,
                boolean purchaseAvailable,
                String unavailableReason) {
            this.channel = channel;
            this.platform = platform;
            this.productId = productId;
            this.purchaseAvailable = purchaseAvailable;
            this.unavailableReason = unavailableReason;
        }

        public String channel() { return channel; }

        public String platform() { return platform; }

        public String productId() { return productId; }

        public boolean purchaseAvailable() { return purchaseAvailable; }

        public String unavailableReason() { return unavailableReason; }
    }

    /**
     * The catalog's product list is copied through immutable, so a null list throws
     * NullPointerException and later edits to the source list are not seen.
     */
    public static final class Catalog {
        private final String productId;
        private final List<Product> products;
        Catalog(String productId, List<Product> products) {
            this.productId = productId;
            this.products = immutable(products);
        }

        public String productId() { return productId; }

        public List<Product> products() { return products; }
    }

    /**
     * Pairs an order with its payment; both references are stored without null checks.
     */
    public static final class AlipayOrderStatus {
        private final Order order;
        private final Payment payment;

        AlipayOrderStatus(Order order, Payment payment) {
            this.order = order;
            this.payment = payment;
        }

        public Order order() { return order; }

        public Payment payment() { return payment; }
    }
}
