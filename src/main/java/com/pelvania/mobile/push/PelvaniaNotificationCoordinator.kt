package com.pelvania.mobile.push

import com.pelvania.mobile.app.MobileChatRefreshCoordinator
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.chat.DecisionWheelAnimationPointer
import com.pelvania.mobile.coupon.ComfortVoucherEventHandlingResult
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Process-wide hub between realtime push events and the app: unread chat counts, the visible chat,
 * comfort-voucher events and decision-wheel animation requests.
 */
class PelvaniaNotificationCoordinator(
    private val unreadStore: PelvaniaChatUnreadStore,
    val chatRefreshCoordinator: MobileChatRefreshCoordinator = MobileChatRefreshCoordinator(),
) {
    private val _comfortVoucherEvents = MutableSharedFlow<PelvaniaComfortVoucherEvent>(extraBufferCapacity = 16)
    val comfortVoucherEvents: SharedFlow<PelvaniaComfortVoucherEvent> = _comfortVoucherEvents.asSharedFlow()
    private val _decisionWheelAnimationRequests = MutableSharedFlow<DecisionWheelAnimationPointer>(extraBufferCapacity = 8)
    internal val decisionWheelAnimationRequests: SharedFlow<DecisionWheelAnimationPointer> =
        _decisionWheelAnimationRequests.asSharedFlow()

    @Volatile
    private var comfortVoucherHandler:
        ((NativeAuthSessionSnapshot, PelvaniaPushRealtimeEvent) -> ComfortVoucherEventHandlingResult)? = null

    fun bindComfortVoucherHandler(
        handler: (NativeAuthSessionSnapshot, PelvaniaPushRealtimeEvent) -> ComfortVoucherEventHandlingResult,
    ) {
        comfortVoucherHandler = handler
    }

    /**
     * With no handler bound yet the event stays unacknowledged for redelivery. A committed event is
     * also published to the open comfort-voucher screen.
     */
    fun handleComfortVoucherEvent(
        session: NativeAuthSessionSnapshot,
        event: PelvaniaPushRealtimeEvent,
    ): ComfortVoucherEventHandlingResult {
        val handler = comfortVoucherHandler ?: return ComfortVoucherEventHandlingResult.RETRYABLE_FAILURE
        val result = handler(session, event)
        if (result == ComfortVoucherEventHandlingResult.DURABLE_COMMITTED) {
            event.toComfortVoucherEvent(session)?.let { _comfortVoucherEvents.tryEmit(it) }
        }
        return result
    }

    internal fun requestDecisionWheelAnimation(pointer: DecisionWheelAnimationPointer) {
        _decisionWheelAnimationRequests.tryEmit(pointer)
    }

    fun recordUnreadChat(chatId: String, event: PelvaniaPushRealtimeEvent) {
        unreadStore.record(chatId, event.eventId)
    }

    fun unreadCount(): Int = unreadStore.count()

    fun markChatTabOpened() = unreadStore.clear()

    fun readVisibleChat(): PelvaniaPushVisibleChat? =
        chatRefreshCoordinator.currentVisibleChat().takeIf { it.visible }
            ?.let { PelvaniaPushVisibleChat(threadId = it.threadId, visible = true) }

    suspend fun refreshVisibleChat(threadId: String, messageId: String?): Boolean =
        chatRefreshCoordinator.requestRefresh(threadId, messageId)
}
