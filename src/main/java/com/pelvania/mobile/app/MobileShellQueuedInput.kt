/*
 * Declares a closed set of immutable value types, one for each kind of input the shell can hold,
 * each carrying only the parameters that kind needs. The interface is sealed and internal, so
 * every case is listed here and a `when` expression over it inside the module must cover each one.
 * Data classes compare by value, so two inputs with equal fields are equal.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.chat.ChatConversationMode
import com.pelvania.mobile.plan.PelvaniaContractRoute
import com.pelvania.mobile.plan.PelvaniaContractRouteRequest
import com.pelvania.mobile.profile.ProfileSettingsRoute
import com.pelvania.mobile.savedcontent.PrivateSavedContentKind

internal sealed interface MobileShellQueuedInput {
    data class Tab(val tab: MobileAppTab, val chatMode: ChatConversationMode?) : MobileShellQueuedInput
    data class ChatAtMessage(val messageId: String, val sourceConversationId: String?) : MobileShellQueuedInput
    data class NavigationTarget(val target: MobileAppNavigationTarget) : MobileShellQueuedInput
    /**
     * A null historyPath is distinct from an empty list: null carries no path at all, while an
     * empty list is a path with no entries.
     */
    data class ModuleSurface(
        val surface: MobileAppShellSurface,
        val historyPath: List<MobileAppShellSurface>?,
        val replaceHistory: Boolean
    ) : MobileShellQueuedInput
    data class SharedMoments(val instant: Boolean) : MobileShellQueuedInput
    /**
     * Unlike ModuleSurface and PelvaniaContract, historyPath here is non-null, so this case cannot
     * be built without a path.
     */
    data class CountdownDetail(
        val eventId: Long,
        val historyPath: List<MobileAppShellSurface>
    ) : MobileShellQueuedInput
    data class PetDiary(val diaryId: String?, val diaryDate: String?) : MobileShellQueuedInput
    data class CompanionProbe(
        val threadId: String?,
        val openReflection: Boolean,
        val startReply: Boolean
    ) : MobileShellQueuedInput
    data class ProfileRouteNavigation(
        val targetHistory: List<ProfileSettingsRoute>,
        val suppressAnimation: Boolean
    ) : MobileShellQueuedInput
    /**
     * List elements are nullable, so a null entry may sit among the strings in the history.
     */
    data class CoReadingRecordRouteNavigation(
        val targetHistory: List<String?>,
        val suppressAnimation: Boolean
    ) : MobileShellQueuedInput
    data class PrivateSavedContentRouteNavigation(
        val kind: PrivateSavedContentKind,
        val targetHistory: List<String?>,
        val suppressAnimation: Boolean
    ) : MobileShellQueuedInput
    data class PelvaniaContractRouteNavigation(
        val targetHistory: List<PelvaniaContractRoute>,
        val suppressAnimation: Boolean
    ) : MobileShellQueuedInput
    data class PelvaniaContract(
        val request: PelvaniaContractRouteRequest,
        val historyPath: List<MobileAppShellSurface>?
    ) : MobileShellQueuedInput
    /**
     * As a data object it has a single instance with no fields, and equality and toString come
     * from its type alone.
     */
    data object MemoryAlbumRoot : MobileShellQueuedInput
    data class MemoryAlbumEntry(val key: MemoryAlbumEntranceKey) : MobileShellQueuedInput
    /**
     * Each nullable field may be left null independently of the others, since none is derived from
     * another here.
     */
    data class OverrideSurface(
        val surface: MobileAppShellSurface,
        val reason: MobileShellTransitionReason,
        val historyPath: List<MobileAppShellSurface>?,
        val replaceHistory: Boolean,
        val targetBaseSurfaceOverride: MobileAppShellSurface?,
        val targetTabOverride: MobileAppTab?
    ) : MobileShellQueuedInput
}
