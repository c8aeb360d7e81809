/*
 * Supplies the API authority host from the runtime config, reading the config again on every call.
 */
package com.pelvania.mobile.handbook.journal

import com.pelvania.mobile.runtime.RuntimeConfigProvider

private class ApiAuthorityHostProvider(
  private val runtimeConfigProvider: RuntimeConfigProvider,
) : () -> String {
  override fun invoke(): String = runtimeConfigProvider.read().apiAuthorityHost
}
