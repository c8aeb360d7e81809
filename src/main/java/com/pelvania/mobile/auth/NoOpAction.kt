/*
 * Shared action that does nothing when it is invoked.
 */
package com.pelvania.mobile.auth

internal val noOpAction: () -> Unit = {}
