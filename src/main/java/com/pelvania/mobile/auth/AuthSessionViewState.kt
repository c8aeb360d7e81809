/*
 * Immutable view state for native auth; its defaults give OTP mode, no session or notice, and idle
 * profile hydration without an error message.
 */
package com.pelvania.mobile.auth

import com.pelvania.mobile.ui.NativeAuthMode

data class AuthSessionViewState(
  val mode: NativeAuthMode = NativeAuthMode.OTP,
  val currentSession: NativeAuthSessionSnapshot? = null,
  val noticeMessage: String? = null,
  val profileHydrationState: NativeAuthProfileHydrationState = NativeAuthProfileHydrationState.IDLE,
  val profileHydrationErrorMessage: String? = null,
)
