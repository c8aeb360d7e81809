package com.platform.sdk.lingban;

import com.platform.sdk.core.PlatformAccessTokenProvider;

/** Hands the product client the tokens of the current native account session. */
public interface LingbanNativeAccountSessionProvider {
    PlatformAccessTokenProvider currentAccessTokens();
}
