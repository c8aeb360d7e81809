/*
 * Persists at most one PendingCallAction as JSON text under a single key in app-private
 * SharedPreferences. Writes and removals use commit and throw when it reports failure. Reading
 * back yields null for unparsable text or for an action other than accept or decline.
 */
package com.pelvania.mobile.call

import android.content.Context
import android.content.SharedPreferences
import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import java.util.Locale

class PendingCallActionStore(
    private val preferences: SharedPreferences,
    private val serializer: Serializer = Serializer(),
) {
    fun read(): PendingCallAction? =
        preferences.getString(ACTION_KEY, null)?.let(serializer::fromJson)

    fun save(value: PendingCallAction) {
        // commit writes synchronously and returns false on failure, which error turns into an
        // IllegalStateException instead of silently losing the action.
        if (!preferences.edit().putString(ACTION_KEY, serializer.toJson(value)).commit()) {
            error("无法可靠保存待处理通话操作。")
        }
    }

    fun consume(): PendingCallAction? =
        read().also { clear() }

    fun clear() {
        if (!preferences.edit().remove(ACTION_KEY).commit()) {
            error("无法可靠清理待处理通话操作。")
        }
    }

    class Serializer {
        fun toJson(value: PendingCallAction): String = simpleJsonObject(
            "action" to simpleJsonString(value.action),
            "callSessionId" to value.callSessionId?.let(::simpleJsonString),
            "recordedAtEpochMs" to value.recordedAtEpochMs.toString(),
            "accountId" to value.accountId?.let(::simpleJsonString),
            "spaceId" to value.spaceId?.let(::simpleJsonString),
            "actionNonce" to value.actionNonce?.let(::simpleJsonString),
            "canonicalVersion" to value.canonicalVersion.toString(),
            "actionDeadlineEpochMs" to value.actionDeadlineEpochMs.toString(),
            "authSessionId" to value.authSessionId?.let(::simpleJsonString),
        )

        /**
         * The labelled run lets the validation below exit with null, and any exception from
         * parsing or reading fields also becomes null.
         */
        fun fromJson(raw: String): PendingCallAction? = run fromJson@{ try {
            val json = SimpleJsonObject.parse(raw)
            // For example " Accept " becomes "accept"; a null action becomes empty and is
            // rejected.
            val action = json.string("action").orEmpty().trim().lowercase(Locale.ROOT)
            if (action != "accept" && action != "decline") {
                return@fromJson null
            }
            PendingCallAction(
                action = action,
                callSessionId = json.string("callSessionId"),
                recordedAtEpochMs = json.long("recordedAtEpochMs", 0L),
                accountId = json.string("accountId"),
                spaceId = json.string("spaceId"),
                actionNonce = json.string("actionNonce"),
                canonicalVersion = json.long("canonicalVersion", 0L).takeIf { it > 0L } ?: 0L,
                actionDeadlineEpochMs = json.long("actionDeadlineEpochMs", 0L),
                authSessionId = json.string("authSessionId"),
            )
        } catch (e: Exception) {
            null
        } }
    }

    companion object {
        private const val PREFERENCES_NAME = "pelvania_mobile_shell"
        private const val ACTION_KEY = "pending_call_action_v1"

        fun fromContext(context: Context): PendingCallActionStore =
            PendingCallActionStore(
                preferences = context.applicationContext
                    .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE),
            )
    }
}
