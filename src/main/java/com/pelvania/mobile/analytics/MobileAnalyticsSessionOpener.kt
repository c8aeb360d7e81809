/*
 * Single-method interface that asynchronously opens an analytics session for an account snapshot.
 */
package com.pelvania.mobile.analytics

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import java.util.concurrent.CompletableFuture

fun interface MobileAnalyticsSessionOpener {
    fun open(session: NativeAuthSessionSnapshot): CompletableFuture<Unit>
}
