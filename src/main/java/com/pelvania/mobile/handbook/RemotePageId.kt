/*
 * Exposes a remote page's id through a private sortId extension.
 */
package com.pelvania.mobile.handbook

private fun RelationshipHandbookRemotePage.sortId(): String = id
