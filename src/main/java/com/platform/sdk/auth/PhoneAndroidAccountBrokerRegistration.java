/*
 * Builds the broker registration for the phone product and phone-android client. It first checks
 * the app id through PhoneAndroidAppIdentity, which throws before anything is built if the id is
 * rejected, then takes the broker scopes that class assigns to that id.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PhoneAndroidAppIdentity;

import java.util.Set;

/** Builds the exact Phone Android Account Broker registration. */
public final class PhoneAndroidAccountBrokerRegistration {
    private PhoneAndroidAccountBrokerRegistration() {
    }

    public static AccountBrokerAppRegistration create(
            String appId,
            String appVersion,
            Set<String> signingCertHashes) {
        PhoneAndroidAppIdentity.requireBrokerAppId(appId);
        return new AccountBrokerAppRegistration(
                "phone",
                "phone-android",
                appId,
                appVersion,
                signingCertHashes,
                PhoneAndroidAppIdentity.brokerScopesFor(appId));
    }
}
