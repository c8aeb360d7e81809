package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

internal class LifeSessionSaver(
  private val store: NativeAuthSessionStore,
) : (NativeAuthSessionSnapshot) -> Unit {
  override fun invoke(snapshot: NativeAuthSessionSnapshot) {
    // The snapshot is saved exactly as given; nothing is merged or checked here.
    store.save(snapshot)
  }
}
