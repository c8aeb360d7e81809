package com.pelvania.mobile.memory

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

import com.pelvania.mobile.app.ListenBondTheme
import com.pelvania.mobile.app.ListenBondThemeSystemBars
import com.pelvania.mobile.swipeback.SwipeBackActivityTransitions

class MemoryCleanupActivity : ComponentActivity() {
    private var finishRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ListenBondTheme {
                ListenBondThemeSystemBars()
                MemoryCleanupRoute(
                    onClose = {
                        finishWithMotion()
                    }
                )
            }
        }
    }

    override fun onBackPressed() {
        finishWithMotion()
        // finishWithMotion has already finished the activity with its transition; the flag keeps a
        // later onClose from applying it again.
        super.onBackPressed()
    }

    private fun finishWithMotion(withTransition: Boolean = true) {
        // The close callback and the back press can both arrive; the flag lets only the first one
        // finish and apply the transition.
        if (finishRequested) return
        finishRequested = true
        finish()
        if (withTransition) {
            SwipeBackActivityTransitions.applyFinishTransition(this)
        }
    }

    companion object {
        const val EXTRA_TRIGGER = "com.pelvania.mobile.memory.EXTRA_TRIGGER"
    }
}
