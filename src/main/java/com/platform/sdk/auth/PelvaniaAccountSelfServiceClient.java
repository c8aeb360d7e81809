package com.platform.sdk.auth;

import com.platform.sdk.core.PelvaniaAndroidAppIdentity;
import com.platform.sdk.core.PlatformAppAttestationProvider;
import com.platform.sdk.core.PlatformAppAttestationRequest;
import com.platform.sdk.core.PlatformHttpClient;
import com.platform.sdk.core.PlatformJson;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformRequestHeaders;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformSdkException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Credential-safe client for Pelvania customer self-service account controls.
 *
 * <p>Requires the Pelvania mobile binding.
 */
public final class PelvaniaAccountSelfServiceClient {
    private final PlatformSdkConfig config;
    private final PlatformHttpClient http;
    private final PlatformAppAttestationProvider attestation;

    public PelvaniaAccountSelfServiceClient(
        PlatformSdkConfig config,
        PlatformHttpClient http,
        PlatformAppAttestationProvider attestation
    ) {
        this.config = Objects.requireNonNull(config, "config");
        this.http = Objects.requireNonNull(http, "http");
        this.attestation = Objects.requireNonNull(attestation, "attestation");
        PelvaniaAndroidAppIdentity.requireMobileBinding(config);
    }

    public PelvaniaPasswordChangeResult changePassword(
        String session,
        String current,
        String next,
        String idempotencyKey
    ) {
        final String body = "{"
            + "\"current_password\":\"" + escape(password(current, "currentPassword")) + "\","
            + "\"new_password\":\"" + escape(password(next, "newPassword")) + "\""
            + "}";
        return parse(() -> PelvaniaPasswordChangeResult.fromJson(
            execute("POST", "v2/pelvania/auth/password/change", body, bearer(session),
                idempotency(idempotencyKey)).body()));
    }

    public PelvaniaOtpChallenge sendPasswordResetOtp(
        String phone,
        String captchaToken,
        PelvaniaAuthEndpointContext endpointContext,
        String idempotencyKey
    ) {
        final String body = "{"
            + "\"phone\":\"" + escape(phone(phone)) + "\","
            + "\"captcha_token\":\"" + escape(required(captchaToken, "captchaToken", 4096)) + "\","
            + "\"endpoint_context\":" + Objects.requireNonNull(endpointContext, "endpoint").toJson()
            + "}";
        return parse(() -> PelvaniaOtpChallenge.fromJson(execute(
            "POST", "v2/pelvania/auth/password/reset/otp/send", body, null,
            idempotency(idempotencyKey), "password_reset_otp_send").body(),
            "password_reset"));
    }

    public PelvaniaPasswordResetResult resetPassword(
        String phone,
        String challengeId,
        String code,
        String next,
        PelvaniaAuthEndpointContext endpointContext,
        String idempotencyKey
    ) {
        final String body = "{"
            + "\"phone\":\"" + escape(phone(phone)) + "\","
            + "\"challenge_id\":\"" + escape(requiredBetween(challengeId, "challengeId", 16, 160)) + "\","
            + "\"code\":\"" + escape(code(code)) + "\","
            + "\"new_password\":\"" + escape(password(next, "newPassword")) + "\","
            + "\"endpoint_context\":" + Objects.requireNonNull(endpointContext, "endpoint").toJson()
            + "}";
        return parse(() -> PelvaniaPasswordResetResult.fromJson(execute(
            "POST", "v2/pelvania/auth/password/reset", body, null,
            idempotency(idempotencyKey), "password_reset").body()));
    }

    public PelvaniaOtpChallenge issuePhoneRebindStepUp(String session, String idempotencyKey) {
        return parse(() -> PelvaniaOtpChallenge.fromJson(execute(
            "POST", "v2/pelvania/auth/phone/rebind/step-up",
            "{\"purpose\":\"phone_rebind_current_phone\"}",
            bearer(session), idempotency(idempotencyKey)).body(),
            "phone_rebind_current_phone"));
    }

    public PelvaniaOtpChallenge sendPhoneRebindOtp(String session, String newPhone, String idempotencyKey) {
        return parse(() -> PelvaniaOtpChallenge.fromJson(execute(
            "POST", "v2/pelvania/auth/phone/rebind/otp/send",
            "{\"new_phone\":\"" + escape(phone(newPhone)) + "\"}", bearer(session),
            idempotency(idempotencyKey)).body(),
            "phone_rebind_new_phone"));
    }

    public PelvaniaPhoneRebindResult rebindPhone(
        String session,
        String currentChallengeId,
        String currentCode,
        String newChallengeId,
        String newCode,
        String idempotencyKey
    ) {
        final String firstId = required(currentChallengeId, "currentPhoneChallengeId", 160);
        final String secondId = required(newChallengeId, "newPhoneChallengeId", 160);
        if (firstId.equals(secondId)) {
            throw new IllegalArgumentException("phone rebind challenge IDs must be distinct");
        }
        final String body = "{"
            + "\"current_phone_challenge_id\":\"" + escape(firstId) + "\","
            + "\"current_phone_code\":\"" + escape(code(currentCode)) + "\","
            + "\"new_phone_challenge_id\":\"" + escape(secondId) + "\","
            + "\"new_phone_code\":\"" + escape(code(newCode)) + "\""
            + "}";
        return parse(() -> PelvaniaPhoneRebindResult.fromJson(execute(
            "POST", "v2/pelvania/auth/phone/rebind", body, bearer(session),
            idempotency(idempotencyKey)).body()));
    }

    public List<PelvaniaSessionSummary> listSessions(String session) {
        return parse(() -> {
            final String json = execute("GET", "v2/pelvania/auth/sessions", "", bearer(session), null).body();
            final List<PelvaniaSessionSummary> sessions = new ArrayList<PelvaniaSessionSummary>();
            final Set<String> classes = new HashSet<String>();
            int current = 0;
            for (String entry : PlatformJson.objectArray(json, "sessions")) {
                final PelvaniaSessionSummary summary = PelvaniaSessionSummary.fromJson(entry);
                if (!classes.add(summary.sessionClass())) {
                    throw new IllegalArgumentException("Pelvania session classes must be unique");
                }
                if (summary.current()) current++;
                sessions.add(summary);
            }
            if (sessions.isEmpty() || sessions.size() > 2 || current != 1) {
                throw new IllegalArgumentException("Pelvania session list is invalid");
            }
            return Collections.unmodifiableList(sessions);
        });
    }

    public PelvaniaSessionRevocationResult revokeSession(String session, String sessionId) {
        final String safeSessionId = pathSegment(required(sessionId, "sessionId", 160));
        return parse(() -> {
            final PelvaniaSessionRevocationResult result = PelvaniaSessionRevocationResult.fromJson(execute(
                "POST", "v2/pelvania/auth/sessions/" + safeSessionId + ":revoke", "{}",
                bearer(session), null).body());
            if (!safeSessionId.equals(result.sessionId())) {
                throw new IllegalArgumentException("revoked session_id does not match request");
            }
            return result;
        });
    }

    public PelvaniaLogoutResult logout(String session, String scope, String idempotencyKey) {
        final String safeScope = required(scope, "scope", 32);
        if (!"current_session".equals(safeScope) && !"all_sessions".equals(safeScope)) {
            throw new IllegalArgumentException("scope must be current_session or all_sessions");
        }
        return parse(() -> PelvaniaLogoutResult.fromJson(execute(
            "POST", "v2/pelvania/auth/logout", "{\"scope\":\"" + safeScope + "\"}",
            bearer(session), idempotency(idempotencyKey)).body()));
    }

    private PlatformResponse execute(
        String method,
        String path,
        String body,
        String session,
        String idempotencyKey
    ) {
        return execute(method, path, body, session, idempotencyKey, null);
    }

    private PlatformResponse execute(
        String method,
        String path,
        String body,
        String session,
        String idempotencyKey,
        String action
    ) {
        final Map<String, String> headers = new LinkedHashMap<String, String>(PlatformRequestHeaders.json(config));
        if (session != null) headers.put("Authorization", "Bearer " + session);
        if (idempotencyKey != null) headers.put("Idempotency-Key", idempotencyKey);
        if (action != null) {
            if (attestation == PlatformAppAttestationProvider.NONE) {
                throw new IllegalStateException("app attestation provider is required");
            }
            headers.put("X-Platform-App-Attestation", required(
                attestation.attestationFor(new PlatformAppAttestationRequest(config, action)),
                "app attestation",
                8192
            ));
        }
        final PlatformResponse response = http.execute(new PlatformRequest(
            method, config.resolveAccountPath(path), headers, body));
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new PlatformSdkException(response.statusCode(),
                "PELVANIA_ACCOUNT_HTTP_" + response.statusCode(),
                "Pelvania Account self-service request failed", "", "");
        }
        PelvaniaAccountResponseValidation.rejectAlwaysForbidden(response.body());
        return response;
    }

    private static String password(String value, String name) {
        final String password = required(value, name, 32);
        if (password.length() < 8 || !password.matches(".*[A-Za-z].*")
            || !password.matches(".*[0-9].*") || password.matches(".*[\\u0000-\\u001F\\u007F].*")) {
            throw new IllegalArgumentException(name + " does not satisfy the Pelvania password policy");
        }
        return password;
    }

    private static String phone(String value) {
        final String phone = required(value, "phone", 16);
        if (!phone.matches("^\\+[1-9][0-9]{7,14}$")) {
            throw new IllegalArgumentException("phone must use E.164 format");
        }
        return phone;
    }

    private static String code(String value) {
        final String code = required(value, "code", 8);
        if (!code.matches("^[0-9]{4,8}$")) throw new IllegalArgumentException("code must contain four to eight digits");
        return code;
    }

    private static String pathSegment(String value) {
        if (!value.matches("^[A-Za-z0-9._~-]+$")) {
            throw new IllegalArgumentException("sessionId is invalid for a path segment");
        }
        return value;
    }

    private static String bearer(String value) { return required(value, "sessionToken", 4096); }
    private static String idempotency(String value) { return required(value, "idempotencyKey", 128); }

    private static String requiredBetween(String value, String field, int min, int max) {
        final String trimmed = required(value, field, max);
        if (trimmed.length() < min) {
            throw new IllegalArgumentException(field + " length must be between " + min + " and " + max);
        }
        return trimmed;
    }

    private static String required(String value, String field, int max) {
        if (value == null || value.trim().isEmpty() || value.trim().length() > max) {
            throw new IllegalArgumentException(field + " is required and must not exceed " + max);
        }
        return value.trim();
    }

    private static String escape(String value) { return PlatformJson.escape(value); }

    private interface Parser<T> { T parse(); }

    private static <T> T parse(Parser<T> parser) {
        try { return parser.parse(); }
        catch (PlatformSdkException error) { throw error; }
        catch (RuntimeException error) {
            throw new PlatformSdkException(0,
                "INVALID_PELVANIA_ACCOUNT_RESPONSE",
                "Pelvania Account response is invalid: " + error.getMessage(), "", "");
        }
    }
}
