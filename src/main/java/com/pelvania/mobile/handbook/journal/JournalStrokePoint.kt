/*
 * Stores one serializable stroke sample as float x and y coordinates.
 */
package com.pelvania.mobile.handbook.journal

import kotlinx.serialization.Serializable

@Serializable
data class JournalStrokePoint(
    val x: Float,
    val y: Float
)
