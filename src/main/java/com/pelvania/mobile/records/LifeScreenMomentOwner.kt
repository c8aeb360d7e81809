/*
 * Enumerates the two possible owners of a moment: SELF or PARTNER.
 */
package com.pelvania.mobile.records

enum class LifeScreenMomentOwner { SELF, PARTNER }
