/*
 * Turns home-screen prompt actions and push notification payloads into MobileAppNavigationTarget
 * values, or null when no screen should open, and gives predicates that say which targets need
 * relationship data. For pushes, the type is reduced to a token and the route to a slash path (URI
 * container hosts dropped), then known-but-incompatible types and diary-retry pushes are rejected.
 * Next, "open_" routes are mapped or retried without the prefix, then routes are matched by prefix
 * in a fixed order, and only then do type substrings decide. The home resolver only looks up the
 * trimmed, lowercased action.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.chat.ChatConversationMode
import com.pelvania.mobile.home.HomeProactivePromptTarget
import com.pelvania.mobile.push.PelvaniaPushNotificationKindRegistry
import java.net.URI

/**
 * True for any handbook target, for comfort vouchers, and for a ring that names no segment; a ring
 * with a segment id needs no snapshot.
 */
internal fun MobileAppNavigationTarget.requiresRelationshipSnapshot(): Boolean =
    this is MobileAppNavigationTarget.RelationshipHandbook ||
        this == MobileAppNavigationTarget.ComfortVouchers ||
        (this is MobileAppNavigationTarget.RelationshipRing && relationshipSegmentId == null)

/**
 * Checks the same three cases as requiresRelationshipSnapshot, so a target needs a bound
 * relationship exactly when it needs the snapshot.
 */
internal fun MobileAppNavigationTarget.requiresBoundRelationship(): Boolean =
    this is MobileAppNavigationTarget.RelationshipHandbook ||
        this == MobileAppNavigationTarget.ComfortVouchers ||
        (this is MobileAppNavigationTarget.RelationshipRing && relationshipSegmentId == null)

/**
 * True for every non-ring target and for a ring whose segment id is null or blank after trimming;
 * false only for a ring with a non-blank segment id, for example "seg1".
 */
internal fun canOpenHistoricalRelationshipRing(target: MobileAppNavigationTarget): Boolean =
    (target as? MobileAppNavigationTarget.RelationshipRing)
        ?.relationshipSegmentId
        ?.trim()
        ?.takeIf(String::isNotEmpty) == null

/**
 * The body tests only journalAvailable; relationshipBound matters only as its default, so an
 * unbound caller that passes no flag gets MEMORY_ALBUM for a handbook target.
 */
internal fun resolveUnboundJournalFallback(
    target: MobileAppNavigationTarget,
    relationshipBound: Boolean,
    journalAvailable: Boolean = relationshipBound
): MobileAppShellSurface? =
    when {
        target is MobileAppNavigationTarget.RelationshipHandbook && !journalAvailable -> {
            MobileAppShellSurface.MEMORY_ALBUM
        }

        else -> null
    }

fun resolveHomeNavigationTarget(
    target: HomeProactivePromptTarget,
    relationshipBound: Boolean
): MobileAppNavigationTarget? {
    // Dots and hyphens are not replaced here, unlike push types, so "open-diary" matches nothing
    // and yields null.
    val action = target.action.trim().lowercase()
    val params = target.params
    // cardId wins over entryId, and blank values count as missing: cardId " " with entryId "p1"
    // gives "p1".
    val entryId = params.cardId?.trim()?.ifEmpty { null }
        ?: params.entryId?.trim()?.ifEmpty { null }
    val diaryId = params.diaryId?.trim()?.ifEmpty { null }
    val relationshipSegmentId = params.relationshipSegmentId?.trim()?.ifEmpty { null }
    // "open_diary" takes its id from cardId or entryId, while "open_pet_diary" reads only the
    // diaryId param.
    return when (action) {
        "open_relationship_handbook_page",
        "open_relationship_handbook" ->
            MobileAppNavigationTarget.RelationshipHandbook(pageId = entryId)

        "open_memory_album_entry" ->
            MobileAppNavigationTarget.MemoryAlbumRoot

        "open_diary" ->
            MobileAppNavigationTarget.Diary(diaryId = entryId)

        "open_pet_diary" ->
            MobileAppNavigationTarget.Diary(diaryId = diaryId)

        "open_co_reading_card" ->
            MobileAppNavigationTarget.PairWorld

        "open_pelvania_contract" ->
            MobileAppNavigationTarget.PelvaniaContract(taskId = entryId)

        "open_life_capsule",
        "open_life_capsule_today" ->
            MobileAppNavigationTarget.SameShot

        "open_home_surface" ->
            MobileAppNavigationTarget.Home

        "open_assets",
        "open_asset_album" ->
            null

        "open_memory_album" ->
            MobileAppNavigationTarget.MemoryAlbumRoot

        "open_relationship_ring" -> {
            // Null only when there is no binding and no segment id; level, targetDate and segment
            // id are passed by position, so their order must follow the constructor.
            if (!relationshipBound && relationshipSegmentId == null) null else {
                MobileAppNavigationTarget.RelationshipRing(
                    params.level?.trim()?.ifEmpty { null },
                    params.targetDate?.trim()?.ifEmpty { null },
                    relationshipSegmentId
                )
            }
        }

        else -> null
    }
}

internal fun resolvePushNavigationTarget(
    pushType: String?,
    route: String?,
    threadId: String? = null,
    messageId: String? = null,
    conversationMode: String? = null
): MobileAppNavigationTarget? {
    // A null type becomes "", which fails every equality and prefix test below and contains no
    // fallback substring.
    val type = normalizeNavigationToken(pushType)
    val path = normalizeNavigationPath(route)
    val explicitThreadId = threadId.trimToNull()
    val explicitMessageId = messageId.trimToNull()
    // Only types that the registry knows are checked for route compatibility; unknown types pass
    // through to route matching.
    if (
        PelvaniaPushNotificationKindRegistry.isKnownGeneralType(type) &&
        !PelvaniaPushNotificationKindRegistry.isDestinationCompatible(type, path)
    ) {
        return null
    }
    // A substring test, so any type containing the failure token, whatever it starts with, is
    // suppressed regardless of route.
    if (
        "pet_diary_generation_failed" in type ||
        path == "diary_retry" || path.startsWith("diary_retry/")
    ) {
        return null
    }
    // "open_" routes are resolved directly or retried without the prefix
    if (path.startsWith("open_")) {
        // For example, "open_diary/42" becomes "diary/42" and reaches the Diary branch through the
        // recursive call below.
        val openPath = path.removePrefix("open_")
        return when {
            openPath == "assets" || openPath.startsWith("assets/") ||
                openPath == "asset_album" || openPath.startsWith("asset_album/") ->
                null

            // Unlike the home action "open_home_surface", which opens Home, this push route opens
            // nothing.
            openPath == "home_surface" -> null

            openPath == "memory_album_entry" || openPath.startsWith("memory_album_entry/") ->
                MobileAppNavigationTarget.MemoryAlbumRoot

            openPath == "co_reading_card" || openPath.startsWith("co_reading_card/") ->
                MobileAppNavigationTarget.PairWorld

            openPath == "pet_diary" || openPath.startsWith("pet_diary/") ->
                MobileAppNavigationTarget.Diary(diaryId = pathSuffix(openPath, "pet_diary"))

            else ->
                resolvePushNavigationTarget(
                    pushType = pushType,
                    route = openPath,
                    threadId = explicitThreadId,
                    messageId = explicitMessageId,
                    conversationMode = conversationMode
                )
        }
    }
    // Branch order decides the result: binding beats chat, and a chat type beats any route, so
    // type "chat_message" with route "diary/5" gives Chat with no thread id. Only an unmatched
    // route reaches the type-substring fallbacks at the end.
    return when {
        isRelationshipBindingPush(type, path) ->
            MobileAppNavigationTarget.RelationshipBinding

        // An explicit thread id beats the route suffix; route "pair_chat/abc" alone gives threadId
        // "abc".
        isChatPushType(type) ||
            path == "chat" || path.startsWith("chat/") ||
            path.startsWith("pair_chat/") || path.startsWith("ai_chat/") ->
            MobileAppNavigationTarget.Chat(
                threadId = explicitThreadId
                    ?: pathSuffix(path, "chat", "pair_chat", "ai_chat"),
                messageId = explicitMessageId,
                conversationMode = resolvePushChatConversationMode(
                    pushType = type,
                    route = path,
                    conversationMode = conversationMode
                )
            )

        path == "home" -> null

        path == "memory_album" -> MobileAppNavigationTarget.MemoryAlbumRoot

        // Only the assets subpath is blocked; bare "memory_album" was handled just above.
        path == "memory_album/assets" || path.startsWith("memory_album/assets/") -> null

        // Prefixes need an exact match or a slash, so "memory/abc" gives PrivateMemory("abc") and
        // "memory_x" falls through.
        path == "memory" || path.startsWith("memory/") ||
            path == "explicit_memory" || path.startsWith("explicit_memory/") ->
            MobileAppNavigationTarget.PrivateMemory(pathSuffix(path, "memory", "explicit_memory"))

        path == "favorites" || path.startsWith("favorites/") ->
            MobileAppNavigationTarget.ChatFavorites(pathSuffix(path, "favorites"))

        path == "co_reading" || path.startsWith("co_reading/") ||
            path == "co_reading_records" || path.startsWith("co_reading_records/") ->
            MobileAppNavigationTarget.CoReadingRecords(pathSuffix(path, "co_reading", "co_reading_records"))

        path == "shared_memory" || path.startsWith("shared_memory/") ||
            path == "shared_records" || path.startsWith("shared_records/") ->
            null

        // Any suffix after "relationship_ring/" is ignored and a default ring is built.
        path == "relationship_ring" || path.startsWith("relationship_ring/") ->
            MobileAppNavigationTarget.RelationshipRing()

        // a history route only opens when it names a relationship segment
        path == "relationship_history" || path.startsWith("relationship_history/") ->
            MobileAppNavigationTarget.RelationshipRing(
                relationshipSegmentId = pathSuffix(path, "relationship_history")
            ).takeIf { it.relationshipSegmentId != null }

        path == "ring" || path.startsWith("ring/") ->
            MobileAppNavigationTarget.RelationshipRing()

        path == "comfort_vouchers" || path.startsWith("comfort_vouchers/") ||
            path == "comfort_voucher" || path.startsWith("comfort_voucher/") ->
            MobileAppNavigationTarget.ComfortVouchers

        path == "relationship_handbook" || path.startsWith("relationship_handbook/") ->
            MobileAppNavigationTarget.RelationshipHandbook(pageId = pathSuffix(path, "relationship_handbook"))

        // "relationship_handbook_page/x" does not start with "relationship_handbook/", so the page
        // form needs its own branch.
        path == "relationship_handbook_page" || path.startsWith("relationship_handbook_page/") ->
            MobileAppNavigationTarget.RelationshipHandbook(pageId = pathSuffix(path, "relationship_handbook_page"))

        path == "handbook" || path.startsWith("handbook/") ->
            MobileAppNavigationTarget.RelationshipHandbook(pageId = pathSuffix(path, "handbook"))

        path == "life_screen" || path.startsWith("life_screen/") ||
            path == "life_same_screen" || path.startsWith("life_same_screen/") ->
            MobileAppNavigationTarget.Instant

        path == "life_capsule_today" || path.startsWith("life_capsule_today/") ||
            path == "life_capsule" || path.startsWith("life_capsule/") ->
            MobileAppNavigationTarget.SameShot

        path == "pelvania_contract" || path.startsWith("pelvania_contract/") ->
            MobileAppNavigationTarget.PelvaniaContract(taskId = pathSuffix(path, "pelvania_contract"))

        // "diary_retry" routes never get here because they returned null earlier.
        path == "diary" || path.startsWith("diary/") ->
            MobileAppNavigationTarget.Diary(diaryId = pathSuffix(path, "diary"))

        path == "pelvania_diary" || path.startsWith("pelvania_diary/") ->
            MobileAppNavigationTarget.Diary(diaryId = pathSuffix(path, "pelvania_diary"))

        path == "pair_world" || path.startsWith("pair_world/") ->
            MobileAppNavigationTarget.PairWorld

        path == "account_security" || path.startsWith("account_security/") ->
            MobileAppNavigationTarget.AccountSecurity(MobileAppProfileRoute.ACCOUNT_SECURITY)

        path == "device_binding" || path.startsWith("device_binding/") ->
            MobileAppNavigationTarget.AccountSecurity(MobileAppProfileRoute.DEVICE_MANAGEMENT)

        // unknown route: fall back to the push type
        "pelvania_contract" in type -> null
        "memory" in type || "asset" in type -> null
        "life_screen" in type -> MobileAppNavigationTarget.Instant
        "life_capsule" in type -> MobileAppNavigationTarget.SameShot
        else -> null
    }
}

/**
 * The final substring test also catches types such as "relationship_message_received".
 */
private fun isChatPushType(type: String): Boolean =
    type == "chat" ||
        type == "message" ||
        type == "chat_message" ||
        type == "chat_message_received" ||
        type == "ai_chat_message" ||
        type == "pair_chat_message" ||
        type.startsWith("chat_") ||
        type.startsWith("ai_chat_") ||
        type.startsWith("pair_chat_") ||
        "message_received" in type

/**
 * Either the type or the route can mark a binding push; "binding/xyz" matches by route alone.
 */
private fun isRelationshipBindingPush(type: String, route: String): Boolean =
    type == "relationship_invitation_claimed" ||
        type == "invitation_claimed" ||
        route == "relationship_invitation_claimed" ||
        route == "relationship_binding" ||
        route.startsWith("relationship_binding/") ||
        route == "binding" || route.startsWith("binding/")

/**
 * An explicit mode wins, normalized first, so "Pelvania-AI" becomes "pelvania_ai" and gives AI;
 * otherwise the route prefix, then the type, decides, and plain "chat/..." gives null.
 */
private fun resolvePushChatConversationMode(
    pushType: String,
    route: String,
    conversationMode: String?
): ChatConversationMode? =
    when (normalizeNavigationToken(conversationMode)) {
        "private_ai",
        "ai_chat",
        "ai",
        "assistant",
        "pelvania_ai",
            -> ChatConversationMode.AI

        "pair_chat",
        "relationship",
        "pair",
        "relationship_message",
        "relationship_chat",
            -> ChatConversationMode.PAIR

        else -> when {
            route == "pair_chat" || route.startsWith("pair_chat/") ->
                ChatConversationMode.PAIR

            route == "ai_chat" || route.startsWith("ai_chat/") ->
                ChatConversationMode.AI

            pushType.startsWith("pair_chat_") ||
                "relationship_message" in pushType ->
                ChatConversationMode.PAIR

            pushType.startsWith("ai_chat_") -> ChatConversationMode.AI
            else -> null
        }
    }

/**
 * For example, " Chat.Message Received" becomes "chat_message_received"; null becomes "".
 */
private fun normalizeNavigationToken(value: String?): String =
    value
        ?.trim()
        ?.lowercase()
        ?.replace('.', '_')
        ?.replace('-', '_')
        ?.replace(' ', '_')
        .orEmpty()

private fun normalizeNavigationPath(value: String?): String {
    // Null or blank routes become "", which matches none of the route branches.
    val raw = value?.trim()?.ifEmpty { null } ?: return ""
    val candidate = if ("://" in raw) {
        runCatching {
            val uri = URI(raw)
            val host = uri.host?.trim()?.ifEmpty { null }
                ?.takeIf { it.lowercase() !in NAVIGATION_CONTAINER_HOSTS }
            val path = uri.rawPath.orEmpty().trimStart('/').ifEmpty { null }
            listOfNotNull(host, path).joinToString("/")
        }.getOrDefault("")
    } else {
        raw
    }
    if (candidate.isBlank()) {
        return ""
    }

    // Query and fragment are cut and empty segments dropped, so "//Diary//AbC/?x=1" gives
    // "diary/AbC"; only the first segment is token-normalized, so ids keep their case.
    return candidate
        .trimStart('/')
        .substringBefore('?')
        .substringBefore('#')
        .split('/')
        .mapIndexedNotNull { index, segment ->
            segment.trim().ifEmpty { null }?.let { part ->
                if (index == 0) normalizeNavigationToken(part) else part
            }
        }
        .joinToString("/")
}

/**
 * The first matching prefix wins, and the whole rest is returned: "co_reading_records/5" fails
 * "co_reading/" and yields "5" from the second prefix, and "chat/a/b" yields "a/b".
 */
private fun pathSuffix(path: String, vararg prefixes: String): String? =
    prefixes.firstOrNull { prefix ->
        path == prefix || path.startsWith("$prefix/")
    }?.let { prefix ->
        path.substring(prefix.length).trimStart('/').trim().ifEmpty { null }
    }

internal fun String?.trimToNull(): String? =
    this?.trim()?.ifEmpty { null }

/**
 * Hosts are compared in lowercase, so "WWW" is dropped too.
 */
private val NAVIGATION_CONTAINER_HOSTS = setOf(
    "app",
    "open",
    "link",
    "www"
)
