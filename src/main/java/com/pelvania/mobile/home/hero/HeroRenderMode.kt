/*
 * Two-way choice of hero rendering: StaticFallback or HeroV3.
 */
package com.pelvania.mobile.home.hero

enum class HeroRenderMode { StaticFallback, HeroV3 }
