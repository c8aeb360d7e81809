/*
 * Sort-key selector returning a remote record's id as a Comparable.
 */
package com.pelvania.mobile.handbook.journal

internal val recordId: (JournalRemotePageRecord) -> Comparable<*> = { record: JournalRemotePageRecord -> record.id }
