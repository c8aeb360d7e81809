/*
 * Markers that separate the viewer's own entries from the partner's.
 */
package com.pelvania.mobile.handbook

enum class RelationshipHandbookMarker { SELF_DOT, PARTNER_HEART }
