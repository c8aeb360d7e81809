/*
 * Fixed product, client, scope and app identifiers for Phone Android apps, plus lookups that
 * decide which apps are Broker-issued and which scopes and operations each Broker app gets. Every
 * set is built once, is unmodifiable and keeps declaration order. The per-app lookups call
 * requireBrokerAppId first, so asking about the account app or an unknown id throws instead of
 * returning a default.
 */
package com.platform.sdk.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class PhoneAndroidAppIdentity {
  public static final String PRODUCT_ID = "phone";
  public static final String RESOURCE_CLIENT_ID = "phone-android";
  public static final String BROKER_CLIENT_ID = "phone-system";
  public static final String SCOPE_ACCOUNT_IDENTITY_READ = "account:identity:read";
  public static final String SCOPE_ACCOUNT_PROFILE_READ = "account:profile:read";
  public static final String SCOPE_ACCOUNT_PRODUCT_MEMBERSHIP_READ =
      "account:product_membership:read";
  public static final String SCOPE_ACCOUNT_CONSENT_READ = "account:consent:read";
  public static final String BROKER_TOKEN_AUDIENCE = "account-platform";
  public static final String ACCOUNT_APP_ID = "phone-account-android";
  public static final String LOBSTER_APP_ID = "phone-lobster-android";
  public static final String MEETING_APP_ID = "phone-meeting-android";
  public static final String TRANSLATE_APP_ID = "phone-translate-android";

  /**
   * The account app is the only member not also in BROKER_APP_IDS.
   */
  private static final Set<String> APP_IDS =
      immutableSet(
          ACCOUNT_APP_ID,
          LOBSTER_APP_ID,
          MEETING_APP_ID,
          TRANSLATE_APP_ID);
  private static final Set<String> BROKER_APP_IDS =
      immutableSet(LOBSTER_APP_ID, MEETING_APP_ID, TRANSLATE_APP_ID);
  /**
   * Two-scope set given to the translate app.
   */
  private static final Set<String> LOGIN_ONLY_BROKER_SCOPES =
      immutableSet(SCOPE_ACCOUNT_IDENTITY_READ, SCOPE_ACCOUNT_PROFILE_READ);
  /**
   * Four-scope set given to the lobster and meeting apps, and also returned by
   * minimumBrokerScopes.
   */
  private static final Set<String> ENRICHED_BROKER_SCOPES =
      immutableSet(
          SCOPE_ACCOUNT_IDENTITY_READ,
          SCOPE_ACCOUNT_PROFILE_READ,
          SCOPE_ACCOUNT_PRODUCT_MEMBERSHIP_READ,
          SCOPE_ACCOUNT_CONSENT_READ);
  /**
   * Single operation given to every Broker app except meeting.
   */
  private static final Set<String> LOGIN_ONLY_BROKER_OPERATIONS =
      immutableSet("account.current");
  private static final Set<String> MEETING_BROKER_OPERATIONS =
      immutableSet(
          "account.current",
          "phone.client_config.read",
          "phone.meeting.direct.start",
          "phone.meeting.direct.ack",
          "phone.meeting.direct.renew",
          "phone.meeting.direct.pulse",
          "phone.meeting.direct.interrupt",
          "phone.meeting.direct.pause",
          "phone.meeting.direct.resume",
          "phone.meeting.direct.results",
          "phone.meeting.direct.stop",
          "phone.meeting.credit.read",
          "phone.meeting.membership.read");

  private PhoneAndroidAppIdentity() {}

  public static Set<String> appIds() {
    return APP_IDS;
  }

  public static Set<String> brokerAppIds() {
    return BROKER_APP_IDS;
  }

  public static Set<String> minimumBrokerScopes() {
    return ENRICHED_BROKER_SCOPES;
  }

  public static Set<String> loginOnlyBrokerScopes() {
    return LOGIN_ONLY_BROKER_SCOPES;
  }

  /**
   * Meeting gets MEETING_BROKER_OPERATIONS; lobster and translate fall through to the one-entry
   * login set.
   */
  public static Set<String> brokerOperationsFor(String appId) {
    requireBrokerAppId(appId);
    return MEETING_APP_ID.equals(appId)
        ? MEETING_BROKER_OPERATIONS : LOGIN_ONLY_BROKER_OPERATIONS;
  }

  /**
   * Translate is the only Broker app limited to the two login scopes; lobster and meeting get all
   * four.
   */
  public static Set<String> brokerScopesFor(String appId) {
    requireBrokerAppId(appId);
    return TRANSLATE_APP_ID.equals(appId)
        ? LOGIN_ONLY_BROKER_SCOPES : ENRICHED_BROKER_SCOPES;
  }

  /**
   * True only for the account app, for which isBrokerApp returns false.
   */
  public static boolean isInteractiveLoginApp(String appId) {
    return ACCOUNT_APP_ID.equals(appId);
  }

  public static boolean isBrokerApp(String appId) {
    return BROKER_APP_IDS.contains(appId);
  }

  /**
   * Null, or any id outside the four app ids, throws IllegalArgumentException.
   */
  public static void requireAppId(String appId) {
    if (!APP_IDS.contains(appId)) {
      throw new IllegalArgumentException("unsupported Phone Android appId");
    }
  }

  public static void requireBrokerAppId(String appId) {
    if (!isBrokerApp(appId)) {
      throw new IllegalArgumentException("Phone Android appId is not Broker-issued");
    }
  }

  private static Set<String> immutableSet(String... values) {
    // Copying into a LinkedHashSet drops duplicates and keeps the given order; the wrapper makes
    // any write throw UnsupportedOperationException.
    return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(values)));
  }
}
