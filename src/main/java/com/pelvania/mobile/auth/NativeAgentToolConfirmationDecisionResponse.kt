/*
 * Holds the outcome of a tool confirmation decision: the confirmation projection, an optional
 * receipt and resolution, and a replayed flag.
 */
package com.pelvania.mobile.auth

data class NativeAgentToolConfirmationDecisionResponse(
  val confirmation: NativeAgentToolConfirmationProjection,
  val decisionReceipt: NativeAgentToolConfirmationDecisionReceipt? = null,
  val replayed: Boolean,
  val resolution: NativeAgentToolConfirmationResolution? = null
)
