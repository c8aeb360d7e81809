package com.pelvania.mobile.handbook.journal

/**
 * A blank account id keeps every page of the space; pages whose cacheAccountId is "current" are kept
 * for any account.
 */
fun SharedJournalRepository.loadLocalContentPageIds(normalizedSpaceId: String, normalizedAccountId: String): List<String> {
    return localCache.loadPages()
        .asSequence()
        .filter { it.spaceId == normalizedSpaceId }
        .filter { page ->
            normalizedAccountId.isBlank() || page.cacheAccountId == normalizedAccountId || page.cacheAccountId == "current"
        }
        .sortedWith(compareBy<JournalPage> { it.createdAt }.thenBy { it.id })
        .map { it.id }
        .distinct()
        .toList()
}
