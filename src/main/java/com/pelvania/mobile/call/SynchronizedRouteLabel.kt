/*
 * Turns an audio route into a label: its id and selected value joined by a colon.
 */
package com.pelvania.mobile.call

internal object SynchronizedRouteLabel : (NativeRtcAudioRoute) -> CharSequence {
    override fun invoke(it: NativeRtcAudioRoute): CharSequence {
        return "${it.id}:${it.selected}"
    }
}
