/*
 * Declares the storage contract for a per-account push notification ledger keyed by notification
 * identity. begin admits an entry, the mark methods record what happened to it, and the consume
 * and clear methods return the entries they affect. Every Durably variant is a default that calls
 * its plain counterpart first and then wraps the result in a transition carrying isDurable. An
 * implementation therefore only has to supply the plain methods. The durable flag describes the
 * implementation as a whole, not whether a particular write reached storage.
 */
package com.pelvania.mobile.push

interface PelvaniaPushLedgerPort {
  /**
   * Copied unchanged into every transition that the Durably defaults build, so it cannot differ
   * between calls on the same ledger.
   */
  val isDurable: Boolean

  fun accountIds(): Set<String>

  /**
   * aggregateVersion is the only parameter after groupKey without a default. A caller that skips
   * contentId, occurredAt or resolvesClearIdentity must therefore pass it as a named argument.
   */
  fun begin(
    accountId: String,
    identity: String,
    notificationId: Int,
    groupKey: String,
    contentId: String? = null,
    occurredAt: String? = null,
    resolvesClearIdentity: String? = null,
    aggregateVersion: Long,
    aggregateIdentity: String? = null,
    sessionId: String? = null,
    launchTokenIdentity: String? = null,
  ): PelvaniaPushLedgerAdmission

  /**
   * Arguments are forwarded positionally in declared order, and most are String?. Any change to
   * begin's parameter order must be mirrored here, or values would land in the wrong parameters
   * without a compile error.
   */
  fun beginDurably(
    accountId: String,
    identity: String,
    notificationId: Int,
    groupKey: String,
    contentId: String? = null,
    occurredAt: String? = null,
    resolvesClearIdentity: String? = null,
    aggregateVersion: Long,
    aggregateIdentity: String? = null,
    sessionId: String? = null,
    launchTokenIdentity: String? = null,
  ): PelvaniaPushLedgerTransition<PelvaniaPushLedgerAdmission> =
    PelvaniaPushLedgerTransition(
      begin(
        accountId,
        identity,
        notificationId,
        groupKey,
        contentId,
        occurredAt,
        resolvesClearIdentity,
        aggregateVersion,
        aggregateIdentity,
        sessionId,
        launchTokenIdentity,
      ),
      isDurable,
    )

  fun clearAccount(accountId: String): List<PelvaniaPushLedgerEntry>

  fun clearAccountDurably(accountId: String): PelvaniaPushLedgerTransition<List<PelvaniaPushLedgerEntry>> =
    PelvaniaPushLedgerTransition(clearAccount(accountId), isDurable)

  fun clearGroup(
    accountId: String,
    groupKey: String,
  ): List<PelvaniaPushLedgerEntry>

  fun clearGroupDurably(
    accountId: String,
    groupKey: String,
  ): PelvaniaPushLedgerTransition<List<PelvaniaPushLedgerEntry>> =
    PelvaniaPushLedgerTransition(clearGroup(accountId, groupKey), isDurable)

  fun clearSession(
    accountId: String,
    sessionId: String,
  ): List<PelvaniaPushLedgerEntry>

  fun clearSessionDurably(
    accountId: String,
    sessionId: String,
  ): PelvaniaPushLedgerTransition<List<PelvaniaPushLedgerEntry>> =
    PelvaniaPushLedgerTransition(clearSession(accountId, sessionId), isDurable)

  /**
   * Returns at most one entry for an exact identity, while consumeContent returns a list for
   * everything matched by a contentId.
   */
  fun consume(
    accountId: String,
    identity: String,
  ): PelvaniaPushLedgerEntry?

  fun consumeContent(
    accountId: String,
    contentId: String,
  ): List<PelvaniaPushLedgerEntry>

  fun consumeContentDurably(
    accountId: String,
    contentId: String,
  ): PelvaniaPushLedgerTransition<List<PelvaniaPushLedgerEntry>> =
    PelvaniaPushLedgerTransition(consumeContent(accountId, contentId), isDurable)

  fun consumeDurably(
    accountId: String,
    identity: String,
  ): PelvaniaPushLedgerTransition<PelvaniaPushLedgerEntry?> =
    PelvaniaPushLedgerTransition(consume(accountId, identity), isDurable)

  fun entries(accountId: String): List<PelvaniaPushLedgerEntry>

  fun isTerminal(
    accountId: String,
    identity: String,
  ): Boolean

  fun markPresented(
    accountId: String,
    identity: String,
  )

  /**
   * markPresented runs before the transition is built, so any exception it throws propagates and
   * no transition is returned.
   */
  fun markPresentedDurably(
    accountId: String,
    identity: String,
  ): PelvaniaPushLedgerTransition<Unit> {
    markPresented(accountId, identity)
    return PelvaniaPushLedgerTransition(Unit, isDurable)
  }

  /**
   * Unlike the other mark methods, this one has a no-op default. An implementation that does not
   * override it records nothing, yet markOsPostedDurably still reports isDurable.
   */
  fun markOsPosted(
    accountId: String,
    identity: String,
  ) = Unit

  fun markOsPostedDurably(
    accountId: String,
    identity: String,
  ): PelvaniaPushLedgerTransition<Unit> {
    markOsPosted(accountId, identity)
    return PelvaniaPushLedgerTransition(Unit, isDurable)
  }

  fun markPostFailed(
    accountId: String,
    identity: String,
  )

  fun markPostFailedDurably(
    accountId: String,
    identity: String,
  ): PelvaniaPushLedgerTransition<Unit> {
    markPostFailed(accountId, identity)
    return PelvaniaPushLedgerTransition(Unit, isDurable)
  }

  fun markSuppressed(
    accountId: String,
    identity: String,
  )

  fun markSuppressedDurably(
    accountId: String,
    identity: String,
  ): PelvaniaPushLedgerTransition<Unit> {
    markSuppressed(accountId, identity)
    return PelvaniaPushLedgerTransition(Unit, isDurable)
  }
}
