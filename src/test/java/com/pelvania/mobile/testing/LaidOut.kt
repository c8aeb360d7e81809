package com.pelvania.mobile.testing

import android.app.Activity
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import com.pelvania.mobile.testing.AppStart.click

/**
 * Lays the window out again. Under Robolectric a layout request from a scene's nested ComposeView stops
 * at the shell's AndroidView holder, so lazy and subcomposed content of a newly shown scene is never
 * measured; a device lays it out on its next traversal.
 */
fun Activity.laidOut() = window.decorView.run {
    // Each pending request is carried up to the window, as a device's traversal would find it.
    fun carry(view: View) {
        if (view.isLayoutRequested) generateSequence(view.parent as? View) { it.parent as? View }.forEach { it.forceLayout() }
        (view as? ViewGroup)?.let { group -> (0 until group.childCount).forEach { carry(group.getChildAt(it)) } }
    }
    carry(this)
    measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    layout(left, top, right, bottom)
}

/** Lays the window out, then clicks [label] as [click] does. */
fun Activity.tap(label: String) {
    laidOut()
    AppStart.settle(300)
    click(label)
    AppStart.settle(600)
    laidOut()
    AppStart.settle(300)
}
