/*
 * Reads the runtime config on each call and returns its API URL.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.runtime.RuntimeConfigProvider

fun apiUrl(provider: RuntimeConfigProvider): String = provider.read().apiUrl
