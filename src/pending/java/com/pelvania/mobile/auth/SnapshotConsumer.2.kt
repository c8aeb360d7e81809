package com.pelvania.mobile.auth

/** Snapshot callback that ignores the snapshot. */
internal val ignoreSnapshot: (NativeAuthSessionSnapshot) -> Unit = {}
