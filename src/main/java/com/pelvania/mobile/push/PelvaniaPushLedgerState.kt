/*
 * Lists the lifecycle states a push ledger entry can be in.
 */
package com.pelvania.mobile.push

enum class PelvaniaPushLedgerState {
  POST_PENDING,
  OS_POSTED,
  PRESENTED,
  OS_POST_FAILED,
  SUPPRESSED,
  DISMISSED,
  CONSUMED,
  RESOLVED,
  EXPIRED,
}
