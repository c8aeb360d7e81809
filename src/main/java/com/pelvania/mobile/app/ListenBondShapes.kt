/*
 * Shared Compose corner shapes, built once on first access of the object: uniform radii from 4 to
 * 76 dp, top-only shapes, two half-rounded segment ends and alias names.
 */
package com.pelvania.mobile.app

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

object ListenBondShapes {
    val corner4 = RoundedCornerShape(4.dp)
    val corner8 = RoundedCornerShape(8.dp)
    val corner9 = RoundedCornerShape(9.dp)
    val corner10 = RoundedCornerShape(10.dp)
    val corner11 = RoundedCornerShape(11.dp)
    val corner12 = RoundedCornerShape(12.dp)
    /**
     * Kept as a bare Dp so it can be used outside a shape; corner14 is built from it, so one edit
     * changes both.
     */
    val corner14Radius = 14.dp
    val corner14 = RoundedCornerShape(corner14Radius)
    val corner15 = RoundedCornerShape(15.dp)
    val corner16 = RoundedCornerShape(16.dp)
    val corner18 = RoundedCornerShape(18.dp)
    val corner20 = RoundedCornerShape(20.dp)
    val corner21 = RoundedCornerShape(21.dp)
    val corner22 = RoundedCornerShape(22.dp)
    val corner24 = RoundedCornerShape(24.dp)
    val corner26 = RoundedCornerShape(26.dp)
    val corner28 = RoundedCornerShape(28.dp)
    val corner30 = RoundedCornerShape(30.dp)
    val corner32 = RoundedCornerShape(32.dp)
    val corner34 = RoundedCornerShape(34.dp)
    val corner76 = RoundedCornerShape(76.dp)
    /**
     * Only the top corners are rounded; the bottom edge stays straight.
     */
    val topCorner26 = RoundedCornerShape(
        topStart = 26.dp,
        topEnd = 26.dp,
        bottomEnd = 0.dp,
        bottomStart = 0.dp
    )
    val topCorner20 = RoundedCornerShape(
        topStart = 20.dp,
        topEnd = 20.dp,
        bottomEnd = 0.dp,
        bottomStart = 0.dp
    )
    /**
     * Start and End follow layout direction, so right-to-left layouts mirror this shape; beside
     * segmentEnd it makes a 17 dp pill split in two.
     */
    val segmentStart = RoundedCornerShape(
        topStart = 17.dp,
        topEnd = 0.dp,
        bottomEnd = 0.dp,
        bottomStart = 17.dp
    )
    val segmentEnd = RoundedCornerShape(
        topStart = 0.dp,
        topEnd = 17.dp,
        bottomEnd = 17.dp,
        bottomStart = 0.dp
    )

    val rockTeaInput = RoundedCornerShape(8.dp)
    /**
     * Each alias points to the same instance as its source, so rockTeaTag always matches
     * rockTeaInput.
     */
    val rockTeaTag = rockTeaInput
    val rockTeaCard = RoundedCornerShape(12.dp)
    val rockTeaList = rockTeaCard
    val rockTeaFeature = RoundedCornerShape(20.dp)
    val rockTeaHero = rockTeaFeature
    val full: Shape = CircleShape
}
