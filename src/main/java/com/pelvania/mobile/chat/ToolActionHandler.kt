/*
 * Routes a tapped pair-tool key to its callback while resetting shared layout state. The sticker
 * key is handled apart: it pins the conversation to the bottom and clears the keyboard reserve
 * height, then opens the sticker panel without closing the current panel. Every other key first
 * closes the panel and makes the same two state changes, then dispatches through the when.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

internal class ToolActionHandler(
  private val onOpenPelvaniaStickers: () -> Unit,
  private val onClosePanel: () -> Unit,
  private val onOpenCamera: () -> Unit,
  private val onPickMedia: () -> Unit,
  private val onOpenCallMenu: () -> Unit,
  private val onOpenCoReading: () -> Unit,
  private val onRunTodayTopic: () -> Unit,
  private val onRunMediate: () -> Unit,
  private val onRunCooldown: () -> Unit,
  private val onStartDecisionWheel: () -> Unit,
  private val onRunTacitQuiz: () -> Unit,
  private val onStartVoiceCall: () -> Unit,
  private val onStartVideoCall: () -> Unit,
  private val keepConversationBottomPinnedState: MutableState<Boolean>,
  private val keyboardSwapReserveHeightState: MutableState<androidx.compose.ui.unit.Dp?>,
) : (PairToolActionKey) -> Unit {
  override fun invoke(actionKey: PairToolActionKey) {
    // Returns early so the panel closing below never runs for stickers.
    if (actionKey == PairToolActionKey.PELVANIA_STICKERS) {
      keepConversationBottomPinnedState.value = true
      keyboardSwapReserveHeightState.value = null
      onOpenPelvaniaStickers()
      return
    }
    onClosePanel()
    keyboardSwapReserveHeightState.value = null
    keepConversationBottomPinnedState.value = true
    // Keys without a branch here still close the panel and reset state but run no callback.
    when (actionKey) {
      PairToolActionKey.CAMERA -> onOpenCamera()
      PairToolActionKey.ALBUM -> onPickMedia()
      PairToolActionKey.CALL -> onOpenCallMenu()
      PairToolActionKey.CO_READING -> onOpenCoReading()
      PairToolActionKey.TODAY_TOPIC -> onRunTodayTopic()
      PairToolActionKey.MEDIATE -> onRunMediate()
      PairToolActionKey.COOLDOWN -> onRunCooldown()
      PairToolActionKey.DECISION_WHEEL -> onStartDecisionWheel()
      PairToolActionKey.TACIT_QUIZ -> onRunTacitQuiz()
      PairToolActionKey.VOICE_CALL -> onStartVoiceCall()
      PairToolActionKey.VIDEO_CALL -> onStartVideoCall()
      else -> Unit
    }
  }
}
