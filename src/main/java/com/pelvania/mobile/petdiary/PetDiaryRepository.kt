/*
 * Wraps a pet diary data source with session handling, reply checks and a local queue of read
 * receipts. Each public call first checks the contract flag and trims its input. It then runs the
 * data source call inside withSessionRefreshRetry with the injected session reader, saver and
 * refresh lambdas, and rejects any reply whose month, date or diary id differs from the request.
 * Write calls carry an idempotency key built from the operation and a SHA-256 of the diary id.
 * Read receipts are scoped to an account id plus session generation; they are queued locally,
 * listed and pruned per scope, and later pushed by syncReadReceipt, which reports SENT, DROPPED or
 * RETRY.
 */
package com.pelvania.mobile.petdiary

import android.content.Context
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.auth.NativeAuthSessionExpiredException
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.withSessionRefreshRetry
import com.pelvania.mobile.debug.NativeDebugSession
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import java.io.FileNotFoundException
import java.security.MessageDigest
import java.util.concurrent.CancellationException

/**
 * Matches server error codes meaning the diary is gone. Input is trimmed and lowercased first, so
 * " Diary-Deleted " matches, while null is never in the set and yields false.
 */
internal fun String?.isDiaryGoneCode(): Boolean =
    this?.trim()?.lowercase() in setOf(
        "not_found",
        "not-found",
        "diary_not_found",
        "diary-not-found",
        "diary_deleted",
        "diary-deleted",
        "deleted_for_me",
        "deleted-for-me",
    )

/**
 * Every collaborator is injected. The default refresh lambda throws IllegalStateException when
 * invoked, and contractAvailable gates every method that reaches the data source.
 */
class PetDiaryRepository internal constructor(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = {},
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot = { _ ->
        error("PetDiaryRepository.refreshSession is not configured")
    },
    private val dataSource: PetDiaryDataSource,
    private val readReceiptStore: PetDiaryReadReceiptStore = ProcessLocalPetDiaryReadReceiptStore(),
    private val contractAvailable: Boolean = true,
) {
    suspend fun loadCalendar(month: String): PetDiaryCalendarUi {
        requireContractAvailable()
        val normalizedMonth = month.trim()
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "请先登录后再查看青禾日记。",
        ) { session ->
            val summary = dataSource.getCalendar(session, normalizedMonth)
            val ui = summary.toPetDiaryCalendarUi()
            // The echoed month must equal the trimmed request; a mismatch throws
            // IllegalArgumentException instead of showing another month's calendar.
            require(ui.month == normalizedMonth) { "青禾日记日历月份与请求不一致。" }
            ui
        }
    }

    suspend fun loadDay(diaryProductDate: String): List<PetDiaryUi> {
        requireContractAvailable()
        val normalizedDate = diaryProductDate.trim()
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "请先登录后再查看青禾日记。",
        ) { session ->
            val day = dataSource.getDay(session, normalizedDate)
            // Same echo check as the calendar: a reply for another date is rejected before any
            // item is mapped.
            require(day.diaryProductDate == normalizedDate) { "青禾日记日期与请求不一致。" }
            day.items.map { it.toPetDiaryUi() }
        }
    }

    suspend fun getDiary(diaryId: String): PetDiaryUi {
        requireContractAvailable()
        val normalizedDiaryId = diaryId.trim()
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "请先登录后再查看青禾日记。",
        ) { session ->
            val detail = dataSource.getDetail(session, normalizedDiaryId)
            require(detail.diaryId == normalizedDiaryId) { "青禾日记详情与请求不一致。" }
            detail.toPetDiaryUi()
        }
    }

    suspend fun markRead(diaryId: String) {
        requireContractAvailable()
        val normalizedDiaryId = diaryId.trim()
        // The key depends only on the operation and diary id, so repeated markRead calls for one
        // diary send the same key, and it stays the same for every run of the block below.
        val idempotencyKey = petDiaryCommandKey("read", normalizedDiaryId)
        withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "请先登录后再标记青禾日记已读。",
        ) { session ->
            markReadWithSession(session, normalizedDiaryId, idempotencyKey)
        }
    }

    // Builds and stores a receipt for the signed-in account, or returns null for a blank id or no
    // session. expectedScope is compared with a string built the same way as
    // currentReadReceiptScope, so a caller that captured the scope earlier gets null instead of
    // queuing under a different account or session generation.
    internal fun enqueueReadReceipt(diaryId: String, expectedScope: String? = null): PetDiaryReadReceipt? {
        val normalizedDiaryId = diaryId.trim().takeIf(String::isNotEmpty) ?: return null
        val session = currentSessionReader() ?: return null
        val scope = "${session.accountId.trim()}\u0000${session.petDiaryReadSessionGeneration()}"
        if (expectedScope != null && scope != expectedScope) return null
        return PetDiaryReadReceipt(
            accountId = session.accountId.trim(),
            sessionGeneration = session.petDiaryReadSessionGeneration(),
            diaryId = normalizedDiaryId,
            queuedAtEpochMs = System.currentTimeMillis(),
        ).also(readReceiptStore::enqueue)
    }

    // Returns this session's receipts and, as a side effect, removes every stored receipt of
    // another scope; with no session nothing is returned or removed.
    internal fun pendingReadReceipts(): List<PetDiaryReadReceipt> {
        val session = currentSessionReader() ?: return emptyList()
        val all = readReceiptStore.readAll()
        val pending = all.filter { it.belongsTo(session) }
        all.asSequence().filterNot { it.belongsTo(session) }.forEach(readReceiptStore::remove)
        return pending
    }

    // Keeps first-seen order, and duplicate diary ids collapse into one entry.
    internal fun pendingReadReceiptDiaryIds(): Set<String> =
        pendingReadReceipts().mapTo(linkedSetOf()) { it.diaryId }

    // Removes only this scope's receipts for the diary; receipts of other scopes are left for
    // pendingReadReceipts to prune.
    internal fun discardPendingReadReceipt(diaryId: String) {
        val normalizedDiaryId = diaryId.trim().takeIf(String::isNotEmpty) ?: return
        val session = currentSessionReader() ?: return
        readReceiptStore.readAll().asSequence()
            .filter { it.belongsTo(session) && it.diaryId == normalizedDiaryId }
            .forEach(readReceiptStore::remove)
    }

    // Account id and session generation, separated by a NUL character.
    internal fun currentReadReceiptScope(): String? {
        val session = currentSessionReader() ?: return null
        return "${session.accountId.trim()}\u0000${session.petDiaryReadSessionGeneration()}"
    }

    // With no session it gives RETRY and keeps the receipt. A receipt from another scope is
    // removed and DROPPED. A send that finishes removes the receipt and gives SENT, or DROPPED
    // when the session no longer matched inside the retry flow.
    internal suspend fun syncReadReceipt(receipt: PetDiaryReadReceipt): PetDiaryReadReceiptSyncResult {
        requireContractAvailable()
        val currentSession = currentSessionReader() ?: return PetDiaryReadReceiptSyncResult.RETRY
        if (!receipt.belongsTo(currentSession)) {
            readReceiptStore.remove(receipt)
            return PetDiaryReadReceiptSyncResult.DROPPED
        }
        val idempotencyKey = petDiaryCommandKey("read", receipt.diaryId)
        val sentWithCurrentSession = try {
            withSessionRefreshRetry(
                currentSessionReader = currentSessionReader,
                sessionSaver = sessionSaver,
                refreshSessionCall = refreshSessionCall,
                missingSessionMessage = "请先登录后再同步青禾日记已读状态。",
            ) { session ->
                if (!receipt.belongsTo(session)) return@withSessionRefreshRetry false
                markReadWithSession(session, receipt.diaryId, idempotencyKey)
                true
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown before the catch-all Throwable branch so coroutine
            // cancellation is not turned into RETRY.
            throw error
        } catch (_: NativeAuthSessionExpiredException) {
            // A session-expired error ends this receipt: it is removed and reported DROPPED rather
            // than retried.
            readReceiptStore.remove(receipt)
            return PetDiaryReadReceiptSyncResult.DROPPED
        } catch (error: NativeAuthApiException) {
            // Only a gone diary drops the receipt; other API errors keep it for a later retry.
            return if (error.statusCode == 404 || error.statusCode == 410 || error.code.isDiaryGoneCode()) {
                readReceiptStore.remove(receipt)
                PetDiaryReadReceiptSyncResult.DROPPED
            } else {
                PetDiaryReadReceiptSyncResult.RETRY
            }
        } catch (_: Throwable) {
            // Any other failure keeps the receipt stored and asks the caller to retry later.
            return PetDiaryReadReceiptSyncResult.RETRY
        }
        // Failures while clearing the stored receipt are mapped the same way as send failures.
        return try {
            // Removal happens only after the send block returns, so a stop before this point
            // leaves the receipt queued, and a later sync sends it again with the same idempotency
            // key.
            readReceiptStore.remove(receipt)
            if (sentWithCurrentSession) PetDiaryReadReceiptSyncResult.SENT else PetDiaryReadReceiptSyncResult.DROPPED
        } catch (error: CancellationException) {
            throw error
        } catch (_: NativeAuthSessionExpiredException) {
            readReceiptStore.remove(receipt)
            PetDiaryReadReceiptSyncResult.DROPPED
        } catch (error: NativeAuthApiException) {
            if (error.statusCode == 404 || error.statusCode == 410 || error.code.isDiaryGoneCode()) {
                readReceiptStore.remove(receipt)
                PetDiaryReadReceiptSyncResult.DROPPED
            } else {
                PetDiaryReadReceiptSyncResult.RETRY
            }
        } catch (_: Throwable) {
            PetDiaryReadReceiptSyncResult.RETRY
        }
    }

    suspend fun deleteForMe(diaryId: String) {
        requireContractAvailable()
        val normalizedDiaryId = diaryId.trim()
        val idempotencyKey = petDiaryCommandKey("delete", normalizedDiaryId)
        withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "请先登录后再删除青禾日记。",
        ) { session ->
            val response = dataSource.deleteForMe(session, normalizedDiaryId, idempotencyKey)
            // The delete reply must name the requested diary; the value returned from the block is
            // discarded by deleteForMe.
            require(response.diaryId == normalizedDiaryId) { "青禾日记删除回执与请求不一致。" }
            response
        }
    }

    suspend fun like(diaryId: String) {
        // Like and inaccurate share recordFeedback; like always sends an empty module list.
        recordFeedback(diaryId = diaryId, feedbackType = "like", targetModules = emptyList())
    }

    suspend fun inaccurate(diaryId: String, targetModules: List<String>) {
        recordFeedback(diaryId = diaryId, feedbackType = "inaccurate", targetModules = targetModules)
    }

    private suspend fun recordFeedback(diaryId: String, feedbackType: String, targetModules: List<String>) {
        requireContractAvailable()
        val normalizedDiaryId = diaryId.trim()
        // Modules are trimmed, blanks dropped, deduplicated and sorted so the key is stable: ["
        // b", "a", "", "a"] becomes [a, b], and the operation part reads feedback-inaccurate-a,b.
        val normalizedModules = targetModules.map { it.trim() }.filter(String::isNotEmpty).distinct().sorted()
        val idempotencyKey = petDiaryCommandKey(
            "feedback-$feedbackType-${normalizedModules.joinToString(",")}",
            normalizedDiaryId,
        )
        withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "请先登录后再反馈青禾日记。",
        ) { session ->
            val feedback = dataSource.recordFeedback(session, normalizedDiaryId, feedbackType, normalizedModules, idempotencyKey)
            require(feedback.diaryId == normalizedDiaryId) { "青禾日记反馈回执与请求不一致。" }
            require(feedback.feedbackType == feedbackType) { "青禾日记反馈类型与请求不一致。" }
            // Compared as sets, so the server may return modules in any order or with repeats.
            require(feedback.targetModules.toSet() == normalizedModules.toSet()) { "青禾日记反馈模块与请求不一致。" }
            feedback
        }
    }

    private suspend fun markReadWithSession(session: NativeAuthSessionSnapshot, diaryId: String, idempotencyKey: String) {
        val response = dataSource.markRead(session, diaryId, idempotencyKey)
        require(response.diaryId == diaryId) { "青禾日记已读回执与请求不一致。" }
    }

    // Throws IllegalArgumentException with a user-facing message while the flag is false;
    // fromContext sets the flag from NativeDebugSession.isDebugSession at construction.
    private fun requireContractAvailable() {
        require(contractAvailable) { "青禾日记 contract 尚未发布，请稍后重试。" }
    }

    // Characters other than letters, digits, dot, underscore, comma and hyphen become underscores,
    // so module "x y" yields operation feedback-inaccurate-x_y. The diary id is hashed, giving a
    // 64-character hex suffix.
    private fun petDiaryCommandKey(operation: String, diaryId: String): String =
        "pet-diary-${operation.trim().replace(Regex("[^A-Za-z0-9._,-]"), "_")}-${diaryId.trim().sha256Hex()}"

    private fun String.sha256Hex(): String {
        // toByteArray uses UTF-8 by default. Each byte prints as two lowercase hex digits, with
        // negative bytes shown unsigned, so -1 becomes ff and 10 becomes 0a.
        val bytes = MessageDigest.getInstance("SHA-256").digest(toByteArray())
        return bytes.joinToString("") { byte -> "%02x".format(byte) }
    }

    companion object {
        fun fromContext(context: Context): PetDiaryRepository {
            val appContext = context.applicationContext
            val runtimeConfigProvider = com.pelvania.mobile.pelvaniaRuntimeConfigProvider()
            val endpointIdStore = EndpointIdStore.fromContext(appContext)
            val sessionStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(appContext))
            // The providers are lambdas, so runtime config and endpoint id are read each time the
            // client invokes them, not once here.
            val apiClient = NativeAuthApiClient(
                baseUrlProvider = { runtimeConfigProvider.read().apiUrl },
                authorityHostProvider = { runtimeConfigProvider.read().apiAuthorityHost },
                endpointIdProvider = { endpointIdStore.ensure() },
                debugCaPem = loadBundledDebugCaPem(appContext),
            )
            // contractAvailable is fixed from the session stored at this moment; signing in later
            // does not change it for this instance.
            return PetDiaryRepository(
                currentSessionReader = sessionStore::read,
                sessionSaver = sessionStore::save,
                refreshSessionCall = apiClient::refreshSession,
                dataSource = NativePetDiaryDataSource(apiClient),
                readReceiptStore = SharedPreferencesPetDiaryReadReceiptStore.fromContext(appContext),
                contractAvailable = NativeDebugSession.isDebugSession(sessionStore.read()),
            )
        }

        /**
         * Returns null only when the asset is absent; other I/O errors propagate out of
         * fromContext.
         */
        private fun loadBundledDebugCaPem(context: Context): ByteArray? =
            try {
                context.assets.open("pelvania_caddy_root_ca.pem").use { input -> input.readBytes() }
            } catch (_: FileNotFoundException) {
                null
            }
    }
}
