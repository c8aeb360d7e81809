/*
 * Three load states for hero assets: loading, ready or failed.
 */
package com.pelvania.mobile.home.hero

internal enum class HeroAssetStatus {
    Loading,
    Ready,
    Failed,
}
