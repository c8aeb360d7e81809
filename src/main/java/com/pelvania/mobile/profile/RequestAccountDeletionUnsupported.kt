/*
 * Reports requestAccountDeletion as unsupported and ignores the session snapshot.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private suspend fun requestAccountDeletionUnsupported(snapshot: NativeAuthSessionSnapshot) {
  unsupported("requestAccountDeletion")
}
