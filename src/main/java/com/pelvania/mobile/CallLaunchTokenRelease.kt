/*
 * Releases a call launch token back to the activity's token store when invoked.
 */
package com.pelvania.mobile

internal class CallLaunchTokenRelease(
  private val launchToken: String?,
  private val expectedLaunchIdentity: String?,
  private val activity: MainActivity,
) : () -> Unit {
  override fun invoke() {
    release()
  }

  fun release() {
    // Does nothing unless both the token and the expected identity are non-null.
    launchToken?.let { token ->
      if (expectedLaunchIdentity != null) activity.callActionLaunchTokenStore.release(token, expectedLaunchIdentity)
    }
  }
}
