/*
 * Client side of the system Account Broker over Binder. Each public operation first checks that
 * the service reports protocol version 1, then copies SDK request objects into parcels, makes the
 * call and turns the reply back into SDK types. Every stage also sends an AccountBrokerDiagnostic
 * to the listener, carrying the outcome, an error code, an exception class name and the elapsed
 * milliseconds. RemoteException is mapped to ACCOUNT_BROKER_TRANSPORT_FAILED, and runtime
 * exceptions are reported and then rethrown unchanged. The transport itself does not bind a
 * service; a caller supplies a connected Binder or interface.
 */
package com.platform.sdk.accountbroker.ipc;

import android.os.IBinder;
import android.os.RemoteException;

import com.platform.sdk.auth.AccountBrokerDiagnostic;
import com.platform.sdk.auth.AccountBrokerDiagnosticListener;
import com.platform.sdk.auth.AccountBrokerException;
import com.platform.sdk.auth.AccountBrokerRequest;
import com.platform.sdk.auth.AccountBrokerResponse;
import com.platform.sdk.auth.AccountBrokerTransport;
import com.platform.sdk.auth.AccountSessionReference;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Implements AccountBrokerTransport over an ISystemAccountBroker proxy. It holds only the proxy
 * and the diagnostics listener, both fixed at construction.
 */
public final class AndroidBinderAccountBrokerTransport implements AccountBrokerTransport {
  private final ISystemAccountBroker service;
  private final AccountBrokerDiagnosticListener diagnostics;

  public AndroidBinderAccountBrokerTransport(ISystemAccountBroker service) {
    // Diagnostics default to AccountBrokerDiagnosticListener.NONE, so the listener field is never
    // null.
    this(service, AccountBrokerDiagnosticListener.NONE);
  }

  public AndroidBinderAccountBrokerTransport(
      ISystemAccountBroker service, AccountBrokerDiagnosticListener diagnostics) {
    this.service = Objects.requireNonNull(service, "service");
    this.diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
  }

  public static AndroidBinderAccountBrokerTransport fromBinder(IBinder binder) {
    return fromBinder(binder, AccountBrokerDiagnosticListener.NONE);
  }

  /** Creates a Binder transport without adding any Android bindService call. */
  public static AndroidBinderAccountBrokerTransport fromBinder(
      IBinder binder, AccountBrokerDiagnosticListener diagnostics) {
    Objects.requireNonNull(binder, "binder");
    ISystemAccountBroker service = ISystemAccountBroker.Stub.asInterface(binder);
    // asInterface returns null here, for example when given a null Binder, and that case becomes
    // ACCOUNT_BROKER_BINDER_INVALID rather than a null service.
    if (service == null) {
      throw new AccountBrokerException(
          "ACCOUNT_BROKER_BINDER_INVALID", "system Account Broker Binder is invalid");
    }
    return new AndroidBinderAccountBrokerTransport(service, diagnostics);
  }

  @Override public boolean isAvailable() {
    long started = System.nanoTime();
    try {
      requireProtocol();
      boolean available = service.isAvailable();
      // A false answer is still returned normally, but the diagnostic records it as a failure with
      // code ACCOUNT_BROKER_UNAVAILABLE.
      reportDiagnostic("ACCOUNT_BROKER_AVAILABILITY_CHECK", "availability",
          available ? "success" : "failure", available ? "" : "ACCOUNT_BROKER_UNAVAILABLE",
          "", started, 0, false);
      return available;
    } catch (RemoteException exception) {
      reportDiagnostic("ACCOUNT_BROKER_AVAILABILITY_CHECK", "availability", "failure",
          "ACCOUNT_BROKER_TRANSPORT_FAILED", exception.getClass().getSimpleName(), started, 0, false);
      throw transportFailure(exception);
    } catch (RuntimeException exception) {
      reportDiagnostic("ACCOUNT_BROKER_AVAILABILITY_CHECK", "availability", "failure",
          errorCode(exception), errorType(exception), started, 0, false);
      throw exception;
    }
  }

  @Override public AccountBrokerResponse exchange(AccountBrokerRequest request) {
    Objects.requireNonNull(request, "request");
    long started = System.nanoTime();
    try {
      requireProtocol();
      AccountBrokerRequestParcel parcel = new AccountBrokerRequestParcel();
      // The caller package and certificate sent here are only claims; the service side resolves
      // the real identity from the Binder UID and PackageManager.
      parcel.packageName = request.caller().packageName();
      parcel.certificateSha256 = request.caller().certificateSha256();
      parcel.productId = request.productId();
      parcel.clientId = request.clientId();
      parcel.appId = request.appId();
      parcel.installationId = request.installationId();
      parcel.resourceAudience = request.resourceAudience();
      parcel.scopes = request.scopes().toArray(new String[0]);
      parcel.nonce = request.nonce();
      // The RPC diagnostic is timed separately from started, so it leaves out the protocol check
      // and the parcel building.
      long rpcStarted = System.nanoTime();
      final AccountBrokerResponseParcel value;
      try {
        value = service.exchange(parcel);
        reportDiagnostic("ACCOUNT_BROKER_EXCHANGE_RPC", "binder", "success",
            "", "", rpcStarted, request.scopes().size(), false);
      } catch (RemoteException exception) {
        reportDiagnostic("ACCOUNT_BROKER_EXCHANGE_RPC", "binder", "failure",
            "ACCOUNT_BROKER_TRANSPORT_FAILED", exception.getClass().getSimpleName(),
            rpcStarted, request.scopes().size(), false);
        // The inner handler reports the RPC stage, and the outer handler then reports the whole
        // exchange and maps the exception.
        throw exception;
      }
      // A null reply is reported as ACCOUNT_BROKER_RESPONSE_INVALID, yet null is returned rather
      // than thrown, so callers must handle a null response.
      if (value == null) {
        reportExchange(request, started, "failure", "ACCOUNT_BROKER_RESPONSE_INVALID", "MissingResponse");
        return null;
      }
      AccountBrokerResponse response = new AccountBrokerResponse(
          value.responseId, value.accessToken, value.expiresAtEpochMillis, value.subject,
          value.accountId, value.productId, value.accountSessionId, value.tokenId,
          value.audience, value.appId, value.clientId,
          new LinkedHashSet<>(Arrays.asList(requiredArray(value.scopes))), value.requestNonce);
      reportExchange(request, started, "success", "", "");
      return response;
    } catch (RemoteException exception) {
      AccountBrokerException mapped = transportFailure(exception);
      reportExchange(request, started, "failure", mapped.code(), exception.getClass().getSimpleName());
      throw mapped;
    } catch (RuntimeException exception) {
      reportExchange(request, started, "failure", errorCode(exception), errorType(exception));
      throw exception;
    }
  }

  private void reportExchange(
      AccountBrokerRequest request,
      long started,
      String outcome,
      String code,
      String type) {
    long nanos = System.nanoTime() - started;
    // Elapsed time is floored at 0 and capped at 86,400,000 ms, one day; 2,500,000,000 ns becomes
    // 2500 ms.
    long elapsed = nanos <= 0L ? 0L : Math.min(TimeUnit.NANOSECONDS.toMillis(nanos), 86_400_000L);
    diagnostics.onDiagnostic(new AccountBrokerDiagnostic(
        "ACCOUNT_BROKER_BINDER_EXCHANGE", "binder", "exchange", outcome,
        "not_applicable", elapsed, code, type, request.scopes().size(), false));
  }

  private static String errorCode(Throwable throwable) {
    // Only AccountBrokerException carries a code; any other exception is reported as UNCLASSIFIED.
    return throwable instanceof AccountBrokerException
        ? ((AccountBrokerException) throwable).code() : "UNCLASSIFIED";
  }

  private static String errorType(Throwable throwable) {
    String value = throwable == null ? "Unknown" : throwable.getClass().getSimpleName();
    // The simple class name is reported only if it is a letter followed by at most 63 letters or
    // digits. An anonymous class has an empty simple name, and a name containing "_" or "$" fails
    // the pattern; both are reported as Unknown.
    return value.matches("[A-Za-z][A-Za-z0-9]{0,63}") ? value : "Unknown";
  }

  @Override public void requireActive(AccountSessionReference session) {
    Objects.requireNonNull(session, "session");
    long started = System.nanoTime();
    try {
      requireProtocol();
      AccountSessionReferenceParcel parcel = new AccountSessionReferenceParcel();
      parcel.accountSessionId = session.accountSessionId();
      parcel.tokenId = session.tokenId();
      parcel.accountId = session.accountId();
      parcel.productId = session.productId();
      parcel.appId = session.appId();
      parcel.clientId = session.clientId();
      // The session parcel holds only ids; the service decides what the session's status is.
      int status = service.getSessionStatus(parcel);
      // 1 = active, 2 = revoked
      if (status == 1) {
        reportDiagnostic("ACCOUNT_BROKER_SESSION_STATUS", "session_status", "success",
            "", "", started, 0, false);
        return;
      }
      if (status == 2) {
        reportDiagnostic("ACCOUNT_BROKER_SESSION_STATUS", "session_status", "failure",
            "ACCOUNT_BROKER_SESSION_REVOKED", "", started, 0, false);
        throw new AccountBrokerException(
            "ACCOUNT_BROKER_SESSION_REVOKED", "system Account Broker session is revoked");
      }
      // Any status other than 1 or 2, including 0 or a negative value, is treated as a validation
      // failure and not as active.
      reportDiagnostic("ACCOUNT_BROKER_SESSION_STATUS", "session_status", "failure",
          "ACCOUNT_BROKER_SESSION_VALIDATION_FAILED", "", started, 0, false);
      throw new AccountBrokerException(
          "ACCOUNT_BROKER_SESSION_VALIDATION_FAILED",
          "system Account Broker returned an invalid session status");
    } catch (RemoteException exception) {
      reportDiagnostic("ACCOUNT_BROKER_SESSION_STATUS", "session_status", "failure",
          "ACCOUNT_BROKER_TRANSPORT_FAILED", exception.getClass().getSimpleName(), started, 0, false);
      throw transportFailure(exception);
    } catch (RuntimeException exception) {
      // A protocol mismatch was already reported by requireProtocol, so it is rethrown here
      // without a second session-status diagnostic.
      if (!(exception instanceof AccountBrokerException)
          || !"ACCOUNT_BROKER_PROTOCOL_UNSUPPORTED"
              .equals(((AccountBrokerException) exception).code())) {
        reportDiagnostic("ACCOUNT_BROKER_SESSION_STATUS", "session_status", "failure",
            errorCode(exception), errorType(exception), started, 0, false);
      }
      throw exception;
    }
  }

  private void requireProtocol() throws RemoteException {
    long started = System.nanoTime();
    try {
      // The protocol check costs an extra Binder round trip before every operation, and both
      // success and failure produce a PROTOCOL_CHECK diagnostic.
      if (service.getProtocolVersion() != 1) {
        AccountBrokerException exception = new AccountBrokerException(
            "ACCOUNT_BROKER_PROTOCOL_UNSUPPORTED",
            "system Account Broker protocol version is unsupported");
        reportDiagnostic("ACCOUNT_BROKER_PROTOCOL_CHECK", "protocol", "failure",
            exception.code(), "", started, 0, false);
        throw exception;
      }
      reportDiagnostic("ACCOUNT_BROKER_PROTOCOL_CHECK", "protocol", "success",
          "", "", started, 0, false);
    } catch (RemoteException exception) {
      reportDiagnostic("ACCOUNT_BROKER_PROTOCOL_CHECK", "protocol", "failure",
          "ACCOUNT_BROKER_TRANSPORT_FAILED", exception.getClass().getSimpleName(),
          started, 0, false);
      // The RemoteException is rethrown rather than mapped, so each caller's own handler maps it
      // and records its own operation-level diagnostic.
      throw exception;
    }
  }

  private void reportDiagnostic(
      String operation,
      String stage,
      String outcome,
      String code,
      String type,
      long started,
      int scopeCount,
      boolean awaiting) {
    long nanos = System.nanoTime() - started;
    // This uses the same clamp as reportExchange: negative or zero elapsed time reports 0, and
    // anything longer than a day reports 86,400,000.
    long elapsed = nanos <= 0L ? 0L : Math.min(TimeUnit.NANOSECONDS.toMillis(nanos), 86_400_000L);
    diagnostics.onDiagnostic(new AccountBrokerDiagnostic(
        operation, "binder", stage, outcome, "not_applicable", elapsed, code, type,
        scopeCount, awaiting));
  }

  private static String[] requiredArray(String[] value) {
    if (value == null) {
      throw new AccountBrokerException(
          "ACCOUNT_BROKER_RESPONSE_INVALID", "broker scopes are missing");
    }
    return value;
  }

  private static AccountBrokerException transportFailure(RemoteException exception) {
    return new AccountBrokerException(
        "ACCOUNT_BROKER_TRANSPORT_FAILED", "system Account Broker Binder call failed", exception);
  }
}
