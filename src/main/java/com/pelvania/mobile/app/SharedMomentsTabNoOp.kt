/*
 * Accepts a tab and does nothing with it.
 */
package com.pelvania.mobile.app

private object SharedMomentsTabNoOp : (SharedMomentsChromeTab) -> Unit {
    override fun invoke(p1: SharedMomentsChromeTab) {
        Unit
    }
}
