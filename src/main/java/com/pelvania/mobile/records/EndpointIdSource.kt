package com.pelvania.mobile.records

import com.pelvania.mobile.auth.EndpointIdStore

/** Supplies the endpoint id, creating it if needed. */
internal class EndpointIdSource(
    private val endpointIdStore: EndpointIdStore,
) : () -> String {
    /**
     * Called per invocation, so the id is never held by this source.
     */
    override fun invoke(): String {
        return endpointIdStore.ensure()
    }
}
