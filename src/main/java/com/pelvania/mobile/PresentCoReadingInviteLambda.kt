/*
 * Passes an initiating scope key and a co-reading session unchanged to MainActivity, which
 * presents the together co-reading invite.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeCoReadingSession

internal class PresentCoReadingInviteLambda(private val activity: MainActivity) : (String, NativeCoReadingSession) -> Unit {
    override fun invoke(initiatingScopeKey: String, session: NativeCoReadingSession) {
        activity.presentTogetherCoReadingInvite(initiatingScopeKey, session)
    }
}
