package com.pelvania.mobile.records

import android.content.Context
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.debug.NativeDebugMockBackend
import com.pelvania.mobile.debug.NativeDebugSession
import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.mirror.AppMirrorSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore

/**
 * Every endpoint call defaults to throwing IllegalStateException, so a call that is not passed in
 * fails with a clear message instead of returning empty data. fromContext passes only some of
 * them, and the rest keep the throwing default. Media URLs pass through unchanged and life-screen
 * media is off unless the caller says otherwise.
 */
class LifeFeaturesTransportRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = {},
    private val appMirrorReader: () -> AppMirrorSnapshot = { AppMirrorSnapshot() },
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot = {
        throw IllegalStateException("登录会话接口未初始化，无法刷新登录。")
    },
    private val lifeFeaturesTodayCall: suspend (NativeAuthSessionSnapshot, String, String) -> String = { _, _, _ ->
        throw IllegalStateException("生活胶囊接口未初始化，无法读取生活页。")
    },
    private val lifeScreenTodayCall: suspend (NativeAuthSessionSnapshot, String) -> String = { _, _ ->
        throw IllegalStateException("生活页接口未初始化，无法读取生活页。")
    },
    private val lifeScreenPhotosCall: suspend (NativeAuthSessionSnapshot, String) -> String = { _, _ ->
        throw IllegalStateException("生活页接口未初始化，无法读取生活页。")
    },
    private val lifeCapsuleSettingsCall: suspend (NativeAuthSessionSnapshot) -> String = {
        throw IllegalStateException("生活胶囊接口未初始化，无法读取设置。")
    },
    private val lifeCapsuleRecordsCall: suspend (NativeAuthSessionSnapshot, Int) -> String = { _, _ ->
        throw IllegalStateException("生活胶囊接口未初始化，无法读取同拍片段。")
    },
    private val lifeCapsuleRecycleBinCall: suspend (NativeAuthSessionSnapshot, Int) -> String = { _, _ ->
        throw IllegalStateException("生活胶囊接口未初始化，无法读取隐藏片段。")
    },
    private val lifeCapsuleSettingsSaveCall: suspend (NativeAuthSessionSnapshot, Boolean, ByteArray?, LifeCapsuleModerationPolicy) -> Unit = { _, _, _, _ ->
        throw IllegalStateException("生活胶囊接口未初始化，无法保存设置。")
    },
    private val lifeScreenVoiceCall: suspend (NativeAuthSessionSnapshot, String) -> String = { _, _ ->
        throw IllegalStateException("生活页接口未初始化，无法读取生活页。")
    },
    private val archiveRestoreCall: suspend (NativeAuthSessionSnapshot, String?) -> String = { _, _ ->
        throw IllegalStateException("生活胶囊接口未初始化，无法恢复归档。")
    },
    private val lifeScreenSummariesCall: suspend (NativeAuthSessionSnapshot) -> String = {
        throw IllegalStateException("生活页接口未初始化，无法读取留念总结。")
    },
    private val lifeCapsuleClipSaveCall: suspend (NativeAuthSessionSnapshot, LifeCapsuleClipSaveRequest) -> String = { _, _ ->
        throw IllegalStateException("生活胶囊接口未初始化，无法保存同拍片段。")
    },
    private val lifeCapsuleClipHideCall: suspend (NativeAuthSessionSnapshot, String) -> String = { _, _ ->
        throw IllegalStateException("生活胶囊接口未初始化，无法隐藏同拍片段。")
    },
    private val lifeScreenVoiceAudioDownloadCall: suspend (NativeAuthSessionSnapshot, String, String) -> ByteArray = { _, _, _ ->
        throw IllegalStateException("生活页接口未初始化，无法获取语音原声。")
    },
    private val lifeCapsuleClipRestoreCall: suspend (NativeAuthSessionSnapshot, String) -> String = { _, _ ->
        throw IllegalStateException("生活胶囊接口未初始化，无法恢复同拍片段。")
    },
    private val lifeCapsuleClipPermanentDeleteCall: suspend (NativeAuthSessionSnapshot, String) -> String = { _, _ ->
        throw IllegalStateException("生活胶囊接口未初始化，无法彻底删除同拍片段。")
    },
    private val lifeScreenPhotoDownloadCall: suspend (NativeAuthSessionSnapshot, String, String, String) -> ByteArray = { _, _, _, _ ->
        throw IllegalStateException("生活页接口未初始化，无法获取照片原图。")
    },
    private val lifeScreenCaptureDrawingCall: suspend (NativeAuthSessionSnapshot, LifeScreenCaptureDrawingSaveRequest) -> String = { _, _ ->
        throw IllegalStateException("生活页接口未初始化，无法保存一起画。")
    },
    private val lifeScreenVoiceToTextCall: suspend (NativeAuthSessionSnapshot, LifeScreenVoiceToTextRequest) -> String = { _, _ ->
        throw IllegalStateException("生活页接口未初始化，无法转写语音。")
    },
    private val lifeScreenVoiceWaveformCall: suspend (NativeAuthSessionSnapshot, LifeScreenVoiceWaveformRequest) -> String? = { _, _ ->
        throw IllegalStateException("生活页接口未初始化，无法获取语音波形。")
    },
    private val lifeScreenDeleteCall: suspend (NativeAuthSessionSnapshot, LifeScreenDeleteItemRequest) -> String = { _, _ ->
        throw IllegalStateException("生活页接口未初始化，无法删除内容。")
    },
    private val lifeScreenFavoriteCall: suspend (NativeAuthSessionSnapshot, LifeScreenFavoriteItemRequest) -> String = { _, _ ->
        throw IllegalStateException("生活页接口未初始化，无法修改喜欢。")
    },
    private val lifeScreenPhotoUploadCall: suspend (NativeAuthSessionSnapshot, ByteArray) -> String = { _, _ ->
        throw IllegalStateException("生活页接口未初始化，无法上传照片。")
    },
    private val lifeScreenPhotoSaveCall: suspend (NativeAuthSessionSnapshot, String, ByteArray) -> String = { _, _, _ ->
        throw IllegalStateException("生活页接口未初始化，无法保存照片。")
    },
    private val lifeScreenVoiceSaveCall: suspend (NativeAuthSessionSnapshot, String, ByteArray) -> String = { _, _, _ ->
        throw IllegalStateException("生活页接口未初始化，无法保存语音。")
    },
    private val lifeScreenPhotoCommentCall: suspend (NativeAuthSessionSnapshot, String, String) -> String = { _, _, _ ->
        throw IllegalStateException("生活页接口未初始化，无法保存留言。")
    },
    private val lifeScreenVoiceReplyCall: suspend (NativeAuthSessionSnapshot, String, String, ByteArray) -> String = { _, _, _, _ ->
        throw IllegalStateException("生活页接口未初始化，无法回复语音。")
    },
    private val lifeScreenItemRecoverCall: suspend (NativeAuthSessionSnapshot, String, String) -> String = { _, _, _ ->
        throw IllegalStateException("生活页接口未初始化，无法恢复内容。")
    },
    private val mediaUrlResolver: (String) -> String = { it },
    private val lifeScreenMediaEnabled: Boolean = false,
) {

    // A token that is only whitespace counts as not configured.
    fun isConfigured(): Boolean = currentSessionReader()?.accessToken?.trim()?.isNotEmpty() == true

    // Ready needs both a non-blank token and an active relationship space.
    fun isReady(): Boolean {
        return isConfigured() && activeRelationshipSpaceIdOrNull() != null
    }

    fun readiness(): DatabaseReadiness {
        return DatabaseReadiness(
            configured = isConfigured(),
            initialized = isReady(),
        )
    }

    fun activeRelationshipSpaceIdOrNull(): String? {
        val debugSession = currentSessionReader()
        // A bound debug session always reports the fixed debug space and never reads the mirror.
        // An unbound one reports no space.
        if (NativeDebugSession.isDebugSession(debugSession)) {
            return if (NativeDebugMockBackend.isRelationshipBound()) "debug-pair-space" else null
        }
        val snapshot = appMirrorReader()
        if (!snapshot.relationshipBound) return null
        return snapshot.activeRelationshipSpaceIdOrNull()
    }

    fun activeRelationshipLifecycleEpochOrNull(): String? {
        // An epoch is returned only while a relationship space is cached. A blank epoch becomes
        // null.
        cachedRelationshipSpaceId() ?: return null
        return appMirrorReader().relationshipLifecycleEpoch?.trim()?.takeIf(String::isNotEmpty)
    }

    private fun requireLifeCapsuleRequestScope(
        privateSession: NativeAuthSessionSnapshot,
        expectedScope: LifeCapsuleRequestScope?,
    ) {
        // A null scope skips every check, and the request runs unscoped.
        if (expectedScope == null) return
        // The session used for the request must belong to the expected account.
        if (privateSession.accountId.trim() != expectedScope.accountId.trim()) {
            throw IllegalArgumentException("当前账号已切换，生活数据请求已安全停止。")
        }
        // The live session must also still be that account. A missing live session gives null,
        // which never equals the trimmed expected id, so the request is rejected.
        val currentAccountId = currentSessionReader()?.accountId?.trim()
        if (currentAccountId != expectedScope.accountId.trim()) {
            throw IllegalArgumentException("当前账号已切换，生活数据请求已安全停止。")
        }
        when (expectedScope.scopeKind) {
            LifeCapsuleScopeKind.PERSONAL -> {
                if (expectedScope.spaceId.trim() != personalLifeCapsuleScopeId(expectedScope.accountId)) {
                    throw IllegalArgumentException("个人生活流空间不属于当前账号，生活数据请求已安全停止。")
                }
                // A personal scope is refused while any relationship data remains cached, even if
                // relationshipBound is false. A half-cleared mirror could otherwise mix personal
                // and relationship data.
                if (cachedRelationshipSpaceId() != null || hasRelationshipScopeResidue()) {
                    throw IllegalArgumentException("当前关系空间已变化，个人生活数据请求已安全停止。")
                }
            }
            LifeCapsuleScopeKind.RELATIONSHIP -> {
                if (cachedRelationshipSpaceId()?.trim() != expectedScope.spaceId.trim()) {
                    throw IllegalArgumentException("当前关系空间已切换，生活数据请求已安全停止。")
                }
                // Expected lifecycleEpoch is never null, so a missing or blank active epoch always
                // fails this check.
                if (activeRelationshipLifecycleEpochOrNull()?.trim() != expectedScope.lifecycleEpoch.trim()) {
                    throw IllegalArgumentException("当前关系生命周期已切换，生活数据请求已安全停止。")
                }
                // Both capability ids are trimmed, and blank becomes null. So null and "" match
                // each other, and an expected null passes only when no active snapshot id is
                // cached.
                val expectedCapabilitySnapshotId = expectedScope.capabilitySnapshotId
                    ?.trim()
                    ?.takeIf(String::isNotEmpty)
                val activeCapabilitySnapshotId = activeRelationshipCapabilitySnapshotIdOrNull()
                    ?.trim()
                    ?.takeIf(String::isNotEmpty)
                if (activeCapabilitySnapshotId != expectedCapabilitySnapshotId) {
                    throw IllegalArgumentException("当前关系能力快照已切换，生活数据请求已安全停止。")
                }
            }
            else -> Unit
        }
    }

    private fun requireLifeCapsuleResponseScope(
        responseSpaceId: String,
        expectedScope: LifeCapsuleRequestScope?,
    ) {
        // With no expected scope, any response spaceId is accepted.
        if (expectedScope == null) return
        if (responseSpaceId.trim() != expectedScope.spaceId.trim()) {
            throw IllegalArgumentException("同拍响应不属于当前数据空间，请刷新后重试。")
        }
    }

    // This is the same comparison as requireLifeCapsuleResponseScope. Only the error message
    // differs.
    private fun requireLifeScreenResponseScope(
        responseSpaceId: String,
        expectedScope: LifeCapsuleRequestScope?,
    ) {
        if (expectedScope == null) return
        if (responseSpaceId.trim() != expectedScope.spaceId.trim()) {
            throw IllegalArgumentException("瞬间响应不属于当前关系空间，请刷新后重试。")
        }
    }

    private fun requireLifeFeaturesTodayResponseScope(
        response: LifeFeaturesToday,
        expectedScope: LifeCapsuleRequestScope?,
    ) {
        // Every nested spaceId must match, including the settings, each clip, the optional
        // dailyWork and all life-screen items. One stray item rejects the whole response.
        requireLifeCapsuleResponseScope(response.spaceId, expectedScope)
        requireLifeCapsuleResponseScope(response.lifeCapsule.settings.spaceId, expectedScope)
        response.lifeCapsule.clips.forEach { clip ->
            requireLifeCapsuleResponseScope(clip.spaceId, expectedScope)
        }
        response.lifeCapsule.dailyWork?.let { dailyWork ->
            requireLifeCapsuleResponseScope(dailyWork.spaceId, expectedScope)
        }
        requireLifeScreenPayloadScope(response.lifeScreen, expectedScope)
    }

    private fun requireLifeScreenPayloadScope(
        response: LifeScreenToday,
        expectedScope: LifeCapsuleRequestScope?,
    ) {
        // The top-level spaceId, each photo, each postcard and the single optional postcard are
        // all checked. Empty lists pass.
        requireLifeScreenResponseScope(response.spaceId, expectedScope)
        response.photos.forEach { photo ->
            requireLifeScreenResponseScope(photo.spaceId, expectedScope)
        }
        response.voicePostcards.forEach { postcard ->
            requireLifeScreenResponseScope(postcard.spaceId, expectedScope)
        }
        response.voicePostcard?.let { postcard ->
            requireLifeScreenResponseScope(postcard.spaceId, expectedScope)
        }
    }

    // Any relationship data left in the mirror means the personal scope is not clean.
    private fun hasRelationshipScopeResidue(): Boolean {
        val snapshot = appMirrorReader()
        // Any one non-blank field is enough to count as residue. relationshipMode is compared
        // after trimming and ignoring case, so " Relationship " also counts.
        return snapshot.relationshipBound ||
            !snapshot.activeSpaceId.isNullOrBlank() ||
            !snapshot.activeSpaceType.isNullOrBlank() ||
            !snapshot.relationshipBoundAt.isNullOrBlank() ||
            !snapshot.counterpartAccountId.isNullOrBlank() ||
            !snapshot.counterpartDisplayName.isNullOrBlank() ||
            !snapshot.counterpartRemark.isNullOrBlank() ||
            !snapshot.counterpartAvatarUrl.isNullOrBlank() ||
            !snapshot.relationshipType.isNullOrBlank() ||
            !snapshot.relationshipLabel.isNullOrBlank() ||
            snapshot.relationshipMode?.trim()?.lowercase() == "relationship" ||
            !snapshot.relationshipLifecycleEpoch.isNullOrBlank() ||
            !snapshot.relationshipCapabilitySnapshotId.isNullOrBlank() ||
            !snapshot.relationshipPetId.isNullOrBlank() ||
            !snapshot.relationshipPendingJson.isNullOrBlank()
    }

    // Unlike activeRelationshipSpaceIdOrNull, a debug session whose mock backend is unbound still
    // falls through to the mirror here.
    private fun cachedRelationshipSpaceId(): String? {
        val snapshot = appMirrorReader()
        if (isDebugRelationshipBound()) {
            return "debug-pair-space"
        }
        if (!snapshot.relationshipBound) return null
        return snapshot.activeRelationshipSpaceIdOrNull()
    }

    private suspend fun mutateLifeCapsuleClip(
        clipId: String,
        missingSessionMessage: String,
        expectedScope: LifeCapsuleRequestScope? = null,
        operation: suspend (NativeAuthSessionSnapshot, String) -> String,
    ): LifeCapsuleClip {
        val normalizedClipId = clipId.trim()
        // A blank clip id is rejected before any session or network work.
        require(normalizedClipId.isNotEmpty()) { "同拍片段 ID is required." }
        return withLifeSessionRefreshRetry(
            expectedScope = expectedScope,
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = missingSessionMessage,
        ) { privateSession ->
            requireLifeCapsuleRequestScope(privateSession, expectedScope)
            val rawJson = operation(privateSession, normalizedClipId)
            // The scope is checked again after the suspended network call. If the account,
            // relationship space, epoch or capability snapshot changed while waiting, the response
            // is dropped here rather than parsed into the new scope.
            requireLifeCapsuleRequestScope(privateSession, expectedScope)
            // The response spaceId is checked only after the request scope passes again, so a
            // stale response is never compared against a new scope.
            val clip = parseLifeCapsuleClip(SimpleJsonObject.parse(rawJson))
            requireLifeCapsuleResponseScope(clip.spaceId, expectedScope)
            clip
        }
    }

    private fun isDebugRelationshipBound(): Boolean {
        return NativeDebugSession.isDebugSession(currentSessionReader()) &&
            NativeDebugMockBackend.isRelationshipBound()
    }

    companion object {

        fun fromContext(context: Context): LifeFeaturesTransportRepository {
            // Only the application context is kept, so the repository does not hold a
            // shorter-lived Context.
            val appContext = context.applicationContext
            val config = RuntimeConfigProvider()
            val endpointStore = EndpointIdStore.fromContext(appContext)
            val sessionStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(appContext))
            val mirrorStore = AppMirrorStore.fromContext(appContext)
            // The debug CA is loaded once and shared by the API client and the photo download
            // path.
            val debugCaPem = loadBundledDebugCaPem(appContext)
            val client = NativeAuthApiClient(
                resolveApiBaseUrl = { config.resolvePhaseEApiBaseUrl() },
                resolveWsBaseUrl = { config.resolvePhaseEWsBaseUrl() },
                resolveEndpointId = { endpointStore.readOrCreate() },
                debugCaPem = debugCaPem,
            )
            // Each call loads the mirror when it runs, not when the repository is built, so
            // requests carry the latest mirror state. Photo originals go through
            // downloadLifeScreenPhotoOriginal instead of the client.
            return LifeFeaturesTransportRepository(
                currentSessionReader = { sessionStore.currentSession() },
                sessionSaver = { sessionStore.save(it) },
                appMirrorReader = { mirrorStore.load() },
                refreshSessionCall = { privateSession -> client.refreshSession(privateSession) },
                lifeCapsuleSettingsCall = { privateSession ->
                    client.loadLifeCapsuleSettings(privateSession, mirrorStore.load())
                },
                lifeCapsuleRecordsCall = { privateSession, offset ->
                    client.loadLifeCapsuleRecords(privateSession, offset, mirrorStore.load())
                },
                lifeScreenSummariesCall = { privateSession ->
                    client.loadLifeScreenSummaries(privateSession, mirrorStore.load())
                },
                lifeCapsuleClipHideCall = { privateSession, clipId ->
                    client.hideLifeCapsuleClip(privateSession, clipId, mirrorStore.load())
                },
                lifeScreenVoiceAudioDownloadCall = { privateSession, voiceRecordId, spaceId ->
                    client.downloadLifeScreenVoiceAudio(privateSession, voiceRecordId, spaceId, mirrorStore.load())
                },
                lifeCapsuleClipRestoreCall = { privateSession, clipId ->
                    client.restoreLifeCapsuleClip(privateSession, clipId, mirrorStore.load())
                },
                lifeCapsuleClipPermanentDeleteCall = { privateSession, clipId ->
                    client.permanentlyDeleteLifeCapsuleClip(privateSession, clipId, mirrorStore.load())
                },
                lifeScreenPhotoDownloadCall = { privateSession, photoId, spaceId, variant ->
                    downloadLifeScreenPhotoOriginal(config, debugCaPem, privateSession, photoId, spaceId, variant)
                },
                lifeScreenCaptureDrawingCall = { privateSession, request ->
                    client.saveLifeScreenCaptureDrawing(privateSession, request, mirrorStore.load())
                },
                lifeScreenPhotoSaveCall = { privateSession, spaceId, photoBytes ->
                    client.saveLifeScreenPhoto(privateSession, spaceId, photoBytes, mirrorStore.load())
                },
                lifeScreenVoiceSaveCall = { privateSession, spaceId, audioBytes ->
                    client.saveLifeScreenVoice(privateSession, spaceId, audioBytes, mirrorStore.load())
                },
                lifeScreenPhotoCommentCall = { privateSession, photoId, comment ->
                    client.saveLifeScreenPhotoComment(privateSession, photoId, comment, mirrorStore.load())
                },
                lifeScreenVoiceReplyCall = { privateSession, voiceRecordId, spaceId, audioBytes ->
                    client.replyLifeScreenVoice(privateSession, voiceRecordId, spaceId, audioBytes, mirrorStore.load())
                },
                lifeScreenItemRecoverCall = { privateSession, itemId, spaceId ->
                    client.recoverLifeScreenItem(privateSession, itemId, spaceId, mirrorStore.load())
                },
                mediaUrlResolver = { rawUrl -> config.resolveMediaUrl(rawUrl) },
                lifeScreenMediaEnabled = true,
            )
        }
    }
}

fun lifeFeaturesTransportRuntimeBlocker(
    isConfigured: Boolean,
    relationshipSpaceId: String?,
): String? {
    // Login is checked before relationship binding, so an unconfigured user sees only the login
    // message.
    if (!isConfigured) return "请先完成登录和绑定关系，再查看生活胶囊和生活上坚果的同拍内容。"
    // Null and blank space ids both block. Null is returned only when nothing blocks.
    if (relationshipSpaceId.isNullOrBlank()) return "请先完成绑定并写入 App 内镜，再读取共享生活流。"
    return null
}
