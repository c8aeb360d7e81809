package com.pelvania.mobile.coupon

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.ListenBondPrimaryButton
import com.pelvania.mobile.app.ListenBondGlassSurface
import com.pelvania.mobile.app.rememberListenBondColors

@Composable
private fun ComfortVoucherAvatar(
    name: String,
    avatarUrl: String,
) {
    val colors = rememberListenBondColors()
    // Until this image is available it stays null and the initial below is shown instead, so a
    // missing or failing avatar URL still renders something.
    val avatarImage by com.pelvania.mobile.avatar.rememberNetworkAvatarImage(com.pelvania.mobile.avatar.normalizeAvatarUrl(avatarUrl))

    // Clipping comes before background, so the soft fill and any cropped image stay inside the
    // 40dp circle; the border is drawn on the same circle.
    Box(
        modifier =
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(colors.accentSoft)
                .border(
                    width = ListenBondStroke.hairline,
                    color = colors.glassBorder.copy(alpha = 0.72f),
                    shape = CircleShape,
                ),
        contentAlignment = Alignment.Center,
    ) {
        if (avatarImage != null) {
            // avatarImage is a delegated property, so Kotlin can't smart-cast it after the null
            // check; the elvis fallback only satisfies the non-null bitmap parameter.
            androidx.compose.foundation.Image(
                bitmap = avatarImage ?: androidx.compose.ui.graphics.ImageBitmap(1, 1),
                contentDescription = name,
                modifier = Modifier.fillMaxSize(),
                contentScale = androidx.compose.ui.layout.ContentScale.Crop,
            )
        } else {
            // Trimming keeps leading spaces from becoming the initial; an empty or blank name
            // falls back to "券".
            val initial = name.trim().take(1).ifBlank { "券" }
            Text(
                text = initial,
                style = MaterialTheme.typography.labelLarge,
                color = colors.textPrimary,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Shown when vouchers aren't available; its only action hands control back through onOpenChat.
 */
@Composable
private fun ComfortVoucherUnavailableScreen(
    onOpenChat: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = rememberListenBondColors()

    // TopCenter keeps the card at the top of the page rather than centred vertically.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        ListenBondGlassSurface(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = ListenBondSpacing.pageHorizontal, vertical = ListenBondSpacing.xl),
            shape = ListenBondShapes.corner24,
            color = colors.glassBackground.copy(alpha = 0.88f),
        ) {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = ListenBondSpacing.xl4, vertical = ListenBondSpacing.xl4),
                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl),
            ) {
                Text(
                    text = "哄哄券是双人互动入口",
                    style = MaterialTheme.typography.titleMedium,
                    color = colors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = "单人模式会保留聊天、同拍和瞬间。",
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.textSecondary,
                )
                ListenBondPrimaryButton(
                    onClick = onOpenChat,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(text = "晚点再看")
                }
            }
        }
    }
}
