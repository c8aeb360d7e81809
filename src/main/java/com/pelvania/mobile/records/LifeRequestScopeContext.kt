/*
 * Coroutine context element holding a request's captured authority headers and relationship
 * segment ID, found through its companion Key.
 */
package com.pelvania.mobile.records

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

internal class LifeRequestScopeContext(
    val authorityHeaders: Map<String, String>,
    val relationshipSegmentId: String?,
) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<LifeRequestScopeContext>
}
