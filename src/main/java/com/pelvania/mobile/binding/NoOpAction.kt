/*
 * Shared lambda that does nothing, for callbacks needing no action.
 */
package com.pelvania.mobile.binding

internal val noOpAction: () -> Unit = {}
