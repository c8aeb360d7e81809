package com.pelvania.mobile.chat

import android.util.Log

/** Debug trace of the pair chat's hold-to-talk gesture and voice HUD. */
internal fun logVoiceGesture(message: String) {
    Log.d("ChatVoiceGesture", message)
}
