/*
 * Builds the fixed user-facing strings for the chat screen from raw state: timestamps, prompts,
 * countdowns, message previews, and composer and send-button labels. All functions are pure except
 * the two countdowns. Their now parameter defaults to the current instant and can be passed in to
 * pin it.
 */
package com.pelvania.mobile.chat

import java.time.Duration
import java.time.Instant

internal fun friendlyTimestamp(value: String): String {
  // Replaces each T with a space, then strips a trailing Z and then a trailing ".000". Other
  // fractions or offsets stay as they are.
  return value.replace("T", " ").removeSuffix("Z").removeSuffix(".000")
}

internal fun defaultBusyPromptText(): String {
  return "对方正在勿扰中，先帮你暂存这条消息吗？暂存后会在勿扰结束后送达。"
}

internal fun busyDecisionRemainingLabel(deadlineAt: String?, now: Instant = Instant.now()): String {
  // A null or unparsable deadline becomes null, which selects the waiting label instead of
  // throwing.
  val deadline = deadlineAt?.let { value ->
    runCatching { Instant.parse(value) }.getOrNull()
  }
  if (deadline != null) {
    // Example: 1500 ms left gives (1500 + 999) / 1000 = 2 seconds, and exactly 1000 ms gives 1.
    val remainingMs = Duration.between(now, deadline).toMillis()
    // Zero or past deadlines get their own label, so the count never shows 0 or a negative.
    if (remainingMs <= 0) return "选择窗口即将由服务端处理"
    // Round up to whole seconds.
    val remainingSec = ((remainingMs + 999L) / 1000L)
    return "服务端选择窗口还剩 ${remainingSec} 秒"
  }
  return "等待服务端选择窗口"
}

/**
 * Uses the same parsing, cut-off and rounding as busyDecisionRemainingLabel, with its own three
 * strings.
 */
internal fun tonePreSendRemainingLabel(deadlineAt: String?, now: Instant = Instant.now()): String {
  val deadline = deadlineAt?.let { value ->
    runCatching { Instant.parse(value) }.getOrNull()
  }
  if (deadline != null) {
    val remainingMs = Duration.between(now, deadline).toMillis()
    if (remainingMs <= 0) return "服务端正在处理发送选择"
    // Round up to whole seconds.
    val remainingSec = ((remainingMs + 999L) / 1000L)
    return "发送前选择还剩 ${remainingSec} 秒"
  }
  return "等待服务端处理发送选择"
}

internal fun defaultCooldownPromptText(): String {
  return "现在是冷静时间，先停一停，等你们都准备好了再继续。"
}

internal fun partnerBusySummaryText(partnerBusyStatus: BusyStatusSummary?): String {
  // Only endsAt is shown, reformatted by friendlyTimestamp.
  return if (partnerBusyStatus != null) {
    "对方勿扰至 ${friendlyTimestamp(partnerBusyStatus.endsAt)}"
  } else {
    "对方当前可以接收消息"
  }
}

internal fun ownBusySummaryText(ownBusyStatus: BusyStatusSummary?): String {
  return if (ownBusyStatus != null) {
    "勿扰中，再点头像可提前结束"
  } else {
    "点自己的头像进入 1 小时勿扰"
  }
}

internal fun pairWorldEntryLabel(): String {
  return "二人世界"
}

internal fun chatPrimaryMessageText(item: ChatMessageItem): String {
  // kind is trimmed and lowercased, so " Image " matches. Media kinds ignore body, and other kinds
  // use body or a fixed fallback when it is blank.
  return when (item.kind.trim().lowercase()) {
    "image" -> "图片"
    "video" -> "视频"
    "voice-note" -> "语音消息"
    "coupon-message" -> "哄哄券"
    else -> item.body.ifBlank { "消息" }
  }
}

internal fun composerPlaceholderText(isChatLocked: Boolean, hasActiveThread: Boolean = true): String {
  // A missing thread outranks the lock, so the lock text shows only when a thread is active.
  return when {
    !hasActiveThread -> "正在恢复最近的聊天..."
    isChatLocked -> "冷静时间里先看看刚刚的对话，暂时不能继续发送。"
    else -> "输入想说的话..."
  }
}

internal fun sendButtonText(sending: Boolean, isChatLocked: Boolean): String {
  // Sending outranks the lock state.
  return when {
    sending -> "发送中..."
    isChatLocked -> "冷静中"
    else -> "发送"
  }
}
