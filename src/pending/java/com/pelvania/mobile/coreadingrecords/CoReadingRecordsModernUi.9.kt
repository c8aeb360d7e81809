package com.pelvania.mobile.coreadingrecords

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondInteractionFeedback
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.listenBondPressable
import com.pelvania.mobile.app.rememberListenBondColors

private val coReadingModernPlaybackButtonSize = 64.dp

@Composable
private fun CoReadingModernCategoryLabel(label: String) {
    val colors = rememberListenBondColors()
    Surface(
        shape = ListenBondShapes.rockTeaTag,
        color = colors.accentSoft,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = ListenBondSpacing.xl, vertical = ListenBondSpacing.xxs),
            color = colors.accent,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
private fun CoReadingModernPlayButton(
    status: CoReadingRecordPlaybackStatus,
    playing: Boolean,
    loading: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = rememberListenBondColors()
    // The label follows only the playing flag, so a loading, failed or idle button is still
    // announced as play.
    val description = if (playing) "暂停共读录音" else "播放共读录音"
    Surface(
        modifier = Modifier
            .size(coReadingModernPlaybackButtonSize)
            .clip(CircleShape)
            .listenBondPressable(
                interactionFeedback = ListenBondInteractionFeedback.Strong,
                onClickLabel = description,
                role = Role.Button,
                enabled = enabled,
                onClick = onClick,
            )
            .semantics {
                contentDescription = description
                // The first matching branch wins. Disabled overrides everything, and
                // HYDRATING_DETAIL is checked before the loading flag, so a hydrating record reads
                // as loading detail rather than preparing. FAILED and IDLE are only reported when
                // not playing, and any other status falls through to paused.
                stateDescription = when {
                    !enabled -> "暂不可用"
                    status == CoReadingRecordPlaybackStatus.HYDRATING_DETAIL -> "正在加载"
                    loading -> "正在准备"
                    playing -> "播放中"
                    status == CoReadingRecordPlaybackStatus.FAILED -> "播放失败"
                    status == CoReadingRecordPlaybackStatus.IDLE -> "准备就绪"
                    else -> "已暂停"
                }
            },
        shape = CircleShape,
        color = colors.accentHighlight,
        contentColor = colors.primaryButtonText,
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // While loading, the spinner replaces the icon entirely. The click stays active unless
            // enabled is false.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(ListenBondSpacing.xl6),
                    strokeWidth = 2.dp,
                    color = colors.primaryButtonText,
                )
            } else {
                Icon(
                    imageVector = if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(ListenBondSpacing.xl6),
                )
            }
        }
    }
}
