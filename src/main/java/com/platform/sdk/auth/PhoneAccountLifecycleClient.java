/*
 * Calls the account-deletion endpoints (status, request, cancel) and turns their JSON bodies into
 * result objects. Each public method runs execute inside parse. execute copies the config's JSON
 * headers, adds the bearer session token and an optional idempotency key, resolves the path
 * through the config, and throws a PlatformSdkException carrying the status for any non-2xx reply.
 * parse lets PlatformSdkException through unchanged and turns every other runtime failure in the
 * lambda into one invalid-response error. The constructor accepts only a config bound to the phone
 * product, phone-android client and phone-account-android app.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformHttpClient;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformRequestHeaders;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformSdkException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class PhoneAccountLifecycleClient {
    /**
     * 64 * 1024 = 65,536 bytes, passed with every request as the response body limit;
     * PlatformHttpClient decides how the limit is enforced.
     */
    private static final long MAX_RESPONSE_BODY_BYTES = 64 * 1024;

    private final PlatformSdkConfig config;
    private final PlatformHttpClient http;

    public PhoneAccountLifecycleClient(PlatformSdkConfig config, PlatformHttpClient http) {
        this.config = Objects.requireNonNull(config, "config");
        this.http = Objects.requireNonNull(http, "http");
        // All three ids must match exactly and case-sensitively; the literal is the receiver of
        // equals, so a null id fails the check instead of throwing NullPointerException.
        if (!"phone".equals(config.productId())
                || !"phone-android".equals(config.clientId())
                || !"phone-account-android".equals(config.appId())) {
            throw new IllegalArgumentException("Phone Account App binding is required");
        }
    }

    public PhoneAccountDeletionStatus getDeletionStatus(String sessionToken) {
        // GET sends an empty body and a null idempotency key, so execute adds only the
        // Authorization header.
        return parse(() -> PhoneAccountDeletionStatus.fromJson(execute(
                "GET",
                "v2/account/deletion/status",
                "",
                sessionToken,
                null).body()));
    }

    public PhoneAccountDeletionResult requestDeletion(
            String sessionToken,
            String idempotencyKey) {
        // The request body is a fixed confirmation object; a null idempotencyKey leaves the
        // Idempotency-Key header out.
        return parse(() -> PhoneAccountDeletionResult.requestedFromJson(execute(
                "POST",
                "v2/account/deletion/request",
                "{\"confirmation\":\"DELETE_PHONE_ACCOUNT\"}",
                sessionToken,
                idempotencyKey).body()));
    }

    public PhoneAccountDeletionResult cancelDeletion(
            String sessionToken,
            String idempotencyKey) {
        // Cancel posts an empty JSON object and parses the reply with the cancelled variant of the
        // result parser.
        return parse(() -> PhoneAccountDeletionResult.cancelledFromJson(execute(
                "POST",
                "v2/account/deletion/cancel",
                "{}",
                sessionToken,
                idempotencyKey).body()));
    }

    private PlatformResponse execute(
            String method,
            String path,
            String body,
            String sessionToken,
            String idempotencyKey) {
        // Headers are copied into a new LinkedHashMap so the puts below go to this copy and
        // insertion order is kept.
        Map<String, String> headers = new LinkedHashMap<>(
                PlatformRequestHeaders.json(config));
        // The token is trimmed and must be 1 to 4096 characters after trimming.
        headers.put(
                "Authorization",
                "Bearer " + required(sessionToken, "sessionToken", 4096));
        if (idempotencyKey != null) {
            headers.put(
                    "Idempotency-Key",
                    required(idempotencyKey, "idempotencyKey", 256));
        }
        PlatformResponse response = http.execute(new PlatformRequest(
                method,
                config.resolveAccountPath(path),
                headers,
                body,
                MAX_RESPONSE_BODY_BYTES));
        // Only 200 to 299 pass. For example, 404 throws with code PHONE_ACCOUNT_LIFECYCLE_HTTP_404
        // and status 404, and 301 also throws.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new PlatformSdkException(
                    response.statusCode(),
                    "PHONE_ACCOUNT_LIFECYCLE_HTTP_"
                            + response.statusCode(),
                    "Phone Account lifecycle request failed",
                    "",
                    "");
        }
        return response;
    }

    private static String required(
            String value,
            String name,
            int max) {
        // Length is checked after trimming. "  abc  " becomes "abc" (length 3); a whitespace-only
        // value fails as empty.
        if (value == null || value.trim().isEmpty() || value.trim().length() > max) {
            throw new IllegalArgumentException(
                    name + " is required and must not exceed " + max);
        }
        return value.trim();
    }

    /**
     * Because execute runs inside the lambda, HTTP errors reach callers as their original
     * PlatformSdkException, while any other RuntimeException becomes status 0 with
     * INVALID_PHONE_ACCOUNT_LIFECYCLE_RESPONSE.
     */
    private static <T> T parse(Parser<T> parser) {
        try {
            return parser.parse();
        } catch (PlatformSdkException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new PlatformSdkException(
                    0,
                    "INVALID_PHONE_ACCOUNT_LIFECYCLE_RESPONSE",
                    "Phone Account lifecycle response is invalid",
                    "",
                    "");
        }
    }

    /**
     * A minimal supplier type, so each public method can pass its request-and-parse step to parse
     * as a lambda.
     */
    private interface Parser<T> {
        T parse();
    }
}
