/*
 * Composition-local Boolean flag, read as true wherever no ancestor provides a value.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

val LocalMobileSurfaceActive: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }
