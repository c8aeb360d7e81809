/*
 * Uses a clip's posted label itself as the sort key, so ordering follows that label's own
 * comparison.
 */
package com.pelvania.mobile.lifecapsule

private val ClipPostedLabelKey: (LifeCapsuleClip) -> Comparable<*> = { it.postedAtLabel }
