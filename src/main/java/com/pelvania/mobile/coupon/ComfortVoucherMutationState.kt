/*
 * Lists the lifecycle states a voucher mutation can be in, from preparation and submission to
 * success, failure or conflict.
 */
package com.pelvania.mobile.coupon

enum class ComfortVoucherMutationState {
  PREPARED,
  SUBMITTING,
  OUTCOME_UNKNOWN,
  SUCCEEDED,
  SUCCEEDED_SYNC_PENDING,
  FAILED_BEFORE_SUBMIT,
  CONFLICT
}
