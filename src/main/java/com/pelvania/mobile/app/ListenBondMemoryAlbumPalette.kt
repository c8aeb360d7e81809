/*
 * Holds one shared set of fixed Compose colors as properties of a Kotlin object, so every reader
 * gets the same values without creating anything. Each Color(0xFF…) literal packs alpha, red,
 * green and blue bytes, and the FF alpha makes every color fully opaque.
 */
package com.pelvania.mobile.app

import androidx.compose.ui.graphics.Color

internal object ListenBondMemoryAlbumPalette {
    val pageBackground = Color(0xFFFFFDFC)
    /**
     * Same value as artWhite, but a separate property, so editing one leaves the other unchanged.
     */
    val card = Color.White
    val title = Color(0xFF1F2937)
    val body = Color(0xFF4B5563)
    val bodyMedium = Color(0xFF6B7280)
    val terracotta = Color(0xFFC8664B)
    val rose = Color(0xFFFF8FA3)
    val roseText = Color(0xFFB23A4A)
    val actionInk = Color(0xFF5F1D2D)
    val updatePill = Color(0xFFFFE2EA)
    val paperPink = Color(0xFFFFF7F8)
    val blush = Color(0xFFFFE8EE)
    val paleRose = Color(0xFFFFF0F3)
    val lavender = Color(0xFFF1E8FC)
    val paleLavender = Color(0xFFFAF6FF)
    val peach = Color(0xFFFFE8DA)
    val palePeach = Color(0xFFFFF4ED)
    val sky = Color(0xFFE8F3FF)
    val paleBlue = Color(0xFFF6FAFF)
    val blueInk = Color(0xFF1677C8)
    val indicatorIdle = Color(0xFFDDDDDD)
    /**
     * Copies rose, so the two stay equal; it must stay below rose because object properties
     * initialize in declaration order.
     */
    val ringIcon = rose
    val diaryIcon = Color(0xFF8D62C7)
    val ticketIcon = Color(0xFFEF8A3D)
    val readingIcon = Color(0xFF428FD4)
    val journalPaper = Color(0xFFFFFDF9)
    val journalInk = Color(0xFF8E6A5A)
    val journalStem = Color(0xFF789B72)
    val journalLine = Color(0xFFF3B7C2)
    val journalFlower = Color(0xFFFFB6C4)
    val journalCover = Color(0xFFD8A58C)
    val journalInset = Color(0xFFFFF9F7)
    val journalPhoto = Color(0xFFFFD6C2)
    val journalSun = Color(0xFFFFE6A7)
    val journalSea = Color(0xFFDDEEFF)
    val flowerCenter = Color(0xFFFFD783)
    val boxTop = Color(0xFFFFC1CD)
    val boxInset = Color(0xFFFFD9E1)
    val noteInk = Color(0xFF9B7968)
    val noteLine = Color(0xFFF1C5C8)
    val pencil = Color(0xFFF28F78)
    val pencilWood = Color(0xFFFFD9B7)
    val artWhite = Color.White
}
