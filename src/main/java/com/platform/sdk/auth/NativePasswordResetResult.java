/*
 * Carries the outcome of a password reset as returned by the account service. fromJson limits the
 * top-level keys to a fixed list, then reads reset as a mandatory boolean and every other field as
 * optional. A reply may therefore come with or without tokens, identifiers or a follow-up action.
 * The constructor stores values without checks, so nulls reach the getters unchanged.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

public final class NativePasswordResetResult {
        private final boolean reset;
        private final String accountId;
        private final String endpointId;
        private final NativeAccountTokenPair tokens;
        private final String nextAction;
        /**
         * Boxed so it can stay null when the reply leaves out requires_password_setup.
         */
        private final Boolean requiresPasswordSetup;

        NativePasswordResetResult(
                boolean reset,
                String accountId,
                String endpointId,
                NativeAccountTokenPair tokens,
                String nextAction,
                Boolean requiresPasswordSetup
        ) {
                this.reset = reset;
                this.accountId = accountId;
                this.endpointId = endpointId;
                this.tokens = tokens;
                this.nextAction = nextAction;
                this.requiresPasswordSetup = requiresPasswordSetup;
        }

        public boolean reset() {
                return reset;
        }

        public String accountId() {
                return accountId;
        }

        public String endpointId() {
                return endpointId;
        }

        public NativeAccountTokenPair tokens() {
                return tokens;
        }

        public String nextAction() {
                return nextAction;
        }

        public Boolean requiresPasswordSetup() {
                return requiresPasswordSetup;
        }

        static NativePasswordResetResult fromJson(String json) {
                // The permitted top-level keys are passed to
                // NativeAccountTokenPair.requireAllowedKeys before any field is read.
                NativeAccountTokenPair.requireAllowedKeys(json, new String[]{
                        "reset",
                        "account_id",
                        "endpoint_id",
                        "tokens",
                        "account",
                        "next_action",
                        "requires_password_setup"
                });
                // tokens is optional here. When the object is absent, tokenJson is null and no
                // token pair is parsed.
                final String tokenJson = PlatformJson.objectField(json, "tokens");
                return new NativePasswordResetResult(
                        PlatformJson.requiredBoolean(json, "reset"),
                        PlatformJson.stringField(json, "account_id"),
                        PlatformJson.stringField(json, "endpoint_id"),
                        tokenJson == null ? null : NativeAccountTokenPair.fromJson(tokenJson),
                        PlatformJson.stringField(json, "next_action"),
                        PlatformJson.booleanField(json, "requires_password_setup")
                );
        }

}
