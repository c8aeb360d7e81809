package com.pelvania.mobile.chat

import com.pelvania.mobile.runtime.RuntimeConfigProvider

/**
 * Calls read() on every invocation instead of capturing the host once.
 */
internal fun apiAuthorityHostProvider(runtimeConfigProvider: RuntimeConfigProvider): () -> String = {
    runtimeConfigProvider.read().apiAuthorityHost
}
