/*
 * Returns true only when the surface was inactive and no page was requested.
 */
package com.pelvania.mobile.handbook

fun shouldResetJournalLeafForFreshEntry(
    wasActiveSurface: Boolean,
    requestedPage: RelationshipHandbookPageKey?
): Boolean = !wasActiveSurface && requestedPage == null
