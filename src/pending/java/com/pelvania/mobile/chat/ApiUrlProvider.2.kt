package com.pelvania.mobile.chat

import com.pelvania.mobile.runtime.RuntimeConfigProvider

/**
 * Calls read() on every invocation instead of capturing apiUrl once.
 */
internal fun apiUrlProvider(runtimeConfigProvider: RuntimeConfigProvider): () -> String = {
    runtimeConfigProvider.read().apiUrl
}
