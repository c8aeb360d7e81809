/*
 * Holds a success callback that accepts a synced page and does nothing.
 */
package com.pelvania.mobile.handbook.journal

private val ignorePageSuccess: (JournalPage) -> Unit = {}
