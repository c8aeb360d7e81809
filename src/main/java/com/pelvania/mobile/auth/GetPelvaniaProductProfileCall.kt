package com.pelvania.mobile.auth

private class GetPelvaniaProductProfileCall {
    suspend operator fun invoke(
        @Suppress("UNUSED_PARAMETER")
        snapshot: NativeAuthSessionSnapshot,
    ): NativeAuthSessionSnapshot {
        // The snapshot is unread; unsupported("getPelvaniaProductProfile") decides the returned
        // page.
        return unsupported("getPelvaniaProductProfile")
    }
}
