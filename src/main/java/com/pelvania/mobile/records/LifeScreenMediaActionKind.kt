/*
 * The two image actions: pick an existing image or capture one.
 */
package com.pelvania.mobile.records

internal enum class LifeScreenMediaActionKind { PICK_IMAGE, CAPTURE_IMAGE }
