/*
 * Calls the phone product's v3 account endpoints for OTP, password, session and phone-rebind
 * flows. Each public method builds a JSON body by hand from checked, escaped input and turns the
 * reply into a typed result. The constructor accepts only a config bound to the phone product, the
 * Android client and the phone account app. Every request goes through execute, which adds the
 * JSON headers, an optional bearer token and an optional idempotency key, and sends any non-2xx
 * status through failure into a PlatformSdkException. Each call is wrapped in parse, which lets
 * those exceptions through and turns any other runtime error in the lambda into an
 * invalid-response exception with status 0.
 */
package com.platform.sdk.auth;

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

public final class PhoneAccountAuthClient {
        private final PlatformSdkConfig config;
        private final PlatformHttpClient http;

        public PhoneAccountAuthClient(PlatformSdkConfig config, PlatformHttpClient http) {
                this.config = Objects.requireNonNull(config, "config");
                this.http = Objects.requireNonNull(http, "http");
                // All three IDs must match exactly, so a config for any other product, client or
                // app fails here, before any request is made.
                if (
                        !"phone".equals(config.productId())
                                || !"phone-android".equals(config.clientId())
                                || !"phone-account-android".equals(config.appId())
                ) {
                        throw new IllegalArgumentException(
                                "Phone Account App binding is required"
                        );
                }
        }

        public NativeOtpSendResult sendLoginRegisterOtp(
                String phone,
                String captchaToken,
                PhoneAuthEndpointContext endpoint,
                List<NativeAcceptedConsent> acceptedConsents,
                String idempotencyKey
        ) {
                // The body is built before parse, so bad phone, captcha or consent input throws
                // IllegalArgumentException straight to the caller rather than an SDK exception.
                final String body = "{\"phone\":\""
                        + esc(phone(phone))
                        + "\",\"purpose\":\"login_register\",\"captcha_token\":\""
                        + esc(required(captchaToken, "captchaToken", 4096))
                        + "\",\"endpoint_context\":"
                        + requireEndpoint(endpoint).toJson()
                        + ",\"accepted_consents\":"
                        + consentsJson(acceptedConsents)
                        + "}";
                // idempotency is evaluated inside the lambda, so a blank key or one over 256
                // characters surfaces as INVALID_PHONE_AUTH_RESPONSE.
                return parse(() -> NativeOtpSendResult.fromJson(execute(
                        "POST", "v3/auth/otp/send", body, null,
                        idempotency(idempotencyKey)
                ).body()));
        }

        public NativeOtpSendResult sendPasswordResetOtp(
                String phone,
                String captchaToken,
                PhoneAuthEndpointContext endpoint,
                String idempotencyKey
        ) {
                // Same endpoint as sendLoginRegisterOtp, but with purpose password_reset and no
                // consents.
                final String body = "{\"phone\":\""
                        + esc(phone(phone))
                        + "\",\"purpose\":\"password_reset\",\"captcha_token\":\""
                        + esc(required(captchaToken, "captchaToken", 4096))
                        + "\",\"endpoint_context\":"
                        + requireEndpoint(endpoint).toJson()
                        + "}";
                return parse(() -> NativeOtpSendResult.fromJson(execute(
                        "POST", "v3/auth/otp/send", body, null,
                        idempotency(idempotencyKey)
                ).body()));
        }

        public PhoneAuthenticationResult verifyLoginRegisterOtp(
                String phone,
                String challengeId,
                String code,
                PhoneAuthEndpointContext endpoint
        ) {
                // challengeId is capped at 256 and code at 16 characters after trimming. This call
                // sends no idempotency key.
                final String body = "{\"phone\":\""
                        + esc(phone(phone))
                        + "\",\"challenge_id\":\""
                        + esc(required(challengeId, "challengeId", 256))
                        + "\",\"code\":\""
                        + esc(required(code, "code", 16))
                        + "\",\"purpose\":\"login_register\",\"endpoint_context\":"
                        + requireEndpoint(endpoint).toJson()
                        + "}";
                return parse(() -> PhoneAuthenticationResult.fromJson(execute(
                        "POST", "v3/auth/otp/verify", body, null, null
                ).body()));
        }

        public PhoneAuthenticationResult loginWithPassword(
                String phone,
                String password,
                PhoneAuthEndpointContext endpoint,
                List<NativeAcceptedConsent> acceptedConsents
        ) {
                // Password login requires the same exactly-two-consents list as the OTP send.
                final String body = "{\"phone\":\""
                        + esc(phone(phone))
                        + "\",\"password\":\""
                        + esc(password(password))
                        + "\",\"endpoint_context\":"
                        + requireEndpoint(endpoint).toJson()
                        + ",\"accepted_consents\":"
                        + consentsJson(acceptedConsents)
                        + "}";
                return parse(() -> PhoneAuthenticationResult.fromJson(execute(
                        "POST", "v3/auth/password/login", body, null, null
                ).body()));
        }

        public PhoneAuthenticationResult loginDeletionRecovery(
                String phone,
                String password,
                PhoneAuthEndpointContext endpoint
        ) {
                // Same body as loginWithPassword without consents, sent to the deletion-recovery
                // path.
                final String body = "{\"phone\":\""
                        + esc(phone(phone))
                        + "\",\"password\":\""
                        + esc(password(password))
                        + "\",\"endpoint_context\":"
                        + requireEndpoint(endpoint).toJson()
                        + "}";
                return parse(() -> PhoneAuthenticationResult.fromJson(execute(
                        "POST",
                        "v3/auth/password/deletion-recovery",
                        body,
                        null,
                        null
                ).body()));
        }

        public PhoneAuthenticationResult setupPassword(
                String sessionToken,
                String password,
                String idempotencyKey
        ) {
                // password is checked inside the lambda, so a password under 8 characters is
                // reported as INVALID_PHONE_AUTH_RESPONSE, not IllegalArgumentException.
                return parse(() -> PhoneAuthenticationResult.fromJson(execute(
                        "POST", "v3/me/password/setup",
                        "{\"password\":\"" + esc(password(password)) + "\"}",
                        bearer(sessionToken), idempotency(idempotencyKey)
                ).body()));
        }

        public PhoneAuthenticationResult reauthenticate(
                String sessionToken,
                String password,
                PhoneAuthEndpointContext endpoint
        ) {
                // Unlike setupPassword, the password check runs before parse, so a short password
                // throws IllegalArgumentException directly.
                final String body = "{\"password\":\""
                        + esc(password(password))
                        + "\",\"endpoint_context\":"
                        + requireEndpoint(endpoint).toJson()
                        + "}";
                return parse(() -> PhoneAuthenticationResult.fromJson(execute(
                        "POST", "v3/auth/session/reauthenticate", body,
                        bearer(sessionToken), null
                ).body()));
        }

        public PhonePasswordResetResult resetPassword(
                String phone,
                String challengeId,
                String code,
                String newPassword,
                PhoneAuthEndpointContext endpoint
        ) {
                // The challenge, the code and the new password travel in one request, and all
                // input checks run before the call.
                final String body = "{\"phone\":\""
                        + esc(phone(phone))
                        + "\",\"challenge_id\":\""
                        + esc(required(challengeId, "challengeId", 256))
                        + "\",\"code\":\""
                        + esc(required(code, "code", 16))
                        + "\",\"new_password\":\""
                        + esc(password(newPassword))
                        + "\",\"endpoint_context\":"
                        + requireEndpoint(endpoint).toJson()
                        + "}";
                return parse(() -> PhonePasswordResetResult.fromJson(execute(
                        "POST", "v3/auth/password/reset", body, null, null
                ).body()));
        }

        public PhoneLogoutResult logout(String sessionToken, boolean allEndpoints) {
                // allEndpoints is concatenated as a JSON literal, which gives
                // {"all_endpoints":true} or {"all_endpoints":false}.
                return parse(() -> PhoneLogoutResult.fromJson(execute(
                        "POST", "v3/auth/logout",
                        "{\"all_endpoints\":" + allEndpoints + "}",
                        bearer(sessionToken), null
                ).body()));
        }

        public List<PhoneSessionSummary> listSessions(String sessionToken) {
                return parse(() -> {
                        // A GET is sent with an empty body string.
                        final PlatformResponse response = execute(
                                "GET", "v3/auth/sessions", "", bearer(sessionToken), null
                        );
                        final List<PhoneSessionSummary> sessions = new ArrayList<>();
                        // Each element of the sessions array is parsed on its own, and one bad
                        // entry fails the whole call through parse.
                        for (String value : PlatformJson.objectArray(response.body(), "sessions")) {
                                sessions.add(PhoneSessionSummary.fromJson(value));
                        }
                        // Returned read-only so callers cannot change the list.
                        return Collections.unmodifiableList(sessions);
                });
        }

        public PhoneSessionRevocationResult revokeSession(
                String sessionToken,
                String sessionId
        ) {
                // Checked outside the lambda and trimmed once, so the same value is used in the
                // path, the body and the match check below.
                final String checkedSessionId = required(sessionId, "sessionId", 256);
                return parse(() -> {
                        final PlatformResponse response = execute(
                                "POST",
                                "v3/auth/sessions/"
                                        + pathSegment(checkedSessionId)
                                        + "/revoke",
                                "{\"session_id\":\"" + esc(checkedSessionId) + "\"}",
                                bearer(sessionToken),
                                null
                        );
                        final PhoneSessionRevocationResult result =
                                PhoneSessionRevocationResult.fromJson(response.body());
                        // A reply naming a different session is treated as invalid. Its
                        // IllegalArgumentException becomes INVALID_PHONE_AUTH_RESPONSE through
                        // parse.
                        if (!checkedSessionId.equals(result.sessionId())) {
                                throw new IllegalArgumentException(
                                        "revoked session_id does not match request"
                                );
                        }
                        return result;
                });
        }

        public PhoneCurrentAccount getCurrentAccount(String sessionToken) {
                return parse(() -> PhoneCurrentAccount.fromJson(execute(
                        "GET", "v3/me", "", bearer(sessionToken), null
                ).body()));
        }

        public NativeOtpSendResult issueRebindStepUp(
                String sessionToken,
                String idempotencyKey
        ) {
                // The body is a fixed purpose string; only the token and the idempotency key come
                // from the caller.
                return parse(() -> NativeOtpSendResult.fromJson(execute(
                        "POST", "v3/auth/phone/rebind/step-up",
                        "{\"purpose\":\"phone_rebind_current_phone\"}",
                        bearer(sessionToken), idempotency(idempotencyKey)
                ).body()));
        }

        public NativeOtpSendResult sendRebindOtp(
                String sessionToken,
                String newPhone,
                String idempotencyKey
        ) {
                // newPhone must pass the same format check as the login phone.
                return parse(() -> NativeOtpSendResult.fromJson(execute(
                        "POST", "v3/auth/phone/rebind/otp/send",
                        "{\"new_phone\":\"" + esc(phone(newPhone)) + "\"}",
                        bearer(sessionToken), idempotency(idempotencyKey)
                ).body()));
        }

        public PhoneRebindResult rebindPhone(
                String sessionToken,
                String stepUpChallengeId,
                String stepUpCode,
                String newPhone,
                String newPhoneChallengeId,
                String newPhoneCode,
                String idempotencyKey
        ) {
                final String stepUpChallenge =
                        required(stepUpChallengeId, "stepUpChallengeId", 256);
                final String newPhoneChallenge =
                        required(newPhoneChallengeId, "newPhoneChallengeId", 256);
                // Compared after trimming, so "abc" and " abc " count as the same ID and are
                // rejected.
                if (stepUpChallenge.equals(newPhoneChallenge)) {
                        throw new IllegalArgumentException(
                                "rebind challenge IDs must be distinct"
                        );
                }
                // Both codes are capped at 16 characters and checked before parse, while the
                // session token and the key are checked inside it.
                final String body = "{\"step_up_challenge_id\":\""
                        + esc(stepUpChallenge)
                        + "\",\"step_up_code\":\""
                        + esc(required(stepUpCode, "stepUpCode", 16))
                        + "\",\"new_phone\":\""
                        + esc(phone(newPhone))
                        + "\",\"new_phone_challenge_id\":\""
                        + esc(newPhoneChallenge)
                        + "\",\"new_phone_code\":\""
                        + esc(required(newPhoneCode, "newPhoneCode", 16))
                        + "\"}";
                return parse(() -> PhoneRebindResult.fromJson(execute(
                        "POST", "v3/auth/phone/rebind", body, bearer(sessionToken),
                        idempotency(idempotencyKey)
                ).body()));
        }

        private PlatformResponse execute(
                String method,
                String path,
                String body,
                String sessionToken,
                String idempotencyKey
        ) {
                // Copied into a new insertion-ordered map so the added headers never modify the
                // map returned by PlatformRequestHeaders.json.
                final Map<String, String> headers =
                        new LinkedHashMap<>(PlatformRequestHeaders.json(config));
                // null means an unauthenticated call. A non-null token is checked again and
                // trimmed before it is used.
                if (sessionToken != null) {
                        headers.put(
                                "Authorization",
                                "Bearer " + required(sessionToken, "sessionToken", 4096)
                        );
                }
                if (idempotencyKey != null) {
                        headers.put(
                                "Idempotency-Key",
                                required(idempotencyKey, "idempotencyKey", 256)
                        );
                }
                // path is relative here and is turned into the request target by
                // config.resolveAccountPath.
                final PlatformResponse response = http.execute(new PlatformRequest(
                        method, config.resolveAccountPath(path), headers, body
                ));
                // For example, 200 and 204 are returned, while 199, 301, 401 and 500 throw the
                // exception built by failure.
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        throw failure(response);
                }
                return response;
        }

        // Falls back to a generic error when the error envelope is malformed or unsafe.
        private static PlatformSdkException failure(PlatformResponse response) {
                // Any RuntimeException in this block, including the IllegalArgumentExceptions
                // thrown on purpose below, lands in the catch and yields the generic error.
                try {
                        final List<String> fields = PlatformJson.objectKeys(response.body());
                        // status, code and message must all be present. details is allowed by the
                        // loop below but never read.
                        if (
                                !fields.contains("status")
                                        || !fields.contains("code")
                                        || !fields.contains("message")
                        ) {
                                throw new IllegalArgumentException(
                                        "Phone Account error envelope is incomplete"
                                );
                        }
                        for (String field : fields) {
                                if (
                                        !"status".equals(field)
                                                && !"code".equals(field)
                                                && !"message".equals(field)
                                                && !"details".equals(field)
                                ) {
                                        throw new IllegalArgumentException(
                                                "Phone Account error envelope contains an unknown field"
                                        );
                                }
                        }
                        final String code = required(
                                PlatformJson.requiredString(response.body(), "code"),
                                "error.code", 128
                        );
                        // The code must be letters, digits, underscore, dot or hyphen, at most 128
                        // characters after trimming. A code containing spaces or slashes falls
                        // back to the generic form.
                        if (!code.matches("^[A-Za-z0-9_.-]+$")) {
                                throw new IllegalArgumentException(
                                        "Phone Account error code is unsafe");
                        }
                        final String message = required(
                                PlatformJson.requiredString(response.body(), "message"),
                                "error.message", 512
                        );
                        // status is checked only for presence and length. The HTTP status code,
                        // not this field, goes into the exception.
                        required(
                                PlatformJson.requiredString(response.body(), "status"),
                                "error.status", 128
                        );
                        return new PlatformSdkException(
                                response.statusCode(), code, message, "", ""
                        );
                } catch (RuntimeException ignored) {
                        // For a 503 whose body is not a valid envelope, this yields code
                        // PHONE_AUTH_HTTP_503 with a fixed message.
                        return new PlatformSdkException(
                                response.statusCode(),
                                "PHONE_AUTH_HTTP_" + response.statusCode(),
                                "Phone Account request failed",
                                "",
                                ""
                        );
                }
        }

        private static String consentsJson(List<NativeAcceptedConsent> values) {
                // Exactly two entries are required, so null, empty or three-element lists fail
                // before any entry is serialized.
                if (values == null || values.size() != 2) {
                        throw new IllegalArgumentException(
                                "acceptedConsents must contain current legal and privacy policies"
                        );
                }
                final StringBuilder out = new StringBuilder("[");
                final Set<String> seen = new HashSet<>();
                for (int index = 0; index < values.size(); index++) {
                        // toPhoneV3Json does the per-entry checks, so each entry is for phone with
                        // either legal:user_agreement or privacy:privacy_policy.
                        final String value =
                                Objects.requireNonNull(values.get(index), "acceptedConsent")
                                        .toPhoneV3Json();
                        // The identity is read back from the serialized JSON as
                        // scope:consent_code.
                        final String identity =
                                PlatformJson.requiredString(value, "scope")
                                        + ":"
                                        + PlatformJson.requiredString(value, "consent_code");
                        // With only two valid identities and two entries, rejecting duplicates
                        // means the list holds exactly one of each, in either order.
                        if (!seen.add(identity)) {
                                throw new IllegalArgumentException(
                                        "acceptedConsents must be unique"
                                );
                        }
                        if (index > 0) out.append(',');
                        out.append(value);
                }
                return out.append(']').toString();
        }

        private static PhoneAuthEndpointContext requireEndpoint(
                PhoneAuthEndpointContext endpoint
        ) {
                return Objects.requireNonNull(endpoint, "endpoint");
        }

        private static String password(String value) {
                // Both bounds apply to the trimmed value, 8 to 128 characters. The trimmed text is
                // what gets sent, so leading or trailing spaces are not part of the password.
                final String password = required(value, "password", 128);
                if (password.length() < 8) {
                        throw new IllegalArgumentException(
                                "password length must be between 8 and 128"
                        );
                }
                return password;
        }

        private static String phone(String value) {
                final String phone = required(value, "phone", 32);
                // The pattern needs +86, then 1, then a digit from 3 to 9, then nine more digits,
                // 14 characters in all. A number without +86, or with spaces inside it, fails.
                if (!phone.matches("^\\+86(1[3-9]\\d{9})$")) {
                        throw new IllegalArgumentException(
                                "phone must be a mainland China mobile number"
                        );
                }
                return phone;
        }

        private static String bearer(String value) {
                // bearer and idempotency are mostly called inside request lambdas, so their
                // failures usually surface through parse.
                return required(value, "sessionToken", 4096);
        }

        private static String idempotency(String value) {
                return required(value, "idempotencyKey", 256);
        }

        private static String required(String value, String name, int maxLength) {
                // Trims before both the emptiness and length checks and returns the trimmed value.
                // With maxLength 16, a 16-character code padded with spaces passes and is sent
                // trimmed, while a 17-character code fails.
                if (
                        value == null
                                || value.trim().isEmpty()
                                || value.trim().length() > maxLength
                ) {
                        throw new IllegalArgumentException(
                                name + " is required and must not exceed " + maxLength
                        );
                }
                return value.trim();
        }

        private static String esc(String value) {
                return PlatformJson.escape(value);
        }

        private static String pathSegment(String value) {
                // Only unreserved URL characters pass, so the ID goes into the path without
                // encoding. An ID containing a slash or a space is rejected.
                if (!value.matches("^[A-Za-z0-9._~-]+$")) {
                        throw new IllegalArgumentException(
                                "sessionId is invalid for a path segment"
                        );
                }
                return value;
        }

        /**
         * Lets parse wrap any lambda, including ones that build a list.
         */
        private interface Parser<T> {
                T parse();
        }

        private static <T> T parse(Parser<T> parser) {
                // PlatformSdkException is caught first, so HTTP errors from failure keep their
                // status and code. Any other error, from a reply parse failure to an argument
                // check inside the lambda, becomes status 0 with the cause's message appended.
                try {
                        return parser.parse();
                } catch (PlatformSdkException safe) {
                        throw safe;
                } catch (RuntimeException invalid) {
                        throw new PlatformSdkException(
                                0,
                                "INVALID_PHONE_AUTH_RESPONSE",
                                "Phone Account response is invalid: " + invalid.getMessage(),
                                "",
                                ""
                        );
                }
        }

}
