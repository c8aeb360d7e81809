/*
 * Returns a lambda that rereads the runtime config's authority host on each call.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.runtime.RuntimeConfigProvider

internal fun apiAuthorityHostProvider(runtimeConfigProvider: RuntimeConfigProvider): () -> String =
    { runtimeConfigProvider.read().apiAuthorityHost }
