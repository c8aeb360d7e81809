/*
 * Returns the endpoint id from the store's ensure call on each invocation.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.EndpointIdStore

internal class EndpointIdEnsurer(private val receiver: EndpointIdStore) : () -> String {
  override fun invoke(): String = receiver.ensure()
}
