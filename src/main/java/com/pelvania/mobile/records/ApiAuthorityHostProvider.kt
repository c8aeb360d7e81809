/*
 * Exposes the configured API authority host as a function, rereading runtime configuration on each
 * call.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.runtime.RuntimeConfigProvider

internal class ApiAuthorityHostProvider(
  private val runtimeConfigProvider: RuntimeConfigProvider,
) : () -> String {
  override fun invoke(): String = runtimeConfigProvider.read().apiAuthorityHost
}
