package com.pelvania.mobile.records

import com.pelvania.mobile.mirror.AppMirrorSnapshot
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.withContext

/**
 * A null scope runs block as is; otherwise block sees the scope's headers, plus its trimmed
 * spaceId for relationship scopes only.
 */
private suspend fun <T> withCapturedLifeRequestScope(
    expectedScope: LifeCapsuleRequestScope?,
    block: suspend () -> T,
): T {
    if (expectedScope == null) return block()
    val authorityHeaders = expectedScope.authorityHeaders()
    val relationshipSegmentId =
        if (expectedScope.scopeKind == LifeCapsuleScopeKind.RELATIONSHIP) {
            expectedScope.spaceId?.trim()
        } else {
            null
        }
    return withContext(
        LifeRequestScopeContext(
            authorityHeaders = authorityHeaders,
            relationshipSegmentId = relationshipSegmentId,
        ),
    ) {
        block()
    }
}

/**
 * Headers from an enclosing captured scope take precedence over the app mirror.
 */
private suspend fun capturedLifeAuthorityHeaders(
    appMirrorReader: () -> AppMirrorSnapshot,
): Map<String, String> =
    coroutineContext[LifeRequestScopeContext.Key]?.authorityHeaders
        ?: appMirrorReader().relationshipAuthorityHeaders()

// A captured scope wins even when it carries no relationship segment.
private suspend fun capturedLifeRelationshipSegmentId(
    appMirrorReader: () -> AppMirrorSnapshot,
): String? {
    val context = coroutineContext[LifeRequestScopeContext.Key]
    return if (context != null) {
        context.relationshipSegmentId
    } else {
        appMirrorReader().activeRelationshipSpaceIdOrNull()
    }
}

/**
 * Always throws; the Nothing type lets callers use it as an expression.
 */
private fun unsupported(methodName: String): Nothing =
    throw UnsupportedOperationException("LifeFeaturesTransportRepository missing dependency for $methodName")
