/*
 * Immutable result of one decide call: the decisions the server recorded, the current consent
 * state after them, and optional session revocation details.
 */
package com.platform.sdk.consent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AccountConsentDecisionResult {
  private final List<AccountConsentRecordedDecision> decisions;
  private final List<AccountConsentCurrent> current;
  private final String revocationStatus;
  /**
   * Boxed so that a missing value can be held as null; the constructor rejects negative counts.
   */
  private final Long sessionsRevoked;
  private final Boolean reauthenticationRequired;

  AccountConsentDecisionResult(List<AccountConsentRecordedDecision> decisions, List<AccountConsentCurrent> current, String revocationStatus, Long sessionsRevoked, Boolean reauthenticationRequired, boolean requireCompletedRevocation) {
    if (sessionsRevoked != null && sessionsRevoked < 0) throw new IllegalArgumentException("sessions_revoked is invalid");
    // When the flag is set, revocation_status must be exactly "completed", sessions_revoked must
    // be present (zero is allowed) and reauthentication_required must be Boolean.TRUE; a null or
    // false flag fails. Example: "completed", 0, true passes.
    if (requireCompletedRevocation && (!"completed".equals(revocationStatus) || sessionsRevoked == null || !Boolean.TRUE.equals(reauthenticationRequired))) throw new IllegalArgumentException("required Phone Consent withdrawal must complete session revocation");
    // Both lists are copied and wrapped, so later changes to the caller's lists don't show
    // through, and the lists the getters return cannot be modified.
    this.decisions = Collections.unmodifiableList(new ArrayList<AccountConsentRecordedDecision>(decisions));
    this.current = Collections.unmodifiableList(new ArrayList<AccountConsentCurrent>(current));
    this.revocationStatus = revocationStatus; this.sessionsRevoked = sessionsRevoked; this.reauthenticationRequired = reauthenticationRequired;
  }
  public List<AccountConsentRecordedDecision> decisions() { return decisions; }
  public List<AccountConsentCurrent> current() { return current; }
  public String revocationStatus() { return revocationStatus; }
  public Long sessionsRevoked() { return sessionsRevoked; }
  public Boolean reauthenticationRequired() { return reauthenticationRequired; }
}
