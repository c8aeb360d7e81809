/*
 * Holds the app's shared text sizes and letter-spacing values as sp constants in one object, so
 * composables can use named values instead of literal numbers. Each name mirrors its value, with p
 * standing for the decimal point, so font9p5 is 9.5 sp and font12p4 is 12.4 sp.
 */
package com.pelvania.mobile.app

import androidx.compose.ui.unit.sp

object ListenBondTypeScale {
    val font6 = 6.sp
    val font7 = 7.sp
    val font8 = 8.sp
    val font9 = 9.sp
    val font9p5 = 9.5.sp
    val font10 = 10.sp
    val font10p5 = 10.5.sp
    val font11 = 11.sp
    val font11p5 = 11.5.sp
    val font12 = 12.sp
    val font12p4 = 12.4.sp
    val font12p5 = 12.5.sp
    val font13 = 13.sp
    val font13p5 = 13.5.sp
    val font14 = 14.sp
    val font15 = 15.sp
    val font15p5 = 15.5.sp
    val font16 = 16.sp
    val font16p5 = 16.5.sp
    val font17 = 17.sp
    val font18 = 18.sp
    val font19 = 19.sp
    val font20 = 20.sp
    val font21 = 21.sp
    val font22 = 22.sp
    val font24 = 24.sp
    val font26 = 26.sp
    val font28 = 28.sp
    val font30 = 30.sp
    val font32 = 32.sp
    val font33 = 33.sp
    val font34 = 34.sp
    val font36 = 36.sp
    val font40 = 40.sp
    val font42 = 42.sp
    val font44 = 44.sp
    val font48 = 48.sp
    val font52 = 52.sp
    val font72 = 72.sp
    val font88 = 88.sp
    val font104 = 104.sp
    val font120 = 120.sp

    /**
     * The tracking values run from 0 to 0.5 sp for letter spacing; being sp, they scale with the
     * user's font size setting just as the font sizes above do.
     */
    val trackingNone = 0.sp
    val trackingTight = 0.1.sp
    val trackingSmall = 0.15.sp
    val trackingMedium = 0.25.sp
    val trackingBody = 0.4.sp
    val trackingLabel = 0.5.sp
}
