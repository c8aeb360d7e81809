/*
 * Revokes one account identity in the push launch token store by passing it straight through.
 */
package com.pelvania.mobile

import com.pelvania.mobile.push.PelvaniaPushLaunchTokenStore

fun revokePushIdentity(
    store: PelvaniaPushLaunchTokenStore,
    accountIdentity: String,
) {
    store.revokeIdentity(accountIdentity)
}
