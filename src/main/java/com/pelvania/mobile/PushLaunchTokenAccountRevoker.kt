/*
 * Exposes durable per-account revocation of push launch tokens as a function of the account id,
 * and returns the store's revocation result as is.
 */
package com.pelvania.mobile

import com.pelvania.mobile.push.PelvaniaPushLaunchTokenRevocation
import com.pelvania.mobile.push.PelvaniaPushLaunchTokenStore

internal class PushLaunchTokenAccountRevoker(
    private val receiver: PelvaniaPushLaunchTokenStore,
) : (String) -> PelvaniaPushLaunchTokenRevocation {
    override fun invoke(accountId: String): PelvaniaPushLaunchTokenRevocation = receiver.revokeForAccountDurably(accountId)
}
