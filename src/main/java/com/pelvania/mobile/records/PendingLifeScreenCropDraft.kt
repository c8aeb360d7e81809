/*
 * Bundles a life-screen photo draft with its capture owner as one immutable value.
 */
package com.pelvania.mobile.records

internal data class PendingLifeScreenCropDraft(
    val owner: LifeScreenPhotoCaptureOwner,
    val draft: LifeScreenPhotoDraft,
)
