/*
 * Exactly two renderer versions exist: V1 and V3.
 */
package com.pelvania.mobile.home.hero

enum class HeroRendererVersion { V1, V3 }
