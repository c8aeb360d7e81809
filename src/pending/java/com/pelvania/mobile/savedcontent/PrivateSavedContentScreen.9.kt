package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondSizing
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.avatar.rememberNetworkAvatarImage
import com.pelvania.mobile.chat.friendlyTimestamp

import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
private fun PrivateSavedContentMessageBody(
    message: PrivateSavedContentMessage,
    colors: ListenBondColors,
) {
    // Kind is matched ignoring case and surrounding spaces. An image or video without a URL
    // renders its body as text.
    if (message.sourceKind.trim().lowercase() in setOf("image", "video") && message.mediaUrl != null) {
        AsyncImage(
            model = message.mediaUrl,
            contentDescription = message.body,
            modifier = Modifier
                .fillMaxWidth(0.72f)
                .heightIn(max = 320.dp)
                .clip(MaterialTheme.shapes.small),
            contentScale = ContentScale.Crop,
        )
    } else {
        Text(
            text = message.body,
            color = colors.textPrimary,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}

@Composable
private fun PrivateSavedContentAvatar(
    label: String,
    avatarUrl: String?,
) {
    val colors = rememberListenBondColors()
    val avatarImage by rememberNetworkAvatarImage(avatarUrl, decodeSizePx = 128)

    Box(
        modifier = Modifier
            .size(ListenBondSizing.actionMedium)
            .clip(CircleShape)
            .background(colors.surfaceSoft)
            .border(ListenBondSpacing.hairline, colors.lineSoft, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        val image = avatarImage
        if (image != null) {
            Image(
                bitmap = image,
                contentDescription = label,
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            Text(
                text = privateSavedContentAvatarMonogram(label),
                color = colors.textSecondary,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

internal fun privateSavedContentDetailTitle(item: PrivateSavedContentItem): String {
    if (item.kind == PrivateSavedContentKind.NOTES) {
        // A blank notes title falls back to a generic title.
        return item.title.trim().takeIf { it.isNotEmpty() } ?: "小记详情"
    }
    val dates = item.messages.mapNotNull { message -> privateSavedContentLocalDate(message.sentAt) }
    // The first and last parsable dates are taken as the range ends, so this relies on messages
    // being in sentAt order. With none parsable it falls back to the saved time.
    val earliest = dates.firstOrNull() ?: privateSavedContentLocalDate(item.savedAt)
    val latest = dates.lastOrNull() ?: earliest
    // Ends in different years give "<year>年至<year>年". The same year but different months give just
    // the year. The same month gives year and month, and a single day gives the full date.
    val rangeText = if (earliest == null) {
        "收藏详情"
    } else if (latest == null || earliest == latest) {
        "${earliest.year}年${earliest.monthValue}月${earliest.dayOfMonth}日"
    } else if (earliest.year != latest.year) {
        "${earliest.year}年至${latest.year}年"
    } else if (earliest.monthValue != latest.monthValue) {
        "${earliest.year}年"
    } else {
        "${earliest.year}年${earliest.monthValue}月"
    }
    return "${rangeText}的消息"
}

internal fun privateSavedContentMessageDateLabel(
    messages: List<PrivateSavedContentMessage>,
    index: Int,
): String? {
    // A single message never gets a date label.
    if (messages.size <= 1 || index !in messages.indices) return null
    // These are distinct calendar days, not months. When every parsable message falls on one day,
    // or none parse, no separator labels are shown.
    val distinctMonths = messages.mapNotNull { message ->
        privateSavedContentLocalDate(message.sentAt)
    }.distinct()
    if (distinctMonths.size <= 1) return null

    val currentDate = privateSavedContentLocalDate(messages[index].sentAt) ?: return null
    val previousDate = messages.getOrNull(index - 1)?.sentAt?.let(::privateSavedContentLocalDate)
    // A label goes on the first message and wherever the day differs from the one before,
    // including after a previous message whose time does not parse.
    val isDateSeparatorPosition = index == 0 || currentDate != previousDate
    if (!isDateSeparatorPosition) return null

    // The year is added only when it changed from the previous message, so the first label never
    // carries a year.
    return if (index > 0 && previousDate != null && currentDate.year != previousDate.year) {
        "${currentDate.year}年${currentDate.monthValue}月${currentDate.dayOfMonth}日"
    } else {
        "${currentDate.monthValue}月${currentDate.dayOfMonth}日"
    }
}

internal fun privateSavedContentMessageAvatarVisible(
    messages: List<PrivateSavedContentMessage>,
    index: Int,
): Boolean {
    if (index !in messages.indices) return false
    if (index == 0) return true
    // The avatar appears only at the start of each run of consecutive messages with the same
    // sender key.
    return privateSavedContentMessageSenderKey(messages[index - 1]) != privateSavedContentMessageSenderKey(messages[index])
}

internal fun privateSavedContentMessageClockText(sentAt: String): String {
    return privateSavedContentInstant(sentAt)
        ?.atZone(ZoneId.systemDefault())
        ?.format(DateTimeFormatter.ofPattern("HH:mm"))
        ?: friendlyTimestamp(sentAt).substringAfter(' ', friendlyTimestamp(sentAt))
}

internal fun privateSavedContentListMessageText(message: PrivateSavedContentMessage): String {
    return "${message.senderLabel}：${message.body}"
}

internal fun privateSavedContentListDateText(
    savedAt: String,
    currentDate: LocalDate = LocalDate.now(ZoneId.systemDefault()),
): String {
    // A time that does not parse is shown as the friendly timestamp instead.
    val date = privateSavedContentLocalDate(savedAt) ?: return friendlyTimestamp(savedAt)
    // Dates in the current year drop the year.
    val formatter = if (date.year == currentDate.year) {
        DateTimeFormatter.ofPattern("MM-dd")
    } else {
        DateTimeFormatter.ofPattern("yyyy-MM-dd")
    }
    return date.format(formatter)
}

internal fun privateSavedContentCollectionTimeText(savedAt: String): String {
    return privateSavedContentInstant(savedAt)
        ?.atZone(ZoneId.systemDefault())
        ?.format(DateTimeFormatter.ofPattern("yyyy年M月d日HH:mm"))
        ?: friendlyTimestamp(savedAt)
}

internal fun privateSavedContentMessageSenderName(
    message: PrivateSavedContentMessage,
    item: PrivateSavedContentItem,
    currentDisplayName: String?,
    counterpartyDisplayName: String?,
): String? {
    return when (privateSavedContentSenderRole(message)) {
        "you" -> currentDisplayName?.trim()?.takeIf(String::isNotEmpty) ?: message.senderLabel
        "other" -> {
            // The counterparty name wins over the conversation's name.
            counterpartyDisplayName?.trim()?.takeIf(String::isNotEmpty)
                ?: item.conversationDisplayName?.trim()?.takeIf(String::isNotEmpty)
                ?: message.senderLabel
        }
        else -> message.senderLabel
    }
}

private fun privateSavedContentMessageAvatarUrl(
    message: PrivateSavedContentMessage,
    item: PrivateSavedContentItem,
    currentAvatarUrl: String?,
    counterpartyAvatarUrl: String?,
): String? {
    return when (privateSavedContentSenderRole(message)) {
        "you" -> currentAvatarUrl
        "other" -> counterpartyAvatarUrl ?: item.conversationAvatarUrl
        else -> null
    }
}
