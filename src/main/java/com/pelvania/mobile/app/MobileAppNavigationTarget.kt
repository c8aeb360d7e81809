/*
 * Lists the app's navigation destinations as a closed set of types. Screens without arguments are
 * data objects, and screens that accept identifiers are data classes whose fields are all
 * optional. Because the interface is sealed, a when over a target can cover every case without an
 * else branch.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.chat.ChatConversationMode

sealed interface MobileAppNavigationTarget {
    data object Home : MobileAppNavigationTarget
    /**
     * All three fields default to null, so Chat() is a valid target with no thread, message or
     * mode.
     */
    data class Chat(
        val threadId: String? = null,
        val messageId: String? = null,
        val conversationMode: ChatConversationMode? = null,
    ) : MobileAppNavigationTarget
    data class ChatFavorites(val itemId: String? = null) : MobileAppNavigationTarget
    data object LifeScreen : MobileAppNavigationTarget
    data object LifeCapsule : MobileAppNavigationTarget
    data class Diary(val diaryId: String? = null) : MobileAppNavigationTarget
    data class RelationshipRing(
        val level: String? = null,
        val targetDate: String? = null,
        val relationshipSegmentId: String? = null,
    ) : MobileAppNavigationTarget
    data class RelationshipHandbook(val pageId: String? = null) : MobileAppNavigationTarget
    data class CoReadingRecords(val recordId: String? = null) : MobileAppNavigationTarget
    data class PrivateMemory(val itemId: String? = null) : MobileAppNavigationTarget
    data object Instant : MobileAppNavigationTarget
    data object ComfortVouchers : MobileAppNavigationTarget
    data object RelationshipBinding : MobileAppNavigationTarget
    data class PelvaniaContract(val taskId: String? = null) : MobileAppNavigationTarget
    data object MemoryAlbumRoot : MobileAppNavigationTarget
    data object PairWorld : MobileAppNavigationTarget
    data object SameShot : MobileAppNavigationTarget
    /**
     * This is the only target with a non-null field; it defaults to ACCOUNT_SECURITY, so a
     * DEVICE_MANAGEMENT target must pass the route explicitly.
     */
    data class AccountSecurity(
        val route: MobileAppProfileRoute = MobileAppProfileRoute.ACCOUNT_SECURITY,
    ) : MobileAppNavigationTarget
}
