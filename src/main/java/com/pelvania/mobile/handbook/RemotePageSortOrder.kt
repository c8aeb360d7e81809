/*
 * The body reads the page's sortOrder member property, because members take precedence over
 * extensions.
 */
package com.pelvania.mobile.handbook

private fun RelationshipHandbookRemotePage.sortOrder(): Int = sortOrder
