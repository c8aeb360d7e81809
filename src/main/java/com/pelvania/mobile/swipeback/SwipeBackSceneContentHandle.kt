/*
 * Keeps the newest composable in Compose state, so the fixed render lambda recomposes to show
 * whatever content was set last. Null content renders nothing.
 */
package com.pelvania.mobile.swipeback

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * 稳定内容投影句柄只保存最新内容闭包；render 是不变的可组合入口，每次渲染最新内容。
 */
internal class SwipeBackSceneContentHandle {
    private val latestContentState: MutableState<(@Composable () -> Unit)?> = mutableStateOf(null)

    /** 当前需要显示的最新内容；渲染时再次读取。 */
    var latestContent: (@Composable () -> Unit)?
        get() = latestContentState.value
        set(value) {
            latestContentState.value = value
        }

    /**
     * This lambda instance never changes, so callers can pass it on as a stable entry point while
     * the state it reads changes.
     */
    val render: @Composable () -> Unit = { latestContentState.value?.invoke() }
}
