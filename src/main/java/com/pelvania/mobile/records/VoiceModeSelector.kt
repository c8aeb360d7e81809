/*
 * Reduces own-voice content to only its mode, returned as Any.
 */
package com.pelvania.mobile.records

internal val VoiceModeSelector: (OwnVoiceContent) -> Any = { it.mode }
