package com.pelvania.mobile.plan

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

internal class PelvaniaContractScopeContext(
    val authorityHeaders: Map<String, String>
) : AbstractCoroutineContextElement(Key) {
    /**
     * The companion is the key, so context[PelvaniaContractScopeContext] finds this element.
     */
    companion object Key : CoroutineContext.Key<PelvaniaContractScopeContext>
}
