/*
 * Reads the scope from a shared atomic reference on every call, so later updates to that reference
 * show up in later calls.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.lifecapsule.coshoot.CoShootScope

import java.util.concurrent.atomic.AtomicReference

private class ExportScopeGetter(
    private val scopeRef: AtomicReference<CoShootScope>,
) : () -> CoShootScope {
    override fun invoke() = scopeRef.get()
}
