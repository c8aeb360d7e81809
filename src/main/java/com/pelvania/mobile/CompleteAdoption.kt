/*
 * Binds a session into a three-argument callback, so a caller can finish adoption later by
 * supplying only the name, the call name and the personality.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.onboarding.PelvaniaAdoptionPersonality

internal fun MainActivity.completeAdoption(
    session: NativeAuthSessionSnapshot,
): (
    name: String,
    userCallName: String,
    personality: PelvaniaAdoptionPersonality,
) -> Unit = { name, userCallName, personality ->
    completeAdoptionForCurrentSession(
        session,
        name,
        userCallName,
        personality,
    )
}
