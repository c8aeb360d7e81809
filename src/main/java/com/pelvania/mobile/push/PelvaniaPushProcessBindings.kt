package com.pelvania.mobile.push

import com.pelvania.mobile.PelvaniaApplication
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.cancelPushNotification
import com.pelvania.mobile.showPushNotification
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.call.NativeCallRealtimeEvent
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import java.time.Instant

// The realtime controller's defaults: they act through the notifier the application initialized
// and the application's coordinators, so a controller built with only a session reader works.

private fun activeNotifier(): PelvaniaPushNotifier =
    checkNotNull(PelvaniaPushNotifier.active) { "PelvaniaPushNotifier is not initialized" }

fun pelvaniaPushVisibleChat(): PelvaniaPushVisibleChat =
    PelvaniaApplication.notificationCoordinator()?.readVisibleChat() ?: PelvaniaPushVisibleChat()

suspend fun acknowledgeVisiblePelvaniaPushChatAsRead(threadId: String): Boolean =
    PelvaniaApplication.notificationCoordinator()?.refreshVisibleChat(threadId, null) ?: false

fun postPelvaniaPushNotification(payload: PelvaniaPushPayload): PelvaniaPushNotificationDeliveryResult =
    PelvaniaPushNotifier.active?.let { showPushNotification(it, payload) } ?: PelvaniaPushNotificationDeliveryResult.FAILED

fun cancelPelvaniaPushNotification(notificationId: Int) {
    PelvaniaPushNotifier.active?.let { cancelPushNotification(it, notificationId) }
}

fun revokePelvaniaPushLaunchTokenIdentity(launchTokenIdentity: String) {
    PelvaniaPushNotifier.active?.revokeLaunchTokenIdentity(launchTokenIdentity)
}

fun cancelPelvaniaPushGroupSummary(accountId: String, groupKey: String) {
    PelvaniaPushNotifier.active?.cancelGroupSummary(accountId, groupKey)
}

fun showPelvaniaPushGroupSummary(accountId: String, groupKey: String, activeCount: Int) {
    PelvaniaPushNotifier.active?.updateGroupSummary(accountId, groupKey, activeCount)
}

internal fun pelvaniaPushApiClient(): NativeAuthApiClient {
    val context = activeNotifier().applicationContext
    val runtimeConfigProvider = com.pelvania.mobile.pelvaniaRuntimeConfigProvider()
    val endpointIdStore = EndpointIdStore.fromContext(context)
    return NativeAuthApiClient(
        baseUrlProvider = { runtimeConfigProvider.read().apiUrl },
        authorityHostProvider = { runtimeConfigProvider.read().apiAuthorityHost },
        endpointIdProvider = { endpointIdStore.ensure() },
    )
}

suspend fun refreshNativeAuthSessionWithBackend(session: NativeAuthSessionSnapshot): NativeAuthSessionSnapshot =
    pelvaniaPushApiClient().refreshSession(session)

fun saveNativePushSession(session: NativeAuthSessionSnapshot) {
    NativeAuthSessionStore(SessionMirrorStore.fromContext(activeNotifier().applicationContext)).save(session)
}

/**
 * A canonical call invitation as the call runtime's realtime event; null when it names no call
 * session.
 */
internal fun buildNativeCallInvitation(event: PelvaniaPushRealtimeEvent): NativeCallRealtimeEvent? {
    val callSessionId = event.destinationId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return NativeCallRealtimeEvent(
        eventId = event.eventId,
        topic = "call.invited",
        aggregateId = event.aggregateId,
        sessionId = callSessionId,
        callSessionId = callSessionId,
        coReadingSessionId = event.destinationAnchorId,
        mediaMode = event.mediaMode,
        accountId = event.accountId,
        spaceId = event.spaceId,
        actionNonce = event.actionNonce,
        targetEndpointIds = event.targetEndpointIds,
        occurredAt = event.occurredAt,
        actionDeadlineEpochMs = event.validUntil?.let { runCatching { Instant.parse(it.trim()).toEpochMilli() }.getOrNull() },
        canonicalVersion = event.aggregateVersion,
        schemaVersion = event.schemaVersion?.toLong(),
        eventIdentity = event.eventIdentity,
        aggregateIdentity = event.aggregateIdentity,
        clearIdentity = event.clearIdentity,
        privacyMode = event.privacyMode,
        notificationPolicy = event.notificationPolicy,
    )
}

/** Hands the invitation to the installed call runtime; false (retry later) while none is installed. */
internal suspend fun receiveNativeCallInvitation(
    session: NativeAuthSessionSnapshot,
    invitation: NativeCallRealtimeEvent,
): Boolean {
    val application = PelvaniaPushNotifier.active?.applicationContext as? PelvaniaApplication ?: return false
    val runtime = application.nativeCallRuntimeOrNull() ?: return false
    return runtime.realtimeController.handleRealtimeSocketEvent(invitation, session)
}
