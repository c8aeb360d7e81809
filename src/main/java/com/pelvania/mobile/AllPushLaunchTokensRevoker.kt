/*
 * Exposes the push launch token store's revokeAllDurably as a no-argument function and returns the
 * store's revocation result unchanged.
 */
package com.pelvania.mobile

import com.pelvania.mobile.push.PelvaniaPushLaunchTokenRevocation
import com.pelvania.mobile.push.PelvaniaPushLaunchTokenStore

internal class AllPushLaunchTokensRevoker(
    private val receiver: PelvaniaPushLaunchTokenStore,
) : () -> PelvaniaPushLaunchTokenRevocation {
    override fun invoke(): PelvaniaPushLaunchTokenRevocation = receiver.revokeAllDurably()
}
