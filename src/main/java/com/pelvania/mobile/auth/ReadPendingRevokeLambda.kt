package com.pelvania.mobile.auth

/** Reads the session waiting to be revoked, or null when there is no store or no pending record. */
private class ReadPendingRevokeLambda(
    private val store: PendingSessionRevokeStore?,
) : () -> NativeAuthSessionSnapshot? {
    /**
     * A missing store and a missing record both give null, so callers cannot tell them apart.
     */
    override operator fun invoke(): NativeAuthSessionSnapshot? =
        store?.read()?.session
}
