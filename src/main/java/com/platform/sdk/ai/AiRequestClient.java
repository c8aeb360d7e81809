/*
 * Sends one synchronous AI request to the product's BFF endpoint and either returns an
 * AiRequestResult or throws a PlatformSdkException. request checks the product and capability
 * first, then builds authenticated headers with an idempotency key and posts the JSON body. It
 * screens the raw reply for size and surrogate validity before it looks at the status. A 200 goes
 * through parseSuccess, which demands an exact key set and ties the reply to the request's id and
 * capability. Other statuses go through safeError, which parses a strict error envelope or falls
 * back to a generic status-based error; parse failures in both paths become fixed exceptions
 * rather than escaping as IllegalArgumentException.
 */
package com.platform.sdk.ai;

import com.platform.sdk.core.PlatformAccessTokenProvider;
import com.platform.sdk.core.PlatformAppAttestationProvider;
import com.platform.sdk.core.PlatformHttpClient;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformRequestHeaders;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformSdkException;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Client for synchronous AI requests. Only product "pelvania" with capability "llm_chat" is
 * accepted, and every response is checked against the request that produced it.
 */
public final class AiRequestClient {
    /**
     * 1 MiB (1,048,576 bytes). The value is passed to PlatformRequest, and isSafeResponseBody also
     * applies it locally to the UTF-8 size of the body text.
     */
    private static final long MAX_RESPONSE_BODY_BYTES = 1024L * 1024L;
    /**
     * Upper bound on the success text, counted in code points, so a surrogate-pair character
     * counts once, not twice.
     */
    private static final int MAX_RESULT_CODE_POINTS = 32_768;

    private final PlatformSdkConfig config;
    private final PlatformHttpClient http;
    private final PlatformAccessTokenProvider accessTokens;
    private final PlatformAppAttestationProvider attestation;

    /**
     * Each dependency is required; a null argument fails at once with a NullPointerException
     * naming the parameter.
     */
    public AiRequestClient(
            PlatformSdkConfig config,
            PlatformHttpClient http,
            PlatformAccessTokenProvider accessTokens,
            PlatformAppAttestationProvider attestation
    ) {
        this.config = Objects.requireNonNull(config, "config");
        this.http = Objects.requireNonNull(http, "http");
        this.accessTokens = Objects.requireNonNull(accessTokens, "accessTokens");
        this.attestation = Objects.requireNonNull(attestation, "attestation");
    }

    public AiRequestResult request(AiRequest request) {
        Objects.requireNonNull(request, "request");
        // This check runs before headers are built, so a disallowed call never asks the provider
        // for an access token; its 400 exception carries the caller's request id and an empty
        // trace id.
        if (!"pelvania".equals(config.productId()) || !"llm_chat".equals(request.capabilityCode())) {
            throw new PlatformSdkException(
                    400,
                    "PRODUCT_AI_CAPABILITY_DISABLED",
                    "Current product policy does not expose this AI request capability",
                    request.requestId(),
                    ""
            );
        }
        PlatformResponse response = http.execute(new PlatformRequest(
                "POST",
                config.resolveBffPath("mobile/v1/products/" + config.productId() + "/ai/requests"),
                headers(request.idempotencyKey()),
                request.toJson(),
                MAX_RESPONSE_BODY_BYTES
        ));
        // The body is screened before the status is trusted. A bad or oversize body on a 200
        // becomes a 502 INVALID_AI_RESPONSE, while on any other status it becomes the generic
        // error; for example, a 503 with an unpaired surrogate yields code AI_REQUEST_HTTP_503 and
        // no server message.
        if (!isSafeResponseBody(response.body())) {
            if (response.statusCode() == 200) {
                throw invalidResponse();
            }
            throw fallbackError(response.statusCode());
        }
        // Any non-200 status, including other 2xx codes such as 201, is treated as an error and
        // routed through the error-envelope parser.
        if (response.statusCode() != 200) {
            throw safeError(response);
        }
        return parseSuccess(response.body(), request);
    }

    /**
     * Fetches the access token on each call and uses the ai.request label, then adds the caller's
     * idempotency key; the put needs the map returned by authenticatedJson to be mutable.
     */
    private Map<String, String> headers(String idempotencyKey) {
        Map<String, String> headers = PlatformRequestHeaders.authenticatedJson(
                config,
                accessTokens.accessToken(),
                attestation,
                "ai.request"
        );
        headers.put("Idempotency-Key", idempotencyKey);
        return headers;
    }

    private static AiRequestResult parseSuccess(String body, AiRequest request) {
        try {
            requireExactKeys(body, "request_id", "status", "capability_code", "result");
            String requestId = boundedPublicString(body, "request_id", 8, 128);
            String status = boundedPublicString(body, "status", 1, 32);
            String capabilityCode = boundedPublicString(body, "capability_code", 1, 128);
            // Ties the reply to its request: the echoed request id and capability must equal the
            // caller's values, and status must be exactly succeeded, so a reply for another
            // request or for an unfinished state counts as invalid.
            if (!request.requestId().equals(requestId)
                    || !"succeeded".equals(status)
                    || !request.capabilityCode().equals(capabilityCode)) {
                throw new IllegalArgumentException("AI response binding mismatch");
            }
            String result = AiJson.requiredObject(body, "result");
            if (!"llm_chat".equals(capabilityCode)) {
                throw new IllegalArgumentException("AI response capability is unsupported");
            }
            requireExactKeys(result, "text");
            return new AiRequestResult(requestId, capabilityCode, nonEmptyResult(result, "text"));
        } catch (RuntimeException exception) {
            if (exception instanceof PlatformSdkException) {
                throw exception;
            }
            throw invalidResponse();
        }
    }

    /**
     * Returns rather than throws, so request does the throwing; any deviation from the strict
     * envelope yields the status-based fallback instead of the server's code and message.
     */
    private static PlatformSdkException safeError(PlatformResponse response) {
        try {
            List<String> rootKeys = AiJson.objectKeys(response.body());
            // Root keys must include error and request_id, and trace_id is the only allowed third
            // key; for example, keys error, request_id and detail give a size of 3 without
            // trace_id, so the fallback is used.
            if (!rootKeys.contains("error") || !rootKeys.contains("request_id") || rootKeys.size() > 3
                    || rootKeys.size() == 3 && !rootKeys.contains("trace_id")) {
                throw new IllegalArgumentException("invalid AI error envelope");
            }
            String error = AiJson.requiredObject(response.body(), "error");
            List<String> errorKeys = AiJson.objectKeys(error);
            // The error object follows the same pattern: code and message are required, and
            // depletion_policy is the only allowed extra key.
            if (!errorKeys.contains("code") || !errorKeys.contains("message") || errorKeys.size() > 3
                    || errorKeys.size() == 3 && !errorKeys.contains("depletion_policy")) {
                throw new IllegalArgumentException("invalid AI error object");
            }
            String code = boundedErrorCode(error);
            String message = boundedPublicString(error, "message", 1, 512);
            String requestId = boundedPublicString(response.body(), "request_id", 8, 128);
            // A missing trace_id becomes an empty string, whereas a missing depletion policy stays
            // null.
            String traceId = rootKeys.contains("trace_id") ? boundedPublicString(response.body(), "trace_id", 8, 128) : "";
            String depletionPolicy = null;
            if (errorKeys.contains("depletion_policy")) {
                depletionPolicy = boundedPublicString(error, "depletion_policy", 1, 32);
                // Only deny and product_decides are accepted; any other value discards the whole
                // envelope in favour of the fallback.
                if (!"deny".equals(depletionPolicy) && !"product_decides".equals(depletionPolicy)) {
                    throw new IllegalArgumentException("invalid depletion policy");
                }
            }
            return new AiRequestException(response.statusCode(), code, message, requestId, traceId, depletionPolicy);
        } catch (RuntimeException exception) {
            return fallbackError(response.statusCode());
        }
    }

    /**
     * Codes are further limited to ASCII letters, digits, underscore, dot and hyphen, so
     * RATE_LIMITED passes but a code containing a space falls back.
     */
    private static String boundedErrorCode(String body) {
        String value = boundedPublicString(body, "code", 1, 128);
        if (!value.matches("^[A-Za-z0-9_.-]+$")) {
            throw new IllegalArgumentException("invalid error code");
        }
        return value;
    }

    /**
     * Length is measured in code points, so a string holding one surrogate-pair emoji has length 1
     * even though value.length() is 2.
     */
    private static String boundedPublicString(String body, String field, int minLength, int maxLength) {
        String value = AiJson.requiredString(body, field);
        int length = value.codePointCount(0, value.length());
        if (length < minLength || length > maxLength) {
            throw new IllegalArgumentException(field + " length is invalid");
        }
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            // Rejects U+0000 to U+001F and U+007F to U+009F, which covers DEL and the C1 controls,
            // so tabs and newlines are refused too.
            if (character <= '\u001f' || character >= '\u007f' && character <= '\u009f') {
                throw new IllegalArgumentException(field + " contains control characters");
            }
        }
        return value;
    }

    /**
     * Unlike boundedPublicString, this does not reject control characters such as newlines in the
     * result text; it only requires a non-empty value of at most MAX_RESULT_CODE_POINTS code
     * points.
     */
    private static String nonEmptyResult(String body, String field) {
        String value = AiJson.requiredString(body, field);
        if (value.isEmpty()) {
            throw new IllegalArgumentException("AI result is empty");
        }
        if (value.codePointCount(0, value.length()) > MAX_RESULT_CODE_POINTS) {
            throw new IllegalArgumentException("AI result is too long");
        }
        return value;
    }

    // Counts the UTF-8 encoded size and rejects unpaired surrogates.
    private static boolean isSafeResponseBody(String text) {
        // A null body passes this screen and is left to the later steps.
        if (text == null) {
            return true;
        }
        long bytes = 0L;
        for (int index = 0; index < text.length(); index++) {
            char value = text.charAt(index);
            long encodedBytes;
            if (Character.isHighSurrogate(value)) {
                index++;
                if (index >= text.length() || !Character.isLowSurrogate(text.charAt(index))) {
                    return false;
                }
                encodedBytes = 4L;
            } else if (Character.isLowSurrogate(value)) {
                return false;
            } else {
                // Each BMP character costs 1 to 3 bytes according to its code-unit value: A (0x41)
                // is 1, é (0xE9) is 2 and € (0x20AC) is 3, while a valid surrogate pair is counted
                // as 4 above.
                encodedBytes = value <= 0x7F ? 1L : value <= 0x7FF ? 2L : 3L;
            }
            bytes += encodedBytes;
            // Stops as soon as the running total passes 1 MiB, so a huge body is rejected without
            // scanning to its end.
            if (bytes > MAX_RESPONSE_BODY_BYTES) {
                return false;
            }
        }
        return true;
    }

    /**
     * The key count must equal the number of expected keys, and every expected key must be
     * present; an extra key changes the count, and a duplicated key crowds out an expected one, so
     * both fail.
     */
    private static void requireExactKeys(String object, String... expected) {
        List<String> actual = AiJson.objectKeys(object);
        if (actual.size() != expected.length) {
            throw new IllegalArgumentException("AI response fields are invalid");
        }
        for (String key : expected) {
            if (!actual.contains(key)) {
                throw new IllegalArgumentException("AI response fields are invalid");
            }
        }
    }

    /**
     * Fixed 502 for any malformed success reply; the request and trace ids are empty because none
     * are read from a rejected body.
     */
    private static PlatformSdkException invalidResponse() {
        return new PlatformSdkException(
                502,
                "INVALID_AI_RESPONSE",
                "AI response is invalid",
                "",
                ""
        );
    }

    /**
     * Generic error keyed only by status, e.g. 429 gives code AI_REQUEST_HTTP_429, with empty ids
     * and no depletion policy.
     */
    private static AiRequestException fallbackError(int statusCode) {
        return new AiRequestException(
                statusCode,
                "AI_REQUEST_HTTP_" + statusCode,
                "AI request failed",
                "",
                "",
                null
        );
    }
}
