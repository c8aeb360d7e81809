/*
 * Keeps composable lambdas for the recharge screen as single shared instances, so each composition
 * reuses the same object rather than allocating new lambdas. Two are built through
 * composableLambdaInstance from ready-made INSTANCE objects, and the third is a plain content
 * lambda that receives the nullable plan.
 */
package com.pelvania.mobile.profile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

/**
 * RechargeScreen 中复用的 composable lambda 单例。
 * lambda_3 为 AnimatedContent 内容：按所选套餐显示开通按钮文案。
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$RechargeScreenKt` {
    /**
     * Wraps the INSTANCE body with a fixed integer key and tracking set to false. The result is
     * cast to a composable function type, which is why the object suppresses unchecked casts.
     */
    internal val lambda_1: @Composable () -> Unit = composableLambdaInstance(
        -1334758974,
        false,
        `ComposableSingletons$RechargeScreenKt$1`.INSTANCE
    ) as @Composable () -> Unit

    /**
     * Follows the same pattern as lambda_1, but with its own key so that the two lambda instances
     * stay distinct.
     */
    internal val lambda_2: @Composable () -> Unit = composableLambdaInstance(
        1500659206,
        false,
        `ComposableSingletons$RechargeScreenKt$2`.INSTANCE
    ) as @Composable () -> Unit

    // 未选择套餐时提示选择，否则显示“立即开通 标题 价格”
    internal val lambda_3: @Composable AnimatedContentScope.(Plan?) -> Unit = { plan ->
        Text(
            text = if (plan == null) "请选择套餐" else "立即开通 " + plan.title + " " + plan.price,
            modifier = Modifier.fillMaxWidth(),
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium
        )
    }
}
