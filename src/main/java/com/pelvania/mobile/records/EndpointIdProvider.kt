/*
 * Supplies the endpoint id as a function, delegating each call to the store's ensure.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.EndpointIdStore

internal class EndpointIdProvider(
  private val endpointIdStore: EndpointIdStore,
) : () -> String {
  override fun invoke(): String = endpointIdStore.ensure()
}
