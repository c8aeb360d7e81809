package com.pelvania.mobile.testing

import android.app.Activity
import com.pelvania.mobile.testing.AppStart.click
import com.pelvania.mobile.testing.AppStart.laidOut

/** Draws the window, then clicks [label] as [click] does, and lets the next scene draw. */
fun Activity.tap(label: String) {
    laidOut()
    AppStart.settle(300)
    click(label)
    AppStart.settle(600)
    laidOut()
    AppStart.settle(300)
}
