/*
 * Exposes the token store's durable revocation for one account and session pair as a two-argument
 * function, with the account id first and the session id second, both passed straight through.
 */
package com.pelvania.mobile

import com.pelvania.mobile.push.PelvaniaPushLaunchTokenRevocation
import com.pelvania.mobile.push.PelvaniaPushLaunchTokenStore

internal class PushLaunchTokenAccountSessionRevoker(
    private val receiver: PelvaniaPushLaunchTokenStore,
) : (String, String) -> PelvaniaPushLaunchTokenRevocation {
    override fun invoke(accountId: String, sessionId: String): PelvaniaPushLaunchTokenRevocation {
        return receiver.revokeForAccountSessionDurably(accountId, sessionId)
    }
}
