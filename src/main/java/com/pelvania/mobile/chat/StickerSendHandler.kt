/*
 * Forwards a chosen sticker to the send callback after setting the bottom-pin flag, so the flag is
 * already true when sending starts.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

import com.pelvania.mobile.sticker.PelvaniaStickerAsset

internal class StickerSendHandler(
  private val onSendPelvaniaSticker: (PelvaniaStickerAsset) -> Unit,
  private val keepConversationBottomPinnedState: MutableState<Boolean>,
) : (PelvaniaStickerAsset) -> Unit {
  override fun invoke(sticker: PelvaniaStickerAsset) {
    keepConversationBottomPinnedState.value = true
    onSendPelvaniaSticker(sticker)
  }
}
