package com.pelvania.mobile.lifecapsule.coshoot

/**
 * Swipe direction with only two values, LEFT and RIGHT.
 */
enum class CoShootHourSwipe { LEFT, RIGHT }
