/*
 * Two image memory trim levels, named HALF and ALL.
 */
package com.pelvania.mobile.memory

enum class ImageMemoryTrimMode {
    HALF,
    ALL,
}
