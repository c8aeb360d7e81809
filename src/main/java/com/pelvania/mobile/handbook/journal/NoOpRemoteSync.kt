/*
 * Remote sync step that does no work and completes at once with Unit.
 */
package com.pelvania.mobile.handbook.journal

private suspend fun noOpRemoteSync() = Unit
