/*
 * Lists the hero idle animations, each pairing a sprite sheet drawable with the number of frames
 * in that sheet; blink has 16 frames, and both look actions have 84.
 */
package com.pelvania.mobile.home

import androidx.annotation.DrawableRes
import com.pelvania.mobile.R

internal enum class PelvaniaHeroIdleAction(
    @DrawableRes val spriteResId: Int,
    val frameCount: Int,
) {
    BLINK(
        spriteResId = R.drawable.pelvania_home_hero_action_blink,
        frameCount = 16,
    ),
    LOOK_LEFT(
        spriteResId = R.drawable.pelvania_home_hero_action_look_left,
        frameCount = 84,
    ),
    LOOK_RIGHT(
        spriteResId = R.drawable.pelvania_home_hero_action_look_right,
        frameCount = 84,
    ),
}
