/*
 * Route callback that takes a flag and an id and ignores both.
 */
package com.pelvania.mobile.app

private object SharedMomentsRouteNoOp : (Boolean, Long) -> Unit {
    override fun invoke(suggestAudience: Boolean, scrollToId: Long) = Unit
}
