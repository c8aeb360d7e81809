/*
 * Acts as a session refresh function that never returns normally, whatever snapshot it receives.
 */
package com.pelvania.mobile.handbook

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class RefreshSessionNotConfigured : suspend (NativeAuthSessionSnapshot) -> Nothing {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot): Nothing {
        // error() throws IllegalStateException with this message.
        error("RelationshipHandbookRepository.refreshSession is not configured")
    }
}
