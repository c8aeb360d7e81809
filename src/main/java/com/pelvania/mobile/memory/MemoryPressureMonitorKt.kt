/*
 * Sets the heap headroom, 24 MiB, below which memory is critical.
 */
package com.pelvania.mobile.memory

internal const val HEAP_CRITICAL_AVAILABLE_BYTES = 24L * 1024L * 1024L
