/*
 * Holds one accepted policy consent, checked when it is built, and writes it out as a JSON object
 * for request bodies. The constructor rejects blank fields and any hash that is not 64 lowercase
 * hex digits, so the two serializers can assume valid data. toJson writes a general granted
 * decision that carries a source field. toPhoneV3Json also limits the values to the two consent
 * kinds the phone product accepts and leaves out the source field. The phone client builds its
 * consent list by calling toPhoneV3Json on each entry.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

public final class NativeAcceptedConsent {
        private final String productId;
        private final String scope;
        private final String consentCode;
        private final String policyVersion;
        private final String policyBodySha256;

        public NativeAcceptedConsent(
                String productId,
                String scope,
                String consentCode,
                String policyVersion,
                String policyBodySha256
        ) {
                // Values are stored exactly as given, because this required only rejects null or
                // whitespace-only input and does not trim.
                this.productId = required(productId, "productId");
                this.scope = required(scope, "scope");
                this.consentCode = required(consentCode, "consentCode");
                this.policyVersion = required(policyVersion, "policyVersion");
                this.policyBodySha256 = requiredSha256(policyBodySha256);
        }

        /**
         * Each free-text field is passed through PlatformJson.escape. The hash is appended raw
         * because requiredSha256 has already limited it to 0-9 and a-f.
         */
        String toJson() {
                return "{\"product_id\":\""
                        + PlatformJson.escape(productId)
                        + "\",\"scope\":\""
                        + PlatformJson.escape(scope)
                        + "\",\"consent_code\":\""
                        + PlatformJson.escape(consentCode)
                        + "\",\"policy_version\":\""
                        + PlatformJson.escape(policyVersion)
                        + "\",\"policy_body_sha256\":\""
                        + policyBodySha256
                        + "\",\"decision\":\"granted\",\"source\":\"native_account_app\"}";
        }

        String toPhoneV3Json() {
                // This guard runs before the scope checks, so a consent for any other product
                // fails here first.
                if (!"phone".equals(productId)) {
                        throw new IllegalArgumentException("Phone Consent productId must be phone");
                }
                // Only two pairs pass: legal with user_agreement, or privacy with privacy_policy.
                // For example, scope legal with consent code privacy_policy sets neither flag and
                // is rejected.
                final boolean legalUserAgreement =
                        "legal".equals(scope) && "user_agreement".equals(consentCode);
                final boolean privacyPolicy =
                        "privacy".equals(scope) && "privacy_policy".equals(consentCode);
                if (!legalUserAgreement && !privacyPolicy) {
                        throw new IllegalArgumentException("Phone Consent scope and consentCode are invalid");
                }
                // product_id is written as a constant since the check above guarantees it. Unlike
                // toJson, there is no source field.
                return "{\"product_id\":\"phone\",\"scope\":\""
                        + PlatformJson.escape(scope)
                        + "\",\"consent_code\":\""
                        + PlatformJson.escape(consentCode)
                        + "\",\"policy_version\":\""
                        + PlatformJson.escape(policyVersion)
                        + "\",\"policy_body_sha256\":\""
                        + policyBodySha256
                        + "\",\"decision\":\"granted\"}";
        }

        @Deprecated
        String toPhoneV2Json() {
                // Delegates, so V2 and V3 callers get the same body and the same checks.
                return toPhoneV3Json();
        }

        private static String required(String value, String name) {
                if (value == null || value.trim().isEmpty()) {
                        throw new IllegalArgumentException(name + " is required");
                }
                return value;
        }

        private static String requiredSha256(String value) {
                final String checked = required(value, "policyBodySha256");
                // The anchored pattern needs exactly 64 lowercase hex characters. An uppercase
                // digest, or one with surrounding spaces, fails here.
                if (!checked.matches("^[0-9a-f]{64}$")) {
                        throw new IllegalArgumentException("policyBodySha256 must be lowercase SHA-256");
                }
                return checked;
        }
}
