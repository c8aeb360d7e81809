/*
 * Names eleven scene motions, nine PAIR_ constants and then two feedback ones, with ordinals set
 * by order.
 */
package com.pelvania.mobile.app

enum class ListenBondSceneMotion {
    PAIR_MISS_SEND,
    PAIR_MISS_RESPONSE,
    PAIR_HUG_SEND,
    PAIR_HUG_RESPONSE,
    PAIR_PAT_SEND,
    PAIR_PAT_RESPONSE,
    PAIR_DISLIKE,
    PAIR_ANGRY,
    PAIR_DEFAULT,
    QUICK_FEEDBACK,
    STANDARD_FEEDBACK,
}
