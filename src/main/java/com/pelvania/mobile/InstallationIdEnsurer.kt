/*
 * Returns the installation id from the store's ensure call on each invocation.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.InstallationIdStore

internal class InstallationIdEnsurer(private val receiver: InstallationIdStore) : () -> String {
  override fun invoke(): String = receiver.ensure()
}
