/*
 * Runs a suspending journal operation with the given session snapshot and returns its result.
 */
package com.pelvania.mobile.handbook.journal

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private suspend fun <T> runJournalOperation(
  snapshot: NativeAuthSessionSnapshot,
  operation: suspend (NativeAuthSessionSnapshot) -> T
): T = operation(snapshot)
