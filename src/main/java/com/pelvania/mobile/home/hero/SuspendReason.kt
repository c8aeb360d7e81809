/*
 * Enumerates the four distinct reasons a suspension can be attributed to.
 */
package com.pelvania.mobile.home.hero

enum class SuspendReason { Inactive, PolicyStatic, LongFrameGap, Dispose }
