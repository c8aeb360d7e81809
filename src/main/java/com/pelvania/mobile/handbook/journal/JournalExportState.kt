/*
 * Export lifecycle states; only RUNNING allows cancellation.
 */
package com.pelvania.mobile.handbook.journal

internal enum class JournalExportState { IDLE, RUNNING, CANCELLING }
