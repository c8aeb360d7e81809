/*
 * Passes a slot retry to the co-shoot view model, or ignores it when interaction was inactive; the
 * flag is fixed when the handler is built.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.lifecapsule.coshoot.CoShootSlotKey
import com.pelvania.mobile.lifecapsule.coshoot.CoShootViewModel

internal class SharedMomentsRetryHandler(
    private val coShootInteractionActive: Boolean,
    private val coShootViewModel: CoShootViewModel,
) : Function1<CoShootSlotKey, Unit> {
    override fun invoke(key: CoShootSlotKey) {
        if (coShootInteractionActive) {
            coShootViewModel.retrySlot(key)
        }
    }
}
