/*
 * Holds a shared empty lambda whose type is inferred as () -> Unit.
 */
package com.pelvania.mobile.handbook

private val NotebookPaperHeaderNoOp = {}
