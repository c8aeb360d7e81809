/*
 * A refresh function that ignores its snapshot and always throws IllegalStateException, saying
 * SharedJournalRepository.refreshSession is not configured.
 */
package com.pelvania.mobile.handbook.journal

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private suspend fun refreshSessionNotConfigured(
  @Suppress("UNUSED_PARAMETER")
  snapshot: NativeAuthSessionSnapshot,
): NativeAuthSessionSnapshot = error("SharedJournalRepository.refreshSession is not configured")
