/*
 * Keeps at most one comfort-voucher call binding, stored as a JSON string under a single
 * preferences key, so a newer begin overwrites an older binding. begin creates the binding with a
 * fresh native call attempt id. attachNativeCallSession and markConnected then rewrite it.
 * clearIfMatches removes it. Each of these later steps first checks that the response token,
 * action attempt id and native call attempt id all match the stored binding, so a late call for an
 * earlier attempt is a no-op that returns false. Every change is written with a synchronous commit
 * and reports whether it was stored.
 */
package com.pelvania.mobile.coupon

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONObject

/**
 * Durable link between a comfort-voucher response action and the native call it started. One
 * binding is kept at a time; every change names the attempt it applies to.
 */
class ComfortVoucherCallBindingStore(
    private val preferences: SharedPreferences,
    private val attemptIdFactory: () -> String = { "comfort-call-${UUID.randomUUID()}" },
) {
    // Guards every read-modify-write. JVM monitors are reentrant, so clearIfMatches can call read
    // while already holding the lock.
    private val lock = Any()

    /** Null when the binding could not be written durably. */
    fun begin(
        responseToken: String,
        actionAttemptId: String,
        callKind: ComfortVoucherResponseCallKind,
        scope: ComfortVoucherResponseScope,
        mediaMode: String,
    ): ComfortVoucherCallBinding? = synchronized(lock) {
        // Any exception while building the binding, including one thrown by attemptIdFactory,
        // makes begin return null.
        val binding = runCatching {
            ComfortVoucherCallBinding(
                responseToken = responseToken,
                actionAttemptId = actionAttemptId,
                callKind = callKind,
                accountId = scope.accountId,
                spaceId = scope.spaceId,
                lifecycleEpoch = scope.lifecycleEpoch,
                capabilitySnapshotId = scope.capabilitySnapshotId,
                mediaMode = mediaMode,
                nativeCallAttemptId = attemptIdFactory(),
            )
        }.getOrNull() ?: return null
        // Returns the binding only if the commit succeeded; otherwise the caller gets null.
        binding.takeIf { write(it) }
    }

    fun read(): ComfortVoucherCallBinding? = synchronized(lock) {
        // No stored value, or one that cannot be decoded, reads as no binding.
        preferences.getString(KEY_BINDING, null)?.let(::decode)
    }

    fun attachNativeCallSession(
        responseToken: String,
        actionAttemptId: String,
        nativeCallAttemptId: String,
        nativeCallSessionId: String,
    ): Boolean = update(responseToken, actionAttemptId, nativeCallAttemptId) {
        // Records the session id of the native call the attempt started.
        it.copy(nativeCallSessionId = nativeCallSessionId)
    }

    fun markConnected(responseToken: String, actionAttemptId: String, nativeCallAttemptId: String): Boolean =
        update(responseToken, actionAttemptId, nativeCallAttemptId) { it.copy(connectedObserved = true) }

    // Returns false when nothing is stored or the ids belong to another attempt; otherwise returns
    // the commit result.
    fun clearIfMatches(responseToken: String, actionAttemptId: String, nativeCallAttemptId: String): Boolean =
        synchronized(lock) {
            val current = read() ?: return false
            if (!current.isAttempt(responseToken, actionAttemptId, nativeCallAttemptId)) return false
            preferences.edit().remove(KEY_BINDING).commit()
        }

    private fun update(
        responseToken: String,
        actionAttemptId: String,
        nativeCallAttemptId: String,
        change: (ComfortVoucherCallBinding) -> ComfortVoucherCallBinding,
    ): Boolean = synchronized(lock) {
        // A missing, undecodable or non-matching binding ends the update with false, and nothing
        // is written.
        val current = read()?.takeIf { it.isAttempt(responseToken, actionAttemptId, nativeCallAttemptId) }
            ?: return false
        write(change(current))
    }

    private fun ComfortVoucherCallBinding.isAttempt(token: String, attemptId: String, callAttemptId: String) =
        responseToken == token && actionAttemptId == attemptId && nativeCallAttemptId == callAttemptId

    // JSONObject.put with a null value leaves the key out. decode therefore has to treat missing
    // keys and JSON nulls the same way.
    private fun write(binding: ComfortVoucherCallBinding): Boolean {
        val json = JSONObject()
            .put("responseToken", binding.responseToken)
            .put("actionAttemptId", binding.actionAttemptId)
            .put("callKind", binding.callKind.name)
            .put("accountId", binding.accountId)
            .put("spaceId", binding.spaceId)
            .put("lifecycleEpoch", binding.lifecycleEpoch)
            .put("capabilitySnapshotId", binding.capabilitySnapshotId)
            .put("mediaMode", binding.mediaMode)
            .put("repairItemId", binding.repairItemId)
            .put("nativeCallAttemptId", binding.nativeCallAttemptId)
            .put("nativeCallSessionId", binding.nativeCallSessionId)
            .put("serverRepairCallSessionId", binding.serverRepairCallSessionId)
            .put("connectedObserved", binding.connectedObserved)
            .put("createdAtEpochMs", binding.createdAtEpochMs)
        // commit writes synchronously and returns whether the value reached storage. The Boolean
        // results of this class depend on that.
        return preferences.edit().putString(KEY_BINDING, json.toString()).commit()
    }

    // Any missing required key or unknown callKind name throws inside runCatching, so a malformed
    // record decodes to null.
    private fun decode(raw: String): ComfortVoucherCallBinding? = runCatching {
        val json = JSONObject(raw)
        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // gives null here.
        fun text(name: String): String? = if (json.isNull(name)) null else json.optString(name)
        ComfortVoucherCallBinding(
            responseToken = json.getString("responseToken"),
            actionAttemptId = json.getString("actionAttemptId"),
            callKind = ComfortVoucherResponseCallKind.valueOf(json.getString("callKind")),
            accountId = json.getString("accountId"),
            spaceId = json.getString("spaceId"),
            lifecycleEpoch = json.getString("lifecycleEpoch"),
            capabilitySnapshotId = text("capabilitySnapshotId"),
            mediaMode = json.getString("mediaMode"),
            repairItemId = text("repairItemId"),
            nativeCallAttemptId = json.getString("nativeCallAttemptId"),
            nativeCallSessionId = text("nativeCallSessionId"),
            serverRepairCallSessionId = text("serverRepairCallSessionId"),
            connectedObserved = json.optBoolean("connectedObserved"),
            createdAtEpochMs = json.optLong("createdAtEpochMs"),
        )
    }.getOrNull()

    companion object {
        private const val KEY_BINDING = "binding"

        fun fromContext(context: Context): ComfortVoucherCallBindingStore = ComfortVoucherCallBindingStore(
            context.applicationContext.getSharedPreferences("comfort_voucher_call_binding", Context.MODE_PRIVATE),
        )
    }
}
