package com.pelvania.mobile.coupon

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.avatar.normalizeAvatarUrl
import com.pelvania.mobile.chat.friendlyTimestamp

// Small text, timestamp, label and avatar helpers used by the voucher screen.

private fun comfortVoucherHistoryActionText(direction: String?): String {
    // Matching ignores case and surrounding spaces. Null or unknown directions show the generic
    // "已使用".
    return when (direction?.trim()?.lowercase()) {
        "actor_to_counterpart" -> "我向 TA 使用"
        "counterpart_to_actor" -> "TA 向我使用"
        else -> "已使用"
    }
}

private fun comfortVoucherMetricTimestamp(value: String): String {
    return friendlyTimestamp(value.trim())
}

@Composable
private fun BusyButtonLabel(
    busy: Boolean,
    idleText: String,
    busyText: String
) {
    // The 64dp minimum width limits how much the button changes size when switching between idle
    // and busy text.
    Row(
        modifier = Modifier.widthIn(min = 64.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                strokeWidth = 2.dp,
                color = LocalContentColor.current
            )
            // The spacer is added only with the spinner, so idle text stays centred alone.
            Spacer(modifier = Modifier.width(ListenBondSpacing.md))
        }
        Text(if (busy) busyText else idleText)
    }
}

private fun resolveComfortVoucherActorLabel(
    actorAccountId: String,
    actorDisplayName: String?,
    currentAccountId: String? = null,
    currentDisplayName: String? = null,
    counterpartyAccountId: String? = null,
    counterpartyDisplayName: String? = null
): String {
    val normalizedActorId = actorAccountId.trim()
    val normalizedCurrentId = currentAccountId?.trim().orEmpty()
    val normalizedCounterpartyId = counterpartyAccountId?.trim().orEmpty()
    return when {
        // The non-empty check keeps a blank actor id from matching an absent current or
        // counterparty id, since both become "" after orEmpty. For the current account this falls
        // back to "我", never to actorDisplayName.
        normalizedActorId.isNotEmpty() && normalizedActorId == normalizedCurrentId ->
            currentDisplayName?.trim()?.takeIf(String::isNotEmpty) ?: "我"
        // For the counterparty, the order is the counterparty name, then the actor's own name,
        // then "对方".
        normalizedActorId.isNotEmpty() && normalizedActorId == normalizedCounterpartyId ->
            counterpartyDisplayName?.trim()?.takeIf(String::isNotEmpty)
                ?: actorDisplayName?.trim()?.takeIf(String::isNotEmpty)
                ?: "对方"
        else -> actorDisplayName?.trim()?.takeIf(String::isNotEmpty) ?: "对方"
    }
}

private fun resolveComfortVoucherActorAvatarUrl(
    actorAccountId: String,
    actorAvatarUrl: String?,
    currentAccountId: String? = null,
    currentAvatarUrl: String? = null,
    counterpartyAccountId: String? = null,
    counterpartyAvatarUrl: String? = null
): String? {
    val normalizedActorId = actorAccountId.trim()
    val normalizedCurrentId = currentAccountId?.trim().orEmpty()
    val normalizedCounterpartyId = counterpartyAccountId?.trim().orEmpty()
    return when {
        // Same blank-id guard as the label resolver. A matched side's avatar wins, with the
        // actor's avatar as fallback.
        normalizedActorId.isNotEmpty() && normalizedActorId == normalizedCurrentId ->
            normalizeAvatarUrl(currentAvatarUrl) ?: normalizeAvatarUrl(actorAvatarUrl)
        normalizedActorId.isNotEmpty() && normalizedActorId == normalizedCounterpartyId ->
            normalizeAvatarUrl(counterpartyAvatarUrl) ?: normalizeAvatarUrl(actorAvatarUrl)
        else -> normalizeAvatarUrl(actorAvatarUrl)
    }
}
