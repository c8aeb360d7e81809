/*
 * Returns a lambda that calls the endpoint ID store's ensure on each use.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.EndpointIdStore

internal fun endpointIdProvider(endpointIdStore: EndpointIdStore): () -> String =
    { endpointIdStore.ensure() }
