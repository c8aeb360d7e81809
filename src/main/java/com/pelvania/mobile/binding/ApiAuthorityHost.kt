/*
 * Reads the runtime config and returns its API authority host.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.runtime.RuntimeConfigProvider

fun apiAuthorityHost(provider: RuntimeConfigProvider): String = provider.read().apiAuthorityHost
