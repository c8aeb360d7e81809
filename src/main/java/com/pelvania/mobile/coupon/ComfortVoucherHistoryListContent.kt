/*
 * Fills a Compose lazy list with comfort voucher history, one item per entry in list order. For
 * each entry it works out the actor's label and avatar URL from the entry and the current and
 * counterparty accounts, then draws a row and, between rows, a divider.
 */
package com.pelvania.mobile.coupon

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import com.pelvania.mobile.app.ListenBondColors

/**
 * Because it is a (LazyListScope) -> Unit, an instance can itself be used as lazy list content.
 */
internal class ComfortVoucherHistoryListContent(
    private val history: List<ComfortVoucherHistoryEntry>,
    private val currentAccountId: String,
    private val currentDisplayName: String,
    private val counterpartyAccountId: String,
    private val counterpartyDisplayName: String,
    private val currentAvatarUrl: String,
    private val counterpartyAvatarUrl: String,
    private val colors: ListenBondColors,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // Keys come from entryId, so each entryId must be unique within history, since Compose
        // rejects duplicate keys.
        listScope.items(
            count = history.size,
            key = { index -> history[index].entryId },
            contentType = { "comfort-voucher-history-row" },
        ) { index ->
            val entry = history[index]
            // A null resolved avatar URL is passed on as an empty string.
            ComfortVoucherHistoryRow(
                entry = entry,
                actorLabel = resolveComfortVoucherActorLabel(
                    actorAccountId = entry.actorAccountId,
                    actorDisplayName = entry.actorDisplayName,
                    currentAccountId = currentAccountId,
                    currentDisplayName = currentDisplayName,
                    counterpartyAccountId = counterpartyAccountId,
                    counterpartyDisplayName = counterpartyDisplayName,
                ),
                actorAvatarUrl = resolveComfortVoucherActorAvatarUrl(
                    actorAccountId = entry.actorAccountId,
                    actorAvatarUrl = entry.actorAvatarUrl,
                    currentAccountId = currentAccountId,
                    currentAvatarUrl = currentAvatarUrl,
                    counterpartyAccountId = counterpartyAccountId,
                    counterpartyAvatarUrl = counterpartyAvatarUrl,
                ).orEmpty(),
            )
            // Separator between rows, omitted after the last entry
            if (index < history.lastIndex) {
                // With three entries, dividers follow indices 0 and 1 only.
                HorizontalDivider(
                    color = colors.glassBorder.copy(alpha = 0.42f),
                )
            }
        }
    }
}
