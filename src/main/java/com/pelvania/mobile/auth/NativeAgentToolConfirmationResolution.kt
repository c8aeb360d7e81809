/*
 * Carries a resolution state, with an optional retry time, error code and deferred flag.
 */
package com.pelvania.mobile.auth

data class NativeAgentToolConfirmationResolution(
  val state: String,
  val retryAt: String? = null,
  val errorCode: String? = null,
  val deferred: Boolean? = null
)
