/*
 * Supplies the endpoint id through the store's ensure call, exactly as EndpointIdReader does.
 */
package com.pelvania.mobile.plan

import com.pelvania.mobile.auth.EndpointIdStore

internal class PlatformEndpointIdReader(
    private val endpointIdStore: EndpointIdStore,
) : () -> String {
    override fun invoke(): String = endpointIdStore.ensure()
}
