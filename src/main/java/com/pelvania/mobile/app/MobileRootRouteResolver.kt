/*
 * Maps an optional session and two relationship flags to a single root destination, and the first
 * matching check wins. A missing session or an unfinished registration is settled before the
 * product profile is checked. Adoption outranks the bound flag, so relationshipBound only matters
 * once adoption is not required.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeProductProfileStatus
import com.pelvania.mobile.auth.hasAuthoritativePelvaniaProductProfile
import com.pelvania.mobile.auth.isIncompleteRegistration

internal object MobileRootRouteResolver {
    fun resolve(
        session: NativeAuthSessionSnapshot?,
        relationshipBound: Boolean,
        adoptionRequired: Boolean,
    ): MobileRootDestination = when {
        session == null -> MobileRootDestination.AUTH
        session.authStage.isIncompleteRegistration() -> MobileRootDestination.ONBOARDING
        // Even after registration finishes, an authoritative profile with INCOMPLETE status sends
        // the user back to onboarding.
        session.hasAuthoritativePelvaniaProductProfile() &&
            session.productProfileStatus == NativeProductProfileStatus.INCOMPLETE ->
            MobileRootDestination.ONBOARDING
        !session.hasAuthoritativePelvaniaProductProfile() -> MobileRootDestination.AUTH
        adoptionRequired -> MobileRootDestination.ADOPTION
        relationshipBound -> MobileRootDestination.BOUND_SHELL
        else -> MobileRootDestination.UNBOUND_SHELL
    }
}
