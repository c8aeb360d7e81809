/*
 * Frame-time mapper that returns its nanosecond input unchanged.
 */
package com.pelvania.mobile.home

internal data object HeroFrameNanosIdentity : (Long) -> Long {
    override fun invoke(nanos: Long): Long = nanos
}
