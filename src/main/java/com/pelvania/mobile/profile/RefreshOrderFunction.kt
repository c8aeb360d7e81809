/*
 * Reloads one order by its id through the repository's refreshOrder extension and returns the
 * resulting order snapshot; no access token is passed.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.commerce.PelvaniaCommerceOrderSnapshot
import com.pelvania.mobile.commerce.PelvaniaCommerceRepository
import com.pelvania.mobile.commerce.refreshOrder

internal class RefreshOrderFunction(
    private val repository: PelvaniaCommerceRepository,
) {
    suspend operator fun invoke(orderId: String): PelvaniaCommerceOrderSnapshot {
        return repository.refreshOrder(orderId)
    }
}
