/*
 * Keeps at most one pending tone pre-send attempt per thread in shared preferences, stored as an
 * intent id and a client message id under two keys built from one per-thread prefix. Each of read,
 * save and clear first derives that prefix from the current account, endpoint and thread ids. If
 * any of them is blank, save and clear do nothing and read returns null. fromContext takes the
 * account id from the stored session and the endpoint id from the endpoint id store.
 */
package com.pelvania.mobile.chat

import android.content.Context
import android.content.SharedPreferences
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.session.SessionMirrorStore
import java.security.MessageDigest

internal class SharedPreferencesTonePreSendAttemptStore(
    private val preferences: SharedPreferences,
    private val accountIdReader: () -> String?,
    private val endpointIdReader: () -> String,
) : TonePreSendAttemptStore {
    override fun read(threadId: String): TonePreSendAttempt? {
        val key = scopedKey(threadId) ?: return null
        val intentId = preferences.getString("$key:intent", null)?.trim().orEmpty()
        val clientMessageId = preferences.getString("$key:client", null)?.trim().orEmpty()
        // A record counts only when both parts are non-blank after trimming, so a half-written or
        // blanked entry reads as absent.
        if (intentId.isEmpty() || clientMessageId.isEmpty()) return null
        return TonePreSendAttempt(intentId, clientMessageId)
    }

    override fun save(threadId: String, attempt: TonePreSendAttempt) {
        val key = scopedKey(threadId) ?: return
        // Both values go in one edit, so they are committed together, and apply writes them in the
        // background.
        preferences.edit()
            .putString("$key:intent", attempt.intentId.trim())
            .putString("$key:client", attempt.clientMessageId.trim())
            .apply()
    }

    override fun clear(threadId: String) {
        val key = scopedKey(threadId) ?: return
        preferences.edit()
            .remove("$key:intent")
            .remove("$key:client")
            .apply()
    }

    // Key is the prefix plus a SHA-256 hex digest of account, endpoint and thread ids.
    private fun scopedKey(threadId: String): String? {
        val accountId = accountIdReader()?.trim().orEmpty()
        val endpointId = endpointIdReader().trim()
        val normalizedThreadId = threadId.trim()
        // A null key makes every public method skip storage, for example when no account id is
        // signed in.
        if (accountId.isEmpty() || endpointId.isEmpty() || normalizedThreadId.isEmpty()) return null
        val subject = "$accountId:$endpointId:$normalizedThreadId"
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(subject.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
        return "$PREFIX:$digest"
    }

    companion object {
        private const val PREFIX = "tone_pre_send_attempt_v1"

        fun fromContext(context: Context): TonePreSendAttemptStore {
            val appContext = context.applicationContext
            val preferences = appContext.getSharedPreferences("pelvania_mobile_shell", Context.MODE_PRIVATE)
            val sessionStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(appContext))
            return SharedPreferencesTonePreSendAttemptStore(
                preferences = preferences,
                accountIdReader = {
                    sessionStore.read()
                        ?.accountId
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }
                },
                endpointIdReader = EndpointIdStore.fromContext(appContext)::ensure,
            )
        }
    }
}
