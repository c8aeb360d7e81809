// Stand-in for the third-party EasyFlipView (com.wajahatkarim3.easyflipview), which no served
// registry provides. Written from its callers in this project only: a FrameLayout whose first child
// is the front side and second child the back side; a flip shows one child and hides the other.
package com.wajahatkarim3.easyflipview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

class EasyFlipView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    enum class FlipState { FRONT_SIDE, BACK_SIDE }

    fun interface OnFlipAnimationListener {
        fun onViewFlipCompleted(easyFlipView: EasyFlipView, newCurrentSide: FlipState)
    }

    private var currentSide = FlipState.FRONT_SIDE
    private var flipOnTouch = true
    private var flipEnabled = true
    private var listener: OnFlipAnimationListener? = null

    val isBackSide: Boolean get() = currentSide == FlipState.BACK_SIDE

    override fun onFinishInflate() {
        super.onFinishInflate()
        showCurrentSide()
    }

    fun setFlipOnTouch(flipOnTouch: Boolean) {
        this.flipOnTouch = flipOnTouch
    }

    fun setFlipEnabled(flipEnabled: Boolean) {
        this.flipEnabled = flipEnabled
    }

    fun setOnFlipListener(listener: OnFlipAnimationListener?) {
        this.listener = listener
    }

    fun flipTheView() = flipTheView(true)

    /** Turns to the other side; with [animate] the listener hears of it once the turn is done. */
    fun flipTheView(animate: Boolean) {
        if (!flipEnabled || childCount < 2) return
        currentSide = if (isBackSide) FlipState.FRONT_SIDE else FlipState.BACK_SIDE
        if (!animate) {
            showCurrentSide()
            return
        }
        val side = currentSide
        animate().rotationY(90f).setDuration(FLIP_HALF_MS).withEndAction {
            showCurrentSide()
            rotationY = -90f
            animate().rotationY(0f).setDuration(FLIP_HALF_MS).withEndAction {
                listener?.onViewFlipCompleted(this, side)
            }.start()
        }.start()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (flipOnTouch && flipEnabled && isEnabled && event.action == MotionEvent.ACTION_UP) {
            flipTheView()
            return true
        }
        return flipOnTouch && flipEnabled && isEnabled || super.onTouchEvent(event)
    }

    private fun showCurrentSide() {
        if (childCount < 2) return
        getChildAt(0).visibility = if (isBackSide) View.GONE else View.VISIBLE
        getChildAt(1).visibility = if (isBackSide) View.VISIBLE else View.GONE
    }

    private companion object {
        const val FLIP_HALF_MS = 200L
    }
}
