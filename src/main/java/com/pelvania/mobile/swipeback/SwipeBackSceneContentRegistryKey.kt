package com.pelvania.mobile.swipeback

/** 由 lane 与场景 key 组成的注册表身份。 */
internal data class SwipeBackSceneContentRegistryKey(val lane: SwipeBackSceneContentLane, val sceneKey: Any?)
