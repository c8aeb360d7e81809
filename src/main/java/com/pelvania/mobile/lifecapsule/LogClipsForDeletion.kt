/*
 * Maps a day log to a lazy sequence over its clips, keeping their order.
 */
package com.pelvania.mobile.lifecapsule

private object LogClipsForDeletion : (LifeCapsuleDayLog) -> Sequence<LifeCapsuleClip> {
    override fun invoke(log: LifeCapsuleDayLog): Sequence<LifeCapsuleClip> = log.clips.asSequence()
}
