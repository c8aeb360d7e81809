/*
 * Holds the result of a token refresh, where the token pair is mandatory but the account and
 * endpoint IDs may be null. fromJson passes three permitted top-level keys to
 * NativeAccountTokenPair.requireAllowedKeys and reads tokens with requiredObject. The constructor
 * also rejects a null pair, so every instance carries tokens.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

import java.util.Objects;

public final class NativeTokenRefreshResult {
        private final String accountId;
        private final String endpointId;
        private final NativeAccountTokenPair tokens;

        NativeTokenRefreshResult(String accountId, String endpointId, NativeAccountTokenPair tokens) {
                this.accountId = accountId;
                this.endpointId = endpointId;
                // Checked here as well, so building an instance directly with null tokens fails,
                // not only parsing.
                this.tokens = Objects.requireNonNull(tokens, "tokens");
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

        static NativeTokenRefreshResult fromJson(String json) {
                NativeAccountTokenPair.requireAllowedKeys(json, new String[]{
                        "account_id",
                        "endpoint_id",
                        "tokens"
                });
                return new NativeTokenRefreshResult(
                        PlatformJson.stringField(json, "account_id"),
                        PlatformJson.stringField(json, "endpoint_id"),
                        NativeAccountTokenPair.fromJson(PlatformJson.requiredObject(json, "tokens"))
                );
        }

}
