/*
 * Holds one moment layout: base size, artboard, prompt anchors, self and partner photo anchors,
 * and voice rect. `allPhotoAnchors` rebuilds the self-then-partner list on every read.
 */
package com.pelvania.mobile.records

data class LifeScreenMomentLayoutSpec(
    val baseWidthPx: Int,
    val baseHeightPx: Int,
    val artboard: LifeScreenMomentRect,
    val promptAnchors: List<LifeScreenMomentPromptAnchor>,
    val selfPhotoAnchors: List<LifeScreenMomentPhotoAnchor>,
    val partnerPhotoAnchors: List<LifeScreenMomentPhotoAnchor>,
    val voiceRect: LifeScreenMomentRect,
) {
    val allPhotoAnchors: List<LifeScreenMomentPhotoAnchor>
        get() = selfPhotoAnchors + partnerPhotoAnchors
}
