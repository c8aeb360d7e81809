/*
 * Supplies the endpoint id, calling the store's ensure on every call.
 */
package com.pelvania.mobile.handbook.journal

import com.pelvania.mobile.auth.EndpointIdStore

private class EndpointIdProvider(
  private val endpointIdStore: EndpointIdStore,
) : () -> String {
  override fun invoke(): String = endpointIdStore.ensure()
}
