/*
 * Defines the fixed catalog of thirteen stickers and a lookup by id. Each entry pairs a numbered
 * label with a PNG file name and an R.drawable resource, so a caller holding only an id can get
 * the label, the file name and a drawable to render. The list is built once as a top-level
 * read-only value. Adding a sticker takes a new drawable resource as well as a new entry.
 */
package com.pelvania.mobile.sticker

import com.pelvania.mobile.R

/**
 * Ids must stay unique, because pelvaniaStickerById returns the first match. Each entry's id, file
 * name and drawable share the same bqbN suffix. List order is the order callers iterate in.
 */
val pelvaniaStickerAssets = listOf(
    PelvaniaStickerAsset(
        id = "bqb1",
        label = "聆伴表情 1",
        fileName = "pelvania-sticker-bqb1.png",
        drawableRes = R.drawable.pelvania_sticker_bqb1,
    ),
    PelvaniaStickerAsset(
        id = "bqb2",
        label = "聆伴表情 2",
        fileName = "pelvania-sticker-bqb2.png",
        drawableRes = R.drawable.pelvania_sticker_bqb2,
    ),
    PelvaniaStickerAsset(
        id = "bqb3",
        label = "聆伴表情 3",
        fileName = "pelvania-sticker-bqb3.png",
        drawableRes = R.drawable.pelvania_sticker_bqb3,
    ),
    PelvaniaStickerAsset(
        id = "bqb4",
        label = "聆伴表情 4",
        fileName = "pelvania-sticker-bqb4.png",
        drawableRes = R.drawable.pelvania_sticker_bqb4,
    ),
    PelvaniaStickerAsset(
        id = "bqb5",
        label = "聆伴表情 5",
        fileName = "pelvania-sticker-bqb5.png",
        drawableRes = R.drawable.pelvania_sticker_bqb5,
    ),
    PelvaniaStickerAsset(
        id = "bqb6",
        label = "聆伴表情 6",
        fileName = "pelvania-sticker-bqb6.png",
        drawableRes = R.drawable.pelvania_sticker_bqb6,
    ),
    PelvaniaStickerAsset(
        id = "bqb7",
        label = "聆伴表情 7",
        fileName = "pelvania-sticker-bqb7.png",
        drawableRes = R.drawable.pelvania_sticker_bqb7,
    ),
    PelvaniaStickerAsset(
        id = "bqb8",
        label = "聆伴表情 8",
        fileName = "pelvania-sticker-bqb8.png",
        drawableRes = R.drawable.pelvania_sticker_bqb8,
    ),
    PelvaniaStickerAsset(
        id = "bqb9",
        label = "聆伴表情 9",
        fileName = "pelvania-sticker-bqb9.png",
        drawableRes = R.drawable.pelvania_sticker_bqb9,
    ),
    PelvaniaStickerAsset(
        id = "bqb10",
        label = "聆伴表情 10",
        fileName = "pelvania-sticker-bqb10.png",
        drawableRes = R.drawable.pelvania_sticker_bqb10,
    ),
    PelvaniaStickerAsset(
        id = "bqb11",
        label = "聆伴表情 11",
        fileName = "pelvania-sticker-bqb11.png",
        drawableRes = R.drawable.pelvania_sticker_bqb11,
    ),
    PelvaniaStickerAsset(
        id = "bqb12",
        label = "聆伴表情 12",
        fileName = "pelvania-sticker-bqb12.png",
        drawableRes = R.drawable.pelvania_sticker_bqb12,
    ),
    PelvaniaStickerAsset(
        id = "bqb13",
        label = "聆伴表情 13",
        fileName = "pelvania-sticker-bqb13.png",
        drawableRes = R.drawable.pelvania_sticker_bqb13,
    ),
)

/**
 * Linear scan with an exact, case-sensitive match. So "bqb1" finds the first entry, while "BQB1",
 * " bqb1", "bqb14" or an empty id all return null.
 */
fun pelvaniaStickerById(stickerId: String): PelvaniaStickerAsset? =
    pelvaniaStickerAssets.firstOrNull { it.id == stickerId }
