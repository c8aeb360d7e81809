/*
 * Per-thread storage contract for pre-send attempts, each looked up by thread id, with a factory
 * choosing the implementation.
 */
package com.pelvania.mobile.chat

import android.content.Context

interface TonePreSendAttemptStore {
  fun read(threadId: String): TonePreSendAttempt?
  fun save(threadId: String, attempt: TonePreSendAttempt)
  fun clear(threadId: String)

  companion object {
    // Delegates to SharedPreferencesTonePreSendAttemptStore, so callers depend only on this
    // interface.
    fun fromContext(context: Context): TonePreSendAttemptStore {
      return SharedPreferencesTonePreSendAttemptStore.fromContext(context)
    }
  }
}
