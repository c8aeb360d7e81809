/*
 * Holds a private lambda that takes no arguments and does nothing.
 */
package com.pelvania.mobile.profile

private val AccountDeletionNoOp: () -> Unit = {}
