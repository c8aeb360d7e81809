package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.auth.EndpointIdStore

/** endpointId 只从 EndpointIdStore 获取。 */
class EndpointIdProvider(
    private val endpointIdStore: EndpointIdStore,
) : () -> String {
    /**
     * Calls ensure() on every invocation; this provider keeps no copy of the id.
     */
    override fun invoke(): String = endpointIdStore.ensure()
}
