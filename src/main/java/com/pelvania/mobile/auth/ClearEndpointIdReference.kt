/*
 * Adapts EndpointIdStore.clear to a no-argument function object that clears the store on each
 * call.
 */
package com.pelvania.mobile.auth

private class ClearEndpointIdReference(private val receiver: EndpointIdStore) : () -> Unit {
    override operator fun invoke() = receiver.clear()
}
