/*
 * Exposes the card-face bitmap loader under a decode name and returns its nullable Bitmap
 * directly.
 */
package com.pelvania.mobile.plan

import android.content.Context
import android.graphics.Bitmap

fun decodePelvaniaContractAssetCardFacePreview(
    context: Context,
    face: PelvaniaContractAssetCardFace,
): Bitmap? = loadPelvaniaContractAssetCardFaceBitmap(context, face)
