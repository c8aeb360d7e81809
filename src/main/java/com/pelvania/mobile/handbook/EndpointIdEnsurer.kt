/*
 * Returns whatever the endpoint ID store's ensure call yields on each invocation.
 */
package com.pelvania.mobile.handbook

import com.pelvania.mobile.auth.EndpointIdStore

private class EndpointIdEnsurer(
    private val endpointIdStore: EndpointIdStore,
) : () -> String {
    override fun invoke(): String = endpointIdStore.ensure()
}
