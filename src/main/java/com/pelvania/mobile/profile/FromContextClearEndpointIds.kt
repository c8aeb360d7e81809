/*
 * Adapts EndpointIdStore.clear() into a no-argument Unit function for callers.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.EndpointIdStore

internal class FromContextClearEndpointIds(
    private val store: EndpointIdStore,
) : () -> Unit {
    override fun invoke() = store.clear()
}
