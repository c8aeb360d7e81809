package com.pelvania.mobile.home.hero

/** Body keyframe. [atNanos] is the keyframe time in nanoseconds of score-elapsed time. */
data class HeroBodyKeyframe(
    val atNanos: Long,
    val pose: HeroPose,
)
