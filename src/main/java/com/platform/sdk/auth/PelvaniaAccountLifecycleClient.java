/*
 * Calls the Pelvania account-deletion endpoints: a password login that yields a deletion-recovery
 * session, then status, request and cancel calls authorized by that session token. Every call goes
 * through execute, which builds JSON headers and adds the bearer token, the idempotency key and,
 * only for the login, an app attestation header. It also turns any non-2xx status into a
 * PlatformSdkException. Each response body is read inside parse, so malformed or mismatching
 * responses surface as status 0 INVALID_PELVANIA_ACCOUNT_LIFECYCLE_RESPONSE. The constructor pins
 * the config to the Pelvania mobile or hardware app binding before any request can be made.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformAppAttestationProvider;
import com.platform.sdk.core.PlatformAppAttestationRequest;
import com.platform.sdk.core.PlatformHttpClient;
import com.platform.sdk.core.PlatformJson;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformRequestHeaders;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformSdkException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Pelvania-only Account deletion lifecycle exchange. */
public final class PelvaniaAccountLifecycleClient {
    private final PlatformSdkConfig config;
    private final PlatformHttpClient http;
    private final PlatformAppAttestationProvider attestation;

    public PelvaniaAccountLifecycleClient(
        PlatformSdkConfig config,
        PlatformHttpClient http,
        PlatformAppAttestationProvider attestation
    ) {
        this.config = Objects.requireNonNull(config, "config");
        this.http = Objects.requireNonNull(http, "http");
        this.attestation = Objects.requireNonNull(attestation, "attestation");
        // Only product "pelvania" with clientId equal to appId, and appId either pelvania-android or
        // pelvania-hardware, may build this client. A wrong binding fails here, not on each
        // request.
        if (!"pelvania".equals(config.productId()) || !config.clientId().equals(config.appId())
            || !("pelvania-android".equals(config.appId()) || "pelvania-hardware".equals(config.appId()))) {
            throw new IllegalStateException("Exact Pelvania mobile or hardware binding is required");
        }
    }

    public PelvaniaDeletionRecoveryLogin loginDeletionRecoveryWithPassword(
        String phone,
        String password,
        PelvaniaAuthEndpointContext endpointContext
    ) {
        // Phone, password and endpoint context are validated here, outside parse, so bad caller
        // input escapes as IllegalArgumentException or NullPointerException rather than being
        // wrapped as an invalid response.
        final String body = "{"
            + "\"phone\":\"" + PlatformJson.escape(phone(phone)) + "\","
            + "\"password\":\"" + PlatformJson.escape(password(password)) + "\","
            + "\"endpoint_context\":"
            + Objects.requireNonNull(endpointContext, "endpoint").toJson()
            + "}";
        return parse(() -> {
            final PelvaniaDeletionRecoveryLogin login = PelvaniaDeletionRecoveryLogin.fromJson(
                execute(
                    "POST",
                    "/v2/pelvania/account/deletion/recovery/password",
                    body,
                    null,
                    null,
                    "account.auth.password_login"
                ).body()
            );
            // The returned session must be bound to this app, this installation and the endpoint
            // the caller passed; a mismatch throws inside parse and so becomes the
            // invalid-response error.
            if (!config.appId().equals(login.session().appId())
                || !config.installationId().equals(login.session().installationId())
                || !endpointContext.endpointId().equals(login.session().endpointId())) {
                throw new IllegalArgumentException("recovery session endpoint binding does not match the request");
            }
            return login;
        });
    }

    public PelvaniaAccountDeletionStatus getDeletionStatus(String sessionToken) {
        // No action is passed, so no attestation is sent. The token check runs inside the lambda,
        // so a blank or overlong token is reported as a status 0 invalid-response
        // PlatformSdkException, unlike login input errors.
        return parse(() -> PelvaniaAccountDeletionStatus.fromJson(execute(
            "GET",
            "/v2/pelvania/account/deletion/status",
            "",
            bearer(sessionToken),
            null,
            null
        ).body()));
    }

    public PelvaniaAccountDeletionCommandResult requestDeletion(String sessionToken, String idempotencyKey) {
        // The body is a fixed confirmation literal, and the key, trimmed and at most 256
        // characters, is sent as the Idempotency-Key header.
        return parse(() -> PelvaniaAccountDeletionCommandResult.requested(execute(
            "POST",
            "/v2/pelvania/account/deletion/request",
            "{\"confirmation\":\"DELETE_LINGBAN_ACCOUNT\"}",
            bearer(sessionToken),
            idempotency(idempotencyKey),
            null
        ).body()));
    }

    public PelvaniaAccountDeletionCommandResult cancelDeletion(String sessionToken, String idempotencyKey) {
        // Cancel sends an empty JSON object and differs from requestDeletion only in its path and
        // in which result factory reads the body.
        return parse(() -> PelvaniaAccountDeletionCommandResult.cancelled(execute(
            "POST",
            "/v2/pelvania/account/deletion/cancel",
            "{}",
            bearer(sessionToken),
            idempotency(idempotencyKey),
            null
        ).body()));
    }

    private PlatformResponse execute(
        String method,
        String path,
        String body,
        String bearer,
        String idempotencyKey,
        String action
    ) {
        // Copying into a LinkedHashMap keeps the default JSON headers in order and lets the
        // optional headers be appended without modifying the map that PlatformRequestHeaders.json
        // returned.
        final Map<String, String> headers = new LinkedHashMap<String, String>(PlatformRequestHeaders.json(config));
        if (bearer != null) headers.put("Authorization", "Bearer " + bearer);
        if (idempotencyKey != null) headers.put("Idempotency-Key", idempotencyKey);
        if (action != null) {
            // A NONE provider fails before anything is sent, so an attested action never goes out
            // without its header.
            if (attestation == PlatformAppAttestationProvider.NONE) {
                throw new IllegalStateException("app attestation provider is required");
            }
            headers.put(
                "X-Platform-App-Attestation",
                required(
                    attestation.attestationFor(new PlatformAppAttestationRequest(config, action)),
                    "app attestation",
                    8192
                )
            );
        }
        final PlatformResponse response = http.execute(new PlatformRequest(
            method,
            config.resolveAccountPath(path),
            headers,
            body
        ));
        // Any status outside 200 to 299 becomes an exception whose code carries the number, for
        // example 409 gives PELVANIA_ACCOUNT_LIFECYCLE_HTTP_409, and the body is not read.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new PlatformSdkException(
                response.statusCode(),
                "PELVANIA_ACCOUNT_LIFECYCLE_HTTP_" + response.statusCode(),
                "Pelvania Account lifecycle request failed",
                "",
                ""
            );
        }
        return response;
    }

    private static String phone(String value) {
        final String phone = required(value, "phone", 16);
        // The pattern allows a plus, a nonzero first digit and 7 to 14 more digits, so 9 to 16
        // characters in all, which fits the cap of 16 passed to required.
        if (!phone.matches("^\\+[1-9][0-9]{7,14}$")) {
            throw new IllegalArgumentException("phone must use E.164 format");
        }
        return phone;
    }

    private static String password(String value) {
        final String password = required(value, "password", 256);
        // The upper bound of 256 comes from required; this adds the lower bound, measured on the
        // trimmed password, which is also what gets sent.
        if (password.length() < 8) {
            throw new IllegalArgumentException("password length must be between 8 and 256");
        }
        return password;
    }

    private static String bearer(String value) {
        return required(value, "sessionToken", 4096);
    }

    private static String idempotency(String value) {
        return required(value, "idempotencyKey", 256);
    }

    private static String required(String value, String field, int maxLength) {
        // Every string input is trimmed before use and sent trimmed, and null, blank and overlong
        // values all produce the same message.
        if (value == null || value.trim().isEmpty() || value.trim().length() > maxLength) {
            throw new IllegalArgumentException(field + " is required and must not exceed " + maxLength);
        }
        return value.trim();
    }

    /**
     * Lets the parse helper take a lambda whose unchecked exceptions it can reclassify.
     */
    private interface Parser<T> { T parse(); }

    /**
     * PlatformSdkException, such as an HTTP failure, passes through unchanged. Any other
     * RuntimeException becomes status 0 INVALID_PELVANIA_ACCOUNT_LIFECYCLE_RESPONSE with the
     * original message appended.
     */
    private static <T> T parse(Parser<T> parser) {
        try {
            return parser.parse();
        } catch (PlatformSdkException error) {
            throw error;
        } catch (RuntimeException error) {
            throw new PlatformSdkException(
                0,
                "INVALID_PELVANIA_ACCOUNT_LIFECYCLE_RESPONSE",
                "Pelvania Account lifecycle response is invalid: " + error.getMessage(),
                "",
                ""
            );
        }
    }
}
