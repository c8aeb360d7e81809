/*
 * Three width buckets, narrowest to widest, returned by resolveListenBondWindowSizeClass.
 */
package com.pelvania.mobile.app

enum class ListenBondWindowSizeClass {
    COMPACT,
    MEDIUM,
    EXPANDED,
}
