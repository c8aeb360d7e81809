/*
 * Lists the plain, tonal and filled variants of a co-reading action, private to this file.
 */
package com.pelvania.mobile.call

private enum class NativeCoReadingActionVariant {
    PLAIN,
    TONAL,
    FILLED,
}
