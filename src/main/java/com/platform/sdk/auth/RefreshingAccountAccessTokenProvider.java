/*
 * Hands out the token of one cached access session. It acquires a new session when none is cached
 * or the cached one is within the refresh leeway of expiry, and once more when reading the token
 * reports a transport failure. Every acquisition, successful or not, is reported to the
 * diagnostics listener with a reason, elapsed time and error classification. Both public methods
 * are synchronized on the instance, so concurrent callers wait for one acquisition and invalidate
 * cannot interleave with a refresh.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.InvalidatablePlatformAccessTokenProvider;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/** Caches one Account token and refreshes it through a caller-supplied acquire function. */
public final class RefreshingAccountAccessTokenProvider implements InvalidatablePlatformAccessTokenProvider {

    /**
     * This is 30 seconds; any leeway must lie from 0 inclusive to 300_000 ms (five minutes)
     * exclusive.
     */
    public static final long DEFAULT_REFRESH_LEEWAY_MILLIS = 30_000L;

    private final Supplier<AccountAccessSession> acquire;
    private final LongSupplier clock;
    private final AccountBrokerDiagnosticListener diagnostics;
    private final long refreshLeewayMillis;
    /**
     * Null until the first call and again after invalidate; guarded by the instance lock.
     */
    private AccountAccessSession current;

    public RefreshingAccountAccessTokenProvider(Supplier<AccountAccessSession> acquire, LongSupplier clock) {
        this(acquire, clock, DEFAULT_REFRESH_LEEWAY_MILLIS, AccountBrokerDiagnosticListener.NONE);
    }

    public RefreshingAccountAccessTokenProvider(
        Supplier<AccountAccessSession> acquire, LongSupplier clock, AccountBrokerDiagnosticListener diagnostics) {
        this(acquire, clock, DEFAULT_REFRESH_LEEWAY_MILLIS, diagnostics);
    }

    public RefreshingAccountAccessTokenProvider(
        Supplier<AccountAccessSession> acquire, LongSupplier clock, long refreshLeewayMillis) {
        this(acquire, clock, refreshLeewayMillis, AccountBrokerDiagnosticListener.NONE);
    }

    public RefreshingAccountAccessTokenProvider(
        Supplier<AccountAccessSession> acquire,
        LongSupplier clock,
        long refreshLeewayMillis,
        AccountBrokerDiagnosticListener diagnostics) {
        this.acquire = Objects.requireNonNull(acquire, "acquire");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
        if (refreshLeewayMillis < 0 || refreshLeewayMillis >= 300_000L) {
            throw new IllegalArgumentException("refreshLeewayMillis is invalid");
        }
        this.refreshLeewayMillis = refreshLeewayMillis;
    }

    @Override
    public synchronized String accessToken() {
        long now = clock.getAsLong();
        // Refreshes when the remaining lifetime is at most the leeway: expiry 100_000, now 70_000
        // and leeway 30_000 leave 30_000, which triggers an acquire with reason "expiring".
        if (current == null || current.expiresAtEpochMillis() - now <= refreshLeewayMillis) {
            current = acquireAndReport(now, current == null ? "initial" : "expiring", false);
        }
        // Reading the token can itself throw. A transport failure gets exactly one fresh acquire
        // with a new clock reading. Any error from that retry, or any other broker code,
        // propagates to the caller.
        try {
            return current.accessToken();
        } catch (AccountBrokerException error) {
            if ("ACCOUNT_BROKER_TRANSPORT_FAILED".equals(error.code())) {
                current = acquireAndReport(clock.getAsLong(), "transport_failure", true);
                return current.accessToken();
            }
            throw error;
        }
    }

    @Override
    public synchronized void invalidate() {
        current = null;
    }

    /**
     * Checks expiry against the time read before acquiring, so a session that expires inside the
     * leeway is still accepted and the next call acquires again.
     */
    private AccountAccessSession acquireValidSession(long now) {
        AccountAccessSession acquired = Objects.requireNonNull(acquire.get(), "acquired session");
        if (acquired.expiresAtEpochMillis() <= now) {
            throw new AccountBrokerException("ACCOUNT_ACCESS_TOKEN_EXPIRED",
                "acquired Account access session is expired");
        }
        return acquired;
    }

    /**
     * On failure the diagnostic carries a scope count of 0 and the error is rethrown unchanged. A
     * runtime exception thrown by the listener on the success path is also caught here and
     * reported as a failure.
     */
    private AccountAccessSession acquireAndReport(
        long now, String reason, boolean afterTransportFailure) {
        long started = System.nanoTime();
        try {
            AccountAccessSession acquired = acquireValidSession(now);
            diagnostics.onDiagnostic(new AccountBrokerDiagnostic(
                "ACCOUNT_BROKER_TOKEN_ACQUIRE", "token_provider", "acquire",
                "success", reason, elapsedMillis(started), "", "",
                acquired.scopes().size(), afterTransportFailure));
            return acquired;
        } catch (RuntimeException error) {
            diagnostics.onDiagnostic(new AccountBrokerDiagnostic(
                "ACCOUNT_BROKER_TOKEN_ACQUIRE", "token_provider", "acquire",
                "failure", reason, elapsedMillis(started), errorCode(error),
                errorType(error), 0, afterTransportFailure));
            throw error;
        }
    }

    /**
     * A negative or zero nanoTime difference becomes 0, and the result is capped at 86_400_000 ms,
     * which is one day.
     */
    private static long elapsedMillis(long started) {
        long elapsed = System.nanoTime() - started;
        if (elapsed <= 0) {
            return 0L;
        }
        return Math.min(TimeUnit.NANOSECONDS.toMillis(elapsed), 86_400_000L);
    }

    /**
     * Walks the cause chain so a broker code wrapped inside another exception is still reported;
     * anything else becomes UNCLASSIFIED.
     */
    private static String errorCode(Throwable error) {
        Throwable cursor = error;
        while (cursor != null) {
            if (cursor instanceof AccountBrokerException) {
                return ((AccountBrokerException) cursor).code();
            }
            cursor = cursor.getCause();
        }
        return "UNCLASSIFIED";
    }

    /**
     * Only simple names of 1-64 letters and digits starting with a letter are reported. Anonymous
     * classes, whose simple name is empty, become Unknown.
     */
    private static String errorType(Throwable error) {
        String name = error == null ? "Unknown" : error.getClass().getSimpleName();
        return name.matches("[A-Za-z][A-Za-z0-9]{0,63}") ? name : "Unknown";
    }
}
