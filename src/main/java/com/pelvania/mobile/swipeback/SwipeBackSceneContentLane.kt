package com.pelvania.mobile.swipeback

/** 滑动返回场景内容所在的 lane。 */
internal enum class SwipeBackSceneContentLane { PREVIOUS, CURRENT, WARM }
