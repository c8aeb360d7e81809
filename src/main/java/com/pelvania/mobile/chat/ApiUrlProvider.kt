/*
 * Returns a lambda that rereads the runtime config's API URL on each call.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.runtime.RuntimeConfigProvider

internal fun apiUrlProvider(runtimeConfigProvider: RuntimeConfigProvider): () -> String =
    { runtimeConfigProvider.read().apiUrl }
