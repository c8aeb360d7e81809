package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.EndpointIdStore

/**
 * ensure() runs on each invocation of the lambda, not when the provider is built.
 */
internal fun endpointIdProvider(endpointIdStore: EndpointIdStore): () -> String = {
    endpointIdStore.ensure()
}
