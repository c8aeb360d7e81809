/*
 * Holds a shared empty callback explicitly typed as () -> Unit.
 */
package com.pelvania.mobile.handbook

private val NotebookPaperNoOp: () -> Unit = {}
