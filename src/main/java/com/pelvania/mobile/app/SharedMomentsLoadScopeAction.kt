/*
 * Asks the view model to load a fixed co-shoot scope when interaction is active.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.lifecapsule.coshoot.CoShootScope
import com.pelvania.mobile.lifecapsule.coshoot.CoShootViewModel

internal class SharedMomentsLoadScopeAction(
    private val coShootInteractionActive: Boolean,
    private val coShootViewModel: CoShootViewModel,
    private val scope: CoShootScope,
) : () -> Unit {
    /**
     * Scope and flag are fixed at construction; when the flag is false, the call does nothing.
     */
    override fun invoke() {
        if (coShootInteractionActive) {
            coShootViewModel.load(scope)
        }
    }
}
