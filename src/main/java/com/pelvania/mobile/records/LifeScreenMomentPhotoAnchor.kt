/*
 * Pairs an owner and integer position with a rectangle as one immutable value.
 */
package com.pelvania.mobile.records

data class LifeScreenMomentPhotoAnchor(
    val owner: LifeScreenMomentOwner,
    val position: Int,
    val rect: LifeScreenMomentRect
)
