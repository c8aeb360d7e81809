/*
 * Forwards each invoke to EndpointIdStore.ensure() and returns that String result unchanged.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.EndpointIdStore

internal class FromContextPlatformEndpointId(
    private val endpointIdStore: EndpointIdStore,
) : () -> String {
    override fun invoke() = endpointIdStore.ensure()
}
