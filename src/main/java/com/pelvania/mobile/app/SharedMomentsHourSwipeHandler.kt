/*
 * Passes an hour swipe to the co-shoot view model, or drops it when interaction was inactive at
 * construction, since that flag is captured once.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.lifecapsule.coshoot.CoShootHourSwipe
import com.pelvania.mobile.lifecapsule.coshoot.CoShootViewModel

internal class SharedMomentsHourSwipeHandler(
    private val coShootInteractionActive: Boolean,
    private val coShootViewModel: CoShootViewModel,
) : Function1<CoShootHourSwipe, Unit> {
    override fun invoke(swipe: CoShootHourSwipe) {
        if (coShootInteractionActive) {
            coShootViewModel.swipeHour(swipe)
        }
    }
}
