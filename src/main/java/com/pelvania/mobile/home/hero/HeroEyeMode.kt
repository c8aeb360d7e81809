/*
 * Lists the eye modes; the classic ones carry variant indices 0 to 6, while Normal and DizzyLoop
 * keep -1.
 */
package com.pelvania.mobile.home.hero

enum class HeroEyeMode(val richVariantIndex: Int = -1) {
    Normal,
    DizzyLoop,
    ClassicSmile(0),
    ClassicWink(1),
    ClassicStarEyes(2),
    ClassicHeartEyes(3),
    ClassicBlush(4),
    ClassicContent(5),
    ClassicSurprise(6)
}
