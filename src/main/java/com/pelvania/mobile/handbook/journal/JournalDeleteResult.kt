/*
 * Reports whether a deletion is already synced or still pending.
 */
package com.pelvania.mobile.handbook.journal

enum class JournalDeleteResult {
    DELETED_SYNCED,
    DELETED_PENDING,
}
