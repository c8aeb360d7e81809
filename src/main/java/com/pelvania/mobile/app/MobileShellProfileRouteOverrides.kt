/*
 * Carries optional overrides for the profile area's current and previous settings routes, plus a
 * contract route and two item ids that default to null.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.plan.PelvaniaContractRoute
import com.pelvania.mobile.profile.ProfileSettingsRoute

internal data class MobileShellProfileRouteOverrides(
    val current: ProfileSettingsRoute?,
    val previous: ProfileSettingsRoute?,
    val pelvaniaContractCurrent: PelvaniaContractRoute? = null,
    val coReadingRecordId: String? = null,
    val privateSavedContentItemId: String? = null,
)
