/*
 * Provides AnimatedContent-style content that draws a stop or microphone icon from the Boolean
 * recording state it receives.
 */
package com.pelvania.mobile.records

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * True gives Stop labelled "stop recording"; false gives Mic labelled "start recording", so the
 * label names the icon's action.
 */
internal val lifeScreenMomentVoiceAreaLambda2: @Composable AnimatedContentScope.(Boolean) -> Unit =
    { isRecording ->
        Icon(
            if (isRecording) Icons.Rounded.Stop else Icons.Rounded.Mic,
            contentDescription = if (isRecording) "停止录音" else "开始录音",
        )
    }
