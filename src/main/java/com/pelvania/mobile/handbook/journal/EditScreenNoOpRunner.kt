/*
 * A runner that discards the suspend block it receives, so the block never runs.
 */
package com.pelvania.mobile.handbook.journal

internal val editScreenNoOpRunner: (suspend () -> Unit) -> Unit = { }
