/*
 * Supplies the endpoint ID as a zero-argument function by calling the store's ensure on every
 * invocation.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.EndpointIdStore

internal class RelationshipBindingRepositoryEndpointIdProvider(
    private val endpointIdStore: EndpointIdStore,
) : () -> String {
    override fun invoke(): String = endpointIdStore.ensure()
}
