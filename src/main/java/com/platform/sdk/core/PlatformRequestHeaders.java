/*
 * Builds the header maps that go with JSON platform requests, each starting from the same base set
 * of identity headers read from a PlatformSdkConfig. json supplies that base set.
 * authenticatedJson, accountBoundJson and brokerBoundJson each call it and add a bearer
 * Authorization header after their own checks on the config binding, the operation name or an app
 * attestation. Every failed check throws IllegalStateException before any map is returned, so
 * callers never receive a partial header set.
 */
package com.platform.sdk.core;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PlatformRequestHeaders {
    private PlatformRequestHeaders() {
    }

    /**
     * Returns a new mutable LinkedHashMap on each call, so callers can add headers, and the
     * headers iterate in the order they are put here. Values are taken from the config as it
     * returns them; PlatformSdkConfig has already rejected blank identity fields and trimmed the
     * installation id.
     */
    public static Map<String, String> json(PlatformSdkConfig config) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("X-Platform-Product-Id", config.productId());
        headers.put("X-Platform-Client-Id", config.clientId());
        headers.put("X-Platform-App-Id", config.appId());
        headers.put("X-Platform-Installation-Id", config.installationId());
        headers.put("X-Platform-Contract-Version", config.contractVersion());
        return headers;
    }

    public static Map<String, String> authenticatedJson(
        PlatformSdkConfig config,
        String bearerToken,
        PlatformAppAttestationProvider appAttestationProvider,
        String operation
    ) {
        Map<String, String> headers = json(config);
        // The token is checked before the attestation provider, so a blank token is reported as
        // "accessToken is required" even when the provider is also missing. required accepts a
        // value with surrounding spaces and keeps them in the header.
        headers.put("Authorization", "Bearer " + required(bearerToken, "accessToken"));
        // Both a null provider and the NONE constant count as absent.
        if (appAttestationProvider == null || appAttestationProvider == PlatformAppAttestationProvider.NONE) {
            throw new IllegalStateException("app attestation provider is required");
        }
        // The attestation is requested with the config and the operation. A null or blank result
        // throws "app attestation is required", so this header is never sent empty.
        headers.put(
            "X-Platform-App-Attestation",
            required(appAttestationProvider.attestationFor(new PlatformAppAttestationRequest(config, operation)), "app attestation")
        );
        return headers;
    }

    /**
     * Accepts only the phone product with the phone-android client and the phone-account-android
     * app, and only an operation listed in isPhoneAccountOperation. The binding is checked first,
     * then the operation, then the token.
     */
    public static Map<String, String> accountBoundJson(PlatformSdkConfig config, String accessToken, String operation) {
        requirePhoneBinding(config, "phone-account-android", "phone account app");
        // This only rejects null or blank values, and its return value is dropped. The exact-match
        // lookup below therefore sees the raw string, so a padded name such as " account.current"
        // fails as unsupported.
        required(operation, "operation");
        if (!isPhoneAccountOperation(operation)) {
            throw new IllegalStateException("unsupported phone account-bound operation");
        }
        Map<String, String> headers = json(config);
        headers.put("Authorization", "Bearer " + required(accessToken, "accessToken"));
        return headers;
    }

    public static Map<String, String> brokerBoundJson(PlatformSdkConfig config, String accessToken, String operation) {
        String normalizedOperation = required(operation, "operation");
        // The app id must be a broker app before anything else is checked. requirePhoneBinding
        // then compares the app id with itself, so that call in effect checks only the product and
        // client ids.
        if (!PhoneAndroidAppIdentity.isBrokerApp(config.appId())) {
            throw new IllegalStateException("unsupported phone broker-bound app binding");
        }
        requirePhoneBinding(config, config.appId(), "phone broker app");
        boolean genericBrokerOperation = PhoneAndroidAppIdentity.brokerOperationsFor(config.appId()).contains(normalizedOperation);
        // phone-meeting-android ignores the generic broker list and allows account.current plus
        // the meeting operations. Every other broker app is limited to brokerOperationsFor its app
        // id. Both lookups use the untrimmed value returned by required.
        boolean allowedOperation = "phone-meeting-android".equals(config.appId())
            ? "account.current".equals(normalizedOperation) || isPhoneMeetingOperation(normalizedOperation)
            : genericBrokerOperation;
        if (!allowedOperation) {
            // Only the error text depends on this choice: any broker app other than meeting and
            // lobster is labelled "phone translate".
            String label = "phone-meeting-android".equals(config.appId())
                ? "phone meeting"
                : "phone-lobster-android".equals(config.appId()) ? "phone lobster" : "phone translate";
            throw new IllegalStateException("unsupported " + label + " broker-bound operation");
        }
        Map<String, String> headers = json(config);
        headers.put("Authorization", "Bearer " + required(accessToken, "accessToken"));
        return headers;
    }

    private static void requirePhoneBinding(PlatformSdkConfig config, String expectedAppId, String appLabel) {
        if (!"phone".equals(config.productId())
            || !"phone-android".equals(config.clientId())
            || !expectedAppId.equals(config.appId())) {
            throw new IllegalStateException(appLabel + " binding is required");
        }
    }

    /**
     * Exact, case-sensitive match against eleven meeting operation names.
     */
    private static boolean isPhoneMeetingOperation(String operation) {
        return "phone.meeting.direct.start".equals(operation)
            || "phone.meeting.direct.ack".equals(operation)
            || "phone.meeting.direct.renew".equals(operation)
            || "phone.meeting.direct.pulse".equals(operation)
            || "phone.meeting.direct.interrupt".equals(operation)
            || "phone.meeting.direct.pause".equals(operation)
            || "phone.meeting.direct.resume".equals(operation)
            || "phone.meeting.direct.results".equals(operation)
            || "phone.meeting.direct.stop".equals(operation)
            || "phone.meeting.credit.read".equals(operation)
            || "phone.meeting.membership.read".equals(operation);
    }

    /**
     * Exact, case-sensitive match against the eighteen operations allowed for the phone account
     * app.
     */
    private static boolean isPhoneAccountOperation(String operation) {
        return "account.current".equals(operation)
            || "phone.profile.read".equals(operation)
            || "phone.profile.update".equals(operation)
            || "phone.consent.current".equals(operation)
            || "phone.consent.decide".equals(operation)
            || "capabilities.read".equals(operation)
            || "commerce.catalog.read".equals(operation)
            || "commerce.order.create".equals(operation)
            || "commerce.order.read".equals(operation)
            || "commerce.payment.prepare".equals(operation)
            || "commerce.wallet.read".equals(operation)
            || "commerce.wallet.recharge.history.read".equals(operation)
            || "commerce.wallet.consumption.history.read".equals(operation)
            || "phone.notification.preference.read".equals(operation)
            || "phone.notification.preference.update".equals(operation)
            || "phone.membership.read".equals(operation)
            || "account.notification.push_token.register".equals(operation)
            || "account.notification.push_token.revoke".equals(operation);
    }

    /**
     * Blank means empty after trimming, but the original value is returned with its spaces. This
     * throws IllegalStateException, unlike the IllegalArgumentException used by PlatformSdkConfig.
     */
    private static String required(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalStateException(name + " is required");
        }
        return value;
    }
}
