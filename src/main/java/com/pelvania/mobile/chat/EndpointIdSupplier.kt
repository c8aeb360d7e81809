/*
 * Supplies the endpoint id as a no-argument function, calling the store's ensure on every call.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.EndpointIdStore

internal class EndpointIdSupplier(
    private val endpointIdStore: EndpointIdStore,
) : () -> String {
    override fun invoke(): String = endpointIdStore.ensure()
}
