/*
 * Sort-key selector returning a remote record's sortOrder as a Comparable.
 */
package com.pelvania.mobile.handbook.journal

internal val recordSortOrder: (JournalRemotePageRecord) -> Comparable<*> = { record: JournalRemotePageRecord -> record.sortOrder }
