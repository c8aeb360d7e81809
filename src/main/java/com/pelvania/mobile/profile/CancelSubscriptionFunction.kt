/*
 * Cancels the current subscription by passing the caller's access token straight to the commerce
 * repository and returning the snapshot it yields.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.commerce.PelvaniaCommerceRepository
import com.pelvania.mobile.commerce.PelvaniaCommerceSubscriptionSnapshot

internal class CancelSubscriptionFunction(
    private val repository: PelvaniaCommerceRepository,
) {
    suspend operator fun invoke(accessToken: String): PelvaniaCommerceSubscriptionSnapshot {
        return repository.cancelSubscription(accessToken)
    }
}
