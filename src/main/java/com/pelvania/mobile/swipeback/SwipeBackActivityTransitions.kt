/*
 * Picks activity open and close animations from the motion profile derived from the animator
 * duration scale. Reduced motion gives resource ID 0, which means no animation. Otherwise the
 * listen_bond open or close animations are used. Close overrides use overrideActivityTransition on
 * UPSIDE_DOWN_CAKE and later, and the deprecated overridePendingTransition below that.
 */
package com.pelvania.mobile.swipeback

import android.app.Activity
import android.os.Build
import androidx.core.app.ActivityOptionsCompat
import com.pelvania.mobile.R
import com.pelvania.mobile.app.listenBondAnimatorDurationScale
import com.pelvania.mobile.app.listenBondMotionProfile

object SwipeBackActivityTransitions {
    fun buildEnterOptions(activity: Activity): ActivityOptionsCompat {
        return if (currentListenBondMotionProfile(activity).reducedMotion) {
            ActivityOptionsCompat.makeCustomAnimation(activity, 0, 0)
        } else {
            ActivityOptionsCompat.makeCustomAnimation(
                activity,
                R.anim.listen_bond_activity_open_enter,
                R.anim.listen_bond_activity_open_exit,
            )
        }
    }

    /**
     * Under reduced motion this clears the close animation instead of applying one.
     */
    fun applyFinishTransition(activity: Activity) {
        if (currentListenBondMotionProfile(activity).reducedMotion) {
            clearFinishTransition(activity)
            return
        }
        applyCloseTransition(
            activity = activity,
            enterAnim = R.anim.listen_bond_activity_close_enter,
            exitAnim = R.anim.listen_bond_activity_close_exit,
        )
    }

    fun clearFinishTransition(activity: Activity) {
        applyCloseTransition(activity, enterAnim = 0, exitAnim = 0)
    }

    /**
     * Both platform calls treat 0 as no animation for that side.
     */
    private fun applyCloseTransition(activity: Activity, enterAnim: Int, exitAnim: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, enterAnim, exitAnim)
        } else {
            @Suppress("DEPRECATION")
            activity.overridePendingTransition(enterAnim, exitAnim)
        }
    }

    /**
     * Reads the scale on every call, so a changed system setting affects the next transition.
     */
    private fun currentListenBondMotionProfile(activity: Activity) =
        listenBondMotionProfile(listenBondAnimatorDurationScale(activity))
}
