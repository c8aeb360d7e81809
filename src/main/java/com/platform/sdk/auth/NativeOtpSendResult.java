/*
 * Represents the reply to an OTP send request and enforces its shape. fromJson first runs the raw
 * reply through the phone response credential-field checks, then reads the fields and passes them
 * to the constructor. The constructor rejects anything outside the accepted contract: only the sms
 * channel, a lifetime of exactly 300 seconds, and a resend delay that is not negative when
 * present. Instances are immutable and exposed through plain getters.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

public final class NativeOtpSendResult {
        private final String challengeId;
        private final String deliveryChannel;
        private final long expiresIn;
        private final Long resendAfter;
        private final String phoneMasked;

        NativeOtpSendResult(
                String challengeId,
                String deliveryChannel,
                long expiresIn,
                Long resendAfter,
                String phoneMasked
        ) {
                // required runs before the sms comparison, so a missing channel reports
                // "deliveryChannel is required" rather than the sms message.
                this.challengeId = required(challengeId, "challengeId");
                this.deliveryChannel = required(deliveryChannel, "deliveryChannel");
                if (!"sms".equals(deliveryChannel)) {
                        throw new IllegalArgumentException("deliveryChannel must be sms");
                }
                // A reply with expires_in of 299 or 600 fails here; only 300 is accepted.
                if (expiresIn != 300) {
                        throw new IllegalArgumentException("expiresIn must be exactly 300 seconds");
                }
                this.expiresIn = expiresIn;
                // resendAfter is boxed so it can be absent. null is kept, 0 is allowed and -1 is
                // rejected.
                if (resendAfter != null && resendAfter < 0L) {
                        throw new IllegalArgumentException("resendAfter must not be negative");
                }
                this.resendAfter = resendAfter;
                this.phoneMasked = required(phoneMasked, "phoneMasked");
        }

        public String challengeId() {
                return challengeId;
        }

        public String deliveryChannel() {
                return deliveryChannel;
        }

        public long expiresIn() {
                return expiresIn;
        }

        public Long resendAfter() {
                return resendAfter;
        }

        public String phoneMasked() {
                return phoneMasked;
        }

        static NativeOtpSendResult fromJson(String json) {
                // Both credential checks run on the raw JSON before any field is read, so a reply
                // carrying such fields is rejected even when the OTP fields are valid.
                PhoneAuthResponseValidation.rejectForbiddenCredentialFields(json);
                PhoneAuthResponseValidation.rejectOpaqueCredentialFields(json);
                return new NativeOtpSendResult(
                        PlatformJson.requiredString(json, "challenge_id"),
                        PlatformJson.requiredString(json, "delivery_channel"),
                        PlatformJson.requiredLong(json, "expires_in"),
                        PlatformJson.longField(json, "resend_after"),
                        PlatformJson.requiredString(json, "phone_masked")
                );
        }

        /**
         * Unlike the phone client's helper of the same name, this one neither trims nor caps the
         * length.
         */
        private static String required(String value, String name) {
                if (value == null || value.trim().isEmpty()) {
                        throw new IllegalArgumentException(name + " is required");
                }
                return value;
        }

}
