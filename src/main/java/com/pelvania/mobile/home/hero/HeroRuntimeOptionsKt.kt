/*
 * Declares a constant false sensor-release flag and a static composition local whose default is
 * HeroRuntimeOptions with every default value.
 */
@file:JvmName("HeroRuntimeOptionsKt")

package com.pelvania.mobile.home.hero

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

const val HeroSensorReleaseQualified: Boolean = false

val LocalHeroRuntimeOptions: ProvidableCompositionLocal<HeroRuntimeOptions> =
    staticCompositionLocalOf { HeroRuntimeOptions() }
