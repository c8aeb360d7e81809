/*
 * Outcome of one delivery attempt: posted, suppressed by policy, or failed.
 */
package com.pelvania.mobile.push

enum class PelvaniaPushNotificationDeliveryResult {
  POSTED,
  SUPPRESSED_BY_POLICY,
  FAILED,
}
