/*
 * Binder service base class that proves who is calling before any broker logic runs. Each incoming
 * exchange or session-status call first goes through the caller identity resolver, then through
 * the AccountBrokerBinderBinding checks, and only then reaches the abstract hooks a subclass
 * implements. For exchange, the subclass's response is also checked against the validated request
 * before it is copied into a parcel. The interface methods are final, so a subclass cannot skip
 * these checks by overriding them.
 */
package com.platform.sdk.accountbroker.ipc;

import com.platform.sdk.auth.AccountBrokerAppRegistration;
import com.platform.sdk.auth.AccountBrokerBinderBinding;
import com.platform.sdk.auth.AccountBrokerResponse;

import java.util.Objects;

/** Service-side adapter that enforces code-resolved caller identity around the broker service. */
public abstract class AndroidAccountBrokerServiceDelegate extends ISystemAccountBroker.Stub {
  private final AndroidAccountBrokerCallerIdentityResolver callerIdentityResolver;
  private final AccountBrokerBinderBinding binding;

  protected AndroidAccountBrokerServiceDelegate(
      AndroidAccountBrokerCallerIdentityResolver callerIdentityResolver,
      AccountBrokerBinderBinding binding) {
    this.callerIdentityResolver =
        Objects.requireNonNull(callerIdentityResolver, "callerIdentityResolver");
    this.binding = Objects.requireNonNull(binding, "binding");
  }

  /**
   * Clients check for version 1 before every call, and any other value makes them fail with
   * ACCOUNT_BROKER_PROTOCOL_UNSUPPORTED.
   */
  @Override public final int getProtocolVersion() { return 1; }
  @Override public final boolean isAvailable() { return isBrokerAvailable(); }

  /**
   * The order matters: resolve and validate both run before exchangeTrusted sees the request, and
   * validateResponse runs on the result before it is returned. A null response passes through as a
   * null parcel.
   */
  @Override public final AccountBrokerResponseParcel exchange(AccountBrokerRequestParcel request) {
    AndroidResolvedAccountBrokerCallerIdentity caller = callerIdentityResolver.resolve(request);
    AccountBrokerBinderBinding.ValidatedRequest validated = binding.validate(
        caller.current(), request.certificateSha256, request.productId, request.clientId, request.appId,
        request.resourceAudience, request.installationId, request.scopes, request.nonce);
    AccountBrokerResponse response = exchangeTrusted(caller, request);
    binding.validateResponse(validated, response);
    return response == null ? null : parcel(response);
  }

  @Override public final int getSessionStatus(AccountSessionReferenceParcel session) {
    Objects.requireNonNull(session, "session");
    // The session parcel carries no package name, so a request is built from the app registration
    // for session.appId. The resolver then checks that this registered package belongs to the
    // calling UID.
    AccountBrokerAppRegistration registration = binding.registrationForApp(session.appId);
    AccountBrokerRequestParcel request = new AccountBrokerRequestParcel();
    request.packageName = registration.packageName();
    // Only the first registered digest is copied. The resolver shown here reads only packageName,
    // and the certificate it returns comes from PackageManager.
    request.certificateSha256 = registration.certificateSha256().iterator().next();
    request.appId = registration.appId();
    AndroidResolvedAccountBrokerCallerIdentity caller = callerIdentityResolver.resolve(request);
    // The resolved identity, not any field of the session parcel, is what is checked against the
    // session's product, client, app, session, token and account ids.
    binding.validateSessionReference(caller.current(), session.productId, session.clientId,
        session.appId, session.accountSessionId, session.tokenId, session.accountId);
    return getTrustedSessionStatus(caller, session);
  }

  protected abstract boolean isBrokerAvailable();
  protected abstract AccountBrokerResponse exchangeTrusted(
      AndroidResolvedAccountBrokerCallerIdentity caller, AccountBrokerRequestParcel request);
  protected abstract int getTrustedSessionStatus(
      AndroidResolvedAccountBrokerCallerIdentity caller, AccountSessionReferenceParcel session);

  private static AccountBrokerResponseParcel parcel(AccountBrokerResponse source) {
    AccountBrokerResponseParcel response = new AccountBrokerResponseParcel();
    response.responseId = source.responseId();
    response.accessToken = source.accessToken();
    response.expiresAtEpochMillis = source.expiresAtEpochMillis();
    response.subject = source.subject();
    response.accountId = source.accountId();
    response.productId = source.productId();
    response.accountSessionId = source.accountSessionId();
    response.tokenId = source.tokenId();
    response.audience = source.audience();
    response.appId = source.appId();
    response.clientId = source.clientId();
    response.scopes = source.scopes().toArray(new String[0]);
    response.requestNonce = source.requestNonce();
    return response;
  }
}
