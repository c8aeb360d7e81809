/*
 * Result of deletePage: the page was either deleted or already absent.
 */
package com.pelvania.mobile.handbook.journal

enum class JournalRemoteDeleteOutcome {
    DELETED,
    ALREADY_ABSENT,
}
