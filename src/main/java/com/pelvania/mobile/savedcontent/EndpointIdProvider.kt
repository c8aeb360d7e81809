package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.auth.EndpointIdStore

/**
 * endpointId 只从 EndpointIdStore 获取。
 * Delegates to ensure() on each call; this class keeps no copy of the id.
 */
internal class EndpointIdProvider(private val endpointIdStore: EndpointIdStore) : () -> String {
    override fun invoke(): String = endpointIdStore.ensure()
}
