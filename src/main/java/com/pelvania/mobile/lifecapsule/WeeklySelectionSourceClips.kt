/*
 * Exposes a day log's clips as a lazy sequence, keeping their list order.
 */
package com.pelvania.mobile.lifecapsule

import kotlin.sequences.Sequence

private fun weeklySelectionSourceClips(sourceLog: LifeCapsuleDayLog): Sequence<LifeCapsuleClip> {
    return sourceLog.clips.asSequence()
}
