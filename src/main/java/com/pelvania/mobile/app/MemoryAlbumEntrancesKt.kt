/*
 * Decides which memory album entrance cards exist and which shell surface each one opens, from
 * whether a relationship is bound and whether a journal is available. resolveMemoryAlbumOpenPlan
 * gives each key a fixed target and flags. resolveMemoryAlbumOpenSurface starts from that target
 * but redirects guarded keys whose conditions fail, and buildMemoryAlbumEntranceCards applies
 * matching conditions to decide which cards to build. Both functions default journalAvailable to
 * relationshipBound, so callers that pass one flag gate everything on it.
 */
@file:JvmName("MemoryAlbumEntrancesKt")

package com.pelvania.mobile.app

/**
 * The when covers every enum value with no else branch, so adding a key stops compiling until it
 * gets a plan here.
 */
fun resolveMemoryAlbumOpenPlan(key: MemoryAlbumEntranceKey): MemoryAlbumOpenPlan = when (key) {
    MemoryAlbumEntranceKey.RELATIONSHIP_HANDBOOK -> MemoryAlbumOpenPlan(MobileAppShellSurface.RELATIONSHIP_HANDBOOK)
    MemoryAlbumEntranceKey.PELVANIA_DIARY -> MemoryAlbumOpenPlan(MobileAppShellSurface.PELVANIA_DIARY, usePetDiaryOwner = true)
    MemoryAlbumEntranceKey.CHAT_FAVORITES -> MemoryAlbumOpenPlan(MobileAppShellSurface.CHAT_FAVORITES)
    MemoryAlbumEntranceKey.PRIVATE_MEMORY -> MemoryAlbumOpenPlan(MobileAppShellSurface.PRIVATE_MEMORY)
    MemoryAlbumEntranceKey.RELATIONSHIP_RING -> MemoryAlbumOpenPlan(MobileAppShellSurface.RELATIONSHIP_RING)
    MemoryAlbumEntranceKey.COMFORT_VOUCHERS -> MemoryAlbumOpenPlan(
        shellSurface = MobileAppShellSurface.COMFORT_VOUCHERS,
        preloadPairStateWhenBound = true,
        bypassRelationshipGuard = true,
    )
    MemoryAlbumEntranceKey.CO_READING_RECORDS -> MemoryAlbumOpenPlan(MobileAppShellSurface.CO_READING_RECORDS)
}

fun resolveMemoryAlbumOpenSurface(
    key: MemoryAlbumEntranceKey,
    relationshipBound: Boolean,
    journalAvailable: Boolean = relationshipBound,
): MobileAppShellSurface {
    val plan = resolveMemoryAlbumOpenPlan(key)
    // The handbook needs both a bound relationship and an available journal; the ring and vouchers
    // checks below look only at relationshipBound.
    val companionReady = relationshipBound && journalAvailable
    return when {
        // Redirects are checked before the plan fallback: RELATIONSHIP_RING with relationshipBound
        // false yields RELATIONSHIP_BINDING, while with it true the plan's RELATIONSHIP_RING
        // surface comes back unchanged.
        key == MemoryAlbumEntranceKey.RELATIONSHIP_HANDBOOK && !companionReady ->
            MobileAppShellSurface.HOME
        key == MemoryAlbumEntranceKey.RELATIONSHIP_RING && !relationshipBound ->
            MobileAppShellSurface.RELATIONSHIP_BINDING
        key == MemoryAlbumEntranceKey.COMFORT_VOUCHERS && !relationshipBound ->
            MobileAppShellSurface.RELATIONSHIP_BINDING
        else -> plan.shellSurface
    }
}

fun buildMemoryAlbumEntranceCards(
    relationshipBound: Boolean,
    journalAvailable: Boolean = relationshipBound,
): List<MemoryAlbumEntranceCardModel> =
    buildList {
        // The handbook card is built only when both flags are true, the same case in which its
        // surface is not redirected to HOME.
        if (relationshipBound && journalAvailable) {
            add(
                MemoryAlbumEntranceCardModel(
                    key = MemoryAlbumEntranceKey.RELATIONSHIP_HANDBOOK,
                    title = "关系手账",
                    summary = "约定与手记",
                ),
            )
        }
        add(
            MemoryAlbumEntranceCardModel(
                key = MemoryAlbumEntranceKey.PELVANIA_DIARY,
                title = "聆伴日记",
                summary = "按日期回看",
            ),
        )
        add(
            MemoryAlbumEntranceCardModel(
                key = MemoryAlbumEntranceKey.CHAT_FAVORITES,
                title = "收藏",
                summary = "聊天珍藏",
            ),
        )
        add(
            MemoryAlbumEntranceCardModel(
                key = MemoryAlbumEntranceKey.PRIVATE_MEMORY,
                title = "小记",
                summary = "私密记忆",
            ),
        )
        // Ring and vouchers cards need a bound relationship, so with both flags false the list
        // holds four cards: diary, favorites, private memory and co-reading.
        if (relationshipBound) {
            add(
                MemoryAlbumEntranceCardModel(
                    key = MemoryAlbumEntranceKey.RELATIONSHIP_RING,
                    title = "关系年轮",
                    summary = "互动变化",
                ),
            )
            add(
                MemoryAlbumEntranceCardModel(
                    key = MemoryAlbumEntranceKey.COMFORT_VOUCHERS,
                    title = "哄哄券",
                    summary = "安抚记录",
                ),
            )
        }
        // Co-reading is added unconditionally after every optional card, so it stays last in the
        // list.
        add(
            MemoryAlbumEntranceCardModel(
                key = MemoryAlbumEntranceKey.CO_READING_RECORDS,
                title = "共读记录",
                summary = "回看共读",
            ),
        )
    }
