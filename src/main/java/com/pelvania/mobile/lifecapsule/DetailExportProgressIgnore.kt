/*
 * Takes an export progress value and discards it, returning Unit.
 */
package com.pelvania.mobile.lifecapsule

private fun ignoreDetailExportProgress(progress: Float) = Unit
